/*
 * Holds a mutable line count starting at zero, raised by one or by n, or reset; QCharacterStream
 * raises it on each line feed.
 */
package quabedex.tokenizer;

/**
 * Counts the qdotscript lines.
 */
public class LineCounter
{
  private int lineNumber = 0;

  public int getLineNumber()
  {
    return this.lineNumber;
  }

  public void inc(int n)
  {
    this.lineNumber = this.lineNumber + n;
  }

  public void inc()
  {
    inc(1);
  }

  public void reset()
  {
    this.lineNumber = 0;
  }
}
