package quabedex.base;

/**
 * Outcome of sending an info mail: success without a message, or failure with the reason.
 */
public class SendInfomailResult
{
  private final boolean success;
  private final String msg;

  public SendInfomailResult()
  {
    this.success = true;
    this.msg = null;
  }

  public SendInfomailResult(String msg)
  {
    this.success = false;
    this.msg = msg;
  }

  public boolean isSuccess()
  {
    return success;
  }

  public String getMsg()
  {
    return msg;
  }
}
