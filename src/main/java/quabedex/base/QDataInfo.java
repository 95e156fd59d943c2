/*
 * Public-field record of one data entry, whose equality and hash depend only on filename; a null
 * filename hashes to 0.
 */
package quabedex.base;

public class QDataInfo {
  public String filename;
  public String lfd;
  public String startDate;
  public String endDate;
  public int numBreaks;
  public String cancelList;
  public String respid;
  
  @Override
  public boolean equals(Object obj) {
    if ((obj instanceof QDataInfo) == false)
      return false;
    return (filename.equals(((QDataInfo) obj).filename));
  }

  @Override
  public int hashCode() {
    return (filename == null) ? 0 : filename.hashCode();
  }

}
