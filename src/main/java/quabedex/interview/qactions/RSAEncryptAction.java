/*
 * Encrypts a text variable in place with RSA. init splits the three comma-separated arguments,
 * resolves each one to a TextElement and keeps them. perform reads the modulus and exponent texts
 * as decimal integers and replaces the first variable's text with the EncryptUtils.rsaEncrypt
 * result. If init fails, the fields stay null and perform does nothing.
 */
package quabedex.interview.qactions;

import java.math.BigInteger;
import java.util.List;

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

class RSAEncryptAction implements IQAction
{
    private TextElement te;
    private TextElement modulus;
    private TextElement exponent;
    /**
     * Raw argument tokens; they are kept only until init resolves them.
     */
    private Token t[];

    /**
     * tokens: rsaEncrypt(text, modulus, exponent)
     *
     * @param tokens the parameter tokens
     */
    RSAEncryptAction (Token tokens[])
    {
        t=tokens;
    }


    @Override
    public void init (InterviewDocument sr)
    {
        if (t==null) return;
        ApplicationContext applicationContext=sr.getApplicationContext();
        // rsaEncrypt(msg, mod, exp) splits into three groups. Any other count reports a missing
        // parameter and leaves te null.
        List<Token[]> p= Token.split(t, Tok.COMMA);
        if (p.size()!=3){
            applicationContext.syntaxErrorOnDebug("rsaEncrypt: "+ Resources.getResourceString("ERR_SC_MISS_PARAM"));
            return;
        }

        Variable dv0= ComputeParser.parse(p.get(0),sr);
        Variable dv1= ComputeParser.parse(p.get(1),sr);
        Variable dv2= ComputeParser.parse(p.get(2),sr);

        // All three arguments must resolve to TextElement; otherwise te stays null and perform
        // does nothing.
        if ((!(dv0 instanceof TextElement))
            ||(!(dv1 instanceof TextElement))
            ||(!(dv2 instanceof TextElement)))
        {
            applicationContext.syntaxErrorOnDebug("Bad syntax: rsaEncrypt(TEXTELEMENT, TEXTELEMENT, TEXTELEMENT)");
            return;
        }

        te=(TextElement) dv0;
        modulus= (TextElement) dv1;
        exponent= (TextElement) dv2;

        // Dropping the tokens makes any later init call return at once, which keeps the resolved
        // elements.
        t=null;
    }


    @Override
    public void perform()
    {
        // A null te means init did not succeed, so there is nothing to encrypt.
        if (te==null) return;
        try
        {
            // Modulus and exponent must be decimal integer text when perform runs. Any exception,
            // including a number format error, is printed and clears the text.
            BigInteger m=new BigInteger(modulus.getText());
            BigInteger e=new BigInteger(exponent.getText());

            String r= EncryptUtils.rsaEncrypt(te.getText(), m, e);
            te.setText(r);
          }
        catch (Exception e)
        {
            te.setText("");
            e.printStackTrace();
        }
    }


}
