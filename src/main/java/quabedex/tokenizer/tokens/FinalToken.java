/*
 * Base for leaf tokens; print writes a message to standard output, indented according to level.
 */
package quabedex.tokenizer.tokens;

import org.apache.commons.lang3.StringUtils;

public abstract class FinalToken extends Token
{
  public static void print(int level,String message)
  {
    String spaces = StringUtils.repeat("", " ", level);
    System.out.println(spaces + message);
  }

}
