/*
 * Hands out a script one line of tokens at a time, as LineTokenConductor objects that all share
 * one reader and one counter. getTokens returns the conductor prepared by initNext and prepares a
 * new one. pushback makes the next getTokens return the previously handed-out conductor instead.
 * Only one line can be re-served, because buffer keeps just the last one. hasMore stays true while
 * a line is pushed back or the prepared conductor is non-empty.
 */
package quabedex.tokenizer;

import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;
import quabedex.tokenizer.tokens.conductors.LineTokenConductor;

/**
 * parses the input and returns tokens on request.
 * <p>
 * This version reads one line (tokens up to EOL), and prepares the next.
 */
public class QScriptTokenizer implements IQdotScriptReader
{
  private final IQReader reader;
  private ITokenConductor current;
  private ITokenConductor buffer;
  
  private LineCounter counter;
  
  private boolean inBuffer; // has the current line been pushed back?
  
  public QScriptTokenizer(String s, LineCounter counter)
  {
    this(new QStringReader(s), counter);
  }
  
  public QScriptTokenizer(IQReader reader, LineCounter counter)
  {
    this.reader = reader;
    // A null counter is replaced by a private LineCounter, so the conductors always share one
    // instance.
    this.counter = counter != null ? counter : new LineCounter(); 
	initNext();
  }
  
  private void initNext()
  {
    // Keeps the conductor about to be handed out for pushback; on the constructor's call it is
    // null, so pushback before any getTokens makes getTokens return null.
    buffer = current;
    current = new LineTokenConductor(reader, this.counter);
    inBuffer = false;
  }

  @Override
  public boolean hasMore()
  {
    return inBuffer || (current.length() > 0);
  }

  @Override
  public ITokenConductor getTokens()
  {
    ITokenConductor ret;
    if (inBuffer)
    {
      ret = buffer;
      inBuffer = false;
    }
    else
    {
      ret = current;
      initNext();
    }
    return ret;
  }
  
  public Token[] getTokenArray()
  {
    ITokenConductor res = getTokens();
    return (res == null) ? new Token[0] : res.getTokenArray();
  }

  @Override
  public void pushback()
  {
    inBuffer = true;
  }
}
