package quabedex.base;

import java.io.Serializable;

/**
 * Minimum data needed to identify an interview record.
 */
public class DataIdentifier implements Serializable
{
  private static final long serialVersionUID = -5983702501972289633L;

  /**
   * respid respondent ID
   */
  public String respid;
  public String lfd;
  public String date;
  public boolean isBrkDat;
  public int numBreaks;
  private final long lastModified;

  /**
   * numBreaks is not set here, so it starts at 0.
   */
  public DataIdentifier(String respid, String lfd, String date, boolean isBreakData, long fileDate)
  {
    this.respid = respid;
    this.lfd = lfd;
    this.date = date;
    this.isBrkDat = isBreakData;
    this.lastModified = fileDate;
  }

  /**
   * data for a JSON array as string
   * 
   * @return respid, lfd and date as JSON members
   */
  public String getJsonContent()
  {
    return "\"respid\": \"" + respid + "\", \"lfd\": \"" + lfd + "\", \"date\": \"" + date + "\"";
  }

  public String getName()
  {
    return lfd;
  }

  public String getRespid()
  {
    return respid;
  }

  public String getLfd()
  {
    return lfd;
  }

  public String getDate()
  {
    return date;
  }

  public long getLastModified()
  {
    return lastModified;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof DataIdentifier))
      return false;

    final DataIdentifier id = (DataIdentifier) obj;
    // Equality rests only on respid and lfd. Date, break flag, numBreaks and lastModified are
    // ignored.
    return respid.equals(id.respid) && lfd.equals(id.lfd);
  }

  @Override
  public int hashCode()
  {
    return 31 * respid.hashCode() + lfd.hashCode();
  }

  // key made of respid and lfd
  public String getKey()
  {
    // Joined with no separator, for example "7" + "12" gives "712".
    return respid + lfd;
  }
}
