/*
 * Reads a double-quoted literal with comment filtering switched off, so slashes inside the quotes
 * stay literal. Kept characters are echoed to the conductor's definition string, and the closing
 * quote sets the pooled text. Only backslash-quote and backslash-backslash escapes are accepted;
 * any other escape sets escapeSequenceError and stops reading.
 */
package quabedex.tokenizer.tokens;

import quabedex.base.StringPool;
import quabedex.tokenizer.QCharacterStream;
import quabedex.tokenizer.tokens.conductors.TokenConductorBase;

public class QuoteToken extends FinalTextToken
{
    public Boolean escapeSequenceError = false;
  
    /**
     * Reads the quoted text right after the opening '"'
     * @param in
     *    character stream
     * @param text
     *    the text-conductor (QDS)
     */
    public QuoteToken(QCharacterStream in, TokenConductorBase text)
    {
	  in.enableComments(false);
	  char c;
	  StringBuilder sb = new StringBuilder();
	  while (true)
	  {
	    c = in.next();
	    // End of input arrives as UNDEFINED, because -1 cast to char is 0xffff; setText is then
	    // not called.
	    if (c == QCharacterStream.UNDEFINED)
	    {
	      break; // quotes not balanced
	    }
	    else
	    {
	      if (c == '\\')
	      {
	        c = in.next();
	        if (c == QCharacterStream.UNDEFINED)
	        {
	          break;
	        }
	        else if (c == '\"' || c == '\\')
	        {
	          // escaped character is taken literally
	        }
	        else
	        {
	          escapeSequenceError = true;
	          break;
	        }
	      }
	      else if (c == '\"')
	      {
	        text.add2DefString(c);
	        setText(StringPool.getCanonicalVersion(sb.toString()));
	        break;
	      }
	      // For input a\"b" the text becomes a"b, while the definition string receives a"b"
	      // including the closing quote.
	      text.add2DefString(c);
	      sb.append(c);
	    }
	  }
	  in.enableComments(true);
    }
  
  @Override
  public String getText()
  {
    return super.getText();
  }

  @Override
  public Tok getTypeTok()
  {
    return Tok.QUOTE;
  }

  public void print(int level)
  {
	print(level,this.getText());
  }
  
  @Override
  public String toString()
  {
    return this.getClass().getSimpleName() + " \"" + this.getText() + "\"";
  }
  
  @Override
  public boolean isQuote()
  {
	  return true;
  }

}
