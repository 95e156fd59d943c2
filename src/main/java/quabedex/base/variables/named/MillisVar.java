package quabedex.base.variables.named;

import java.util.Date;

import quabedex.base.InterviewDocument;
import quabedex.base.colmap.AsciiFormatDescriptor;

/**
 * a long int value containing time as milliseconds since 1.1.1970 UTC.
 * 
 */
public class MillisVar extends TimeVar
{
  public MillisVar(String n, boolean utc, InterviewDocument script)
  {
    super(n, utc, script);
    setAsciiFormat(new AsciiFormatDescriptor(1, 15, "0"));
  }

  @Override
  protected void setValue()
  {
    // Uses the wall-clock milliseconds; the utc flag does not affect this value. The 15-column
    // format fits the current 13-digit values.
    val = new Date().getTime();
  }
}
