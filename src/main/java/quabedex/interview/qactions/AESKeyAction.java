/*
 * Writes a newly generated 128-bit AES key string into one text element each time perform runs,
 * once init has resolved that element.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.EncryptUtils;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.named.TextElement;
import quabedex.tokenizer.tokens.Token;

class AESKeyAction implements IQAction
{
  private TextElement te;
  private Token[] defTokens;

  AESKeyAction(Token[] tokens)
  {
    defTokens = tokens;
  }

  @Override
  public void init(InterviewDocument interview)
  {
    if (defTokens == null)
      return;

    ApplicationContext c = interview.getApplicationContext();

    // Only a single token is accepted, so the argument must be a plain element name, not an
    // expression.
    if (defTokens.length != 1)
    {
      c.syntaxErrorOnDebug("aesRandomKey: " + Resources.getResourceString("ERR_SC_MISS_PARAM"));
      return;
    }

    // try to convert tokens
    Variable v1 = ComputeParser.parse(defTokens, interview);

    if (v1 instanceof TextElement)
    {
      te = (TextElement) v1;
      defTokens = null;
    }
    else
      c.syntaxErrorOnDebug("Bad syntax: aesRandomKey(TEXTELEMENT)");
  }

  @Override
  public void perform()
  {
    if (te == null)
      return;
    try
    {
      String s = EncryptUtils.generateAESKey(128);
      te.setText(s);
    }
    catch (Exception ex)
    {
      // If generation fails the element keeps its previous text.
      ex.printStackTrace();
    }
  }
}
