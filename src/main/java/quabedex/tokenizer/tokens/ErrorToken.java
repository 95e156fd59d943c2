/*
 * Text token typed ERROR whose text goes through StringPool.getCanonicalVersion; unlike TextToken,
 * isText reports false.
 */
package quabedex.tokenizer.tokens;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.StringPool;

public class ErrorToken extends FinalTextToken
{
  public ErrorToken(String text)
  {
    setText(StringPool.getCanonicalVersion(text));
  }
  
  @Override
  public Tok getTypeTok()
  {
    return Tok.ERROR;
  }
  
  public void print ( int level ) 
  {
    System.out.println(StringUtils.repeat(" ", level) + getText() + " (text)");
  }

  @Override
  public boolean isText() 
  {
	  return false;
  }
}
