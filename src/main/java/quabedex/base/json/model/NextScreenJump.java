package quabedex.base.json.model;

/**
 * A jump set at run time from one screen to the screen shown next; saved with the case as JSON
 * and set again on the screen when the case is loaded.
 */
public class NextScreenJump
{
  private String from;
  private String to;

  public NextScreenJump(String from, String to)
  {
    this.from = from;
    this.to = to;
  }

  public String getFrom()
  {
    return from;
  }

  public String getTo()
  {
    return to;
  }
}
