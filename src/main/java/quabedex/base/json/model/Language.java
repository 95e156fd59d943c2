/*
 * Describes a language by its lrs code, a modified date and an htmlSwitch string. Equality,
 * hashing and ordering all use lrs alone, so two instances with the same lrs but different dates
 * count as equal and sort together.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.Date;

public class Language implements Serializable, Comparable<Language>
  {
  private static final long serialVersionUID = 2873924812369911182L;
  private String lrs;
  private Date modified;
  private String htmlSwitch;

  @Override
  public boolean equals (Object toCompare)
    {
    if (toCompare instanceof Language)
      {
      Language lng = (Language) toCompare;
      return lrs.equals (lng.lrs);
      }
    else
      return false;
    }


  @Override
  public int hashCode ()
    {
    // Hashes on lrs alone, matching equals; a null lrs hashes to 0.
    return lrs == null ? 0 : lrs.hashCode ();
    }


  public String getLrs ()
    {
    return lrs;
    }


  public void setLrs (String lrs)
    {
    this.lrs = lrs;
    }


  public Date getModified ()
    {
    return modified;
    }


  public void setModified (Date modified)
    {
    this.modified = modified;
    }


  public String getHtmlSwitch ()
    {
    return htmlSwitch;
    }


  public void setHtmlSwitch (String htmlSwitch)
    {
    this.htmlSwitch = htmlSwitch;
    }


  @Override
  public int compareTo (Language o)
    {
    // Returning 1 for a null argument sorts null before this object. Otherwise the order is the
    // case-sensitive String order of lrs.
    if (o == null)
      return 1;
    else
      return lrs.compareTo (o.lrs);
    }
  }
