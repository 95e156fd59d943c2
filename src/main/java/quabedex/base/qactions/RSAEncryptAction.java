/*
 * Encrypts a text element's content with RSA and writes the result back into the same element.
 * init splits the argument tokens at type 7 tokens into three groups and evaluates each group with
 * ComputeParser. Only when all three results are TextElements does it keep the target, the modulus
 * and the exponent. perform reads the modulus and exponent as decimal text at the moment it runs
 * and calls EncryptUtils.rsaEncrypt.
 */
package quabedex.base.qactions;

import java.math.BigInteger;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.Resources;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.EncryptUtils;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.base.variables.named.TextElement;
import quabedex.tokenizer.tokens.Token;

class RSAEncryptAction implements IQAction
{
    private TextElement te;
    private final Token tokens[];
    private TextElement modulus;
    private TextElement exponent;

    RSAEncryptAction(Token[] tokens, InterviewDocument idoc)
    {
        this.tokens = tokens;
    }

    @Override
    public void init(InterviewDocument idoc)
    {
        ApplicationContext appContext = idoc.getApplicationContext();
        // Any count other than three groups reports a missing-parameter error in debug mode and
        // leaves te null.
        List<Token[]> params = Token.split(tokens, 7);
        if (params.size()!=3)
        {
            appContext.syntaxErrorOnDebug("rsaEncrypt: " + Resources.texts.get("ERR_SC_MISS_PARAM"));
            return;
        }
        Variable var = ComputeParser.parse(params.get(0), idoc);
        Variable modulusVar = ComputeParser.parse(params.get(1), idoc);
        Variable exponentVar = ComputeParser.parse(params.get(2), idoc);
        if (var instanceof TextElement && 
                modulusVar instanceof TextElement &&
                exponentVar instanceof TextElement)
        {
            this.te = (TextElement) var;
            this.modulus = (TextElement) modulusVar;
            this.exponent = (TextElement) exponentVar;
        }
        else
        {
            appContext.syntaxErrorOnDebug("Bad syntax: rsaEncrypt(TEXTELEMENT, TEXTELEMENT, TEXTELEMENT)");
        }
    }

    @Override
    public void perform()
    {
        // te stays null when init failed or never ran, so perform then does nothing.
        if (this.te == null)
        {
            return;
        }
        try
        {
            // new BigInteger needs decimal digits; any other text throws NumberFormatException,
            // which the catch prints, leaving te unchanged.
            BigInteger mod = new BigInteger(modulus.getText());
            BigInteger exp = new BigInteger(exponent.getText());
            String encrString = EncryptUtils.rsaEncrypt(te.getText(), mod, exp);
            te.setText(encrString);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
