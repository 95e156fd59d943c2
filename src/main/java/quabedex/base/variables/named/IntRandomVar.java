/*
 * An integer variable holding a random value from Utils.randInt(min, max). The value is drawn in
 * the constructor and drawn again on each clear(). setStringValue overrides it with stored data
 * until the next clear.
 */
package quabedex.base.variables.named;

import quabedex.Utils;
import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.AsciiFormatDescriptor;

/*
 * - creates a new random value between min and max on every clear.
 */

public class IntRandomVar extends NamedVariable
{
  private int result;
  private int min, max;

  public IntRandomVar(String n, int min, int max, InterviewDocument script)
  {
    super(n, script);
    // min and max must be assigned before clear() is called below, because the first draw uses
    // them.
    this.min = min;
    this.max = max;
    setAsciiFormat(new AsciiFormatDescriptor(1, 10, "0"));
    clear();
  }

  @Override
  public void clear()
  {
    result = Utils.randInt(min, max);
  }

  @Override
  public ValueHolder getValue()
  {
    return new ValueHolder(result);
  }

  @Override
  public String getValueString()
  {
    return floatToDataFormat.format(result);
  }

  @Override
  public void setStringValue(String s)
  {
    result = ParserTools.parseInt(s);
  }
}
