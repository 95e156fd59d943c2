/*
 * Encrypts a text element in place with AES once init has bound both arguments. init parses the
 * two comma-separated tokens into a target and a key text element and clears the definition tokens
 * only on success. perform then overwrites the target's text with the encrypted, Base64 string
 * result, using the key text decoded from Base64 into bytes.
 */
package quabedex.interview.qactions;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.EncryptUtils;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.named.TextElement;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

class AESEncryptAction implements IQAction
{
  private TextElement key, te;
  private Token[] defTokens;

  AESEncryptAction(Token[] tokens)
  {
    defTokens = tokens;
  }

  @Override
  public void init(InterviewDocument interview)
  {
    if (defTokens == null)
      return;

    ApplicationContext c = interview.getApplicationContext();
    // With any argument count other than two, te stays null, so perform never runs the encryption.
    List<Token[]> args = Token.split(defTokens, Tok.COMMA);
    if (args.size() != 2)
    {
      c.syntaxErrorOnDebug("aesEncrypt: " + Resources.getResourceString("ERR_SC_MISS_PARAM"));
      return;
    }

    // try to convert tokens
    Variable v1 = ComputeParser.parse(args.get(0), interview);
    Variable v2 = ComputeParser.parse(args.get(1), interview);

    if ((v1 instanceof TextElement) && (v2 instanceof TextElement))
    {
      te = (TextElement) v1;
      key = (TextElement) v2;
      // Clearing the tokens makes repeated init calls no-ops.
      defTokens = null;
    }
    else
      c.syntaxErrorOnDebug("Bad syntax: aesEncrypt(TEXTELEMENT, TEXTELEMENT)");
  }

  @Override
  public void perform()
  {
    if (te == null)
      return;
    try
    {
      byte[] keyBytes = Base64.decodeBase64(key.getText());
      String s = EncryptUtils.aesB64Encrypt(te.getText(), keyBytes);
      te.setText(s);
    }
    catch (Exception ex)
    {
      // A failed encryption leaves "" in the target, never the plain text.
      te.setText("");
      ex.printStackTrace();
    }
  }
}
