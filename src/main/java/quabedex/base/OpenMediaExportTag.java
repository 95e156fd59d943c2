/*
 * Holds a set of Long values under an identifier made of the creation time and a caption. Equality
 * and hashCode use only that identifier, so two tags with the same identifier but different
 * contents count as equal.
 */
package quabedex.base;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class OpenMediaExportTag extends HashSet<Long> implements Serializable{

  private static final long serialVersionUID = -8671491043850348111L;
  
  private String identifier;
  private Date d;
  /**
   * A single formatter shared by every instance; with pattern yyyyMMdd_HHmmss, the identifier is
   * the timestamp, a space and the caption.
   */
  private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
  
  public OpenMediaExportTag(String caption, Set<Long> mediaLfd)
  {
    d = new Date();
    // trim() drops the trailing space left by an empty caption, so the identifier is then the
    // timestamp alone.
    this.identifier =String.format("%s %s", sdf.format(d), caption).trim();
    this.addAll(mediaLfd);    
  }
  
  public String getIdentifier() {
    return identifier;
  }
  
  @Override
  public boolean equals(Object obj) {
    if ((obj instanceof OpenMediaExportTag) == false) return false;
    return identifier.equals(((OpenMediaExportTag)obj).getIdentifier());
  }
  
  @Override
  public int hashCode() {
    return identifier.hashCode();
  }
  
}
