/*
 * Decrypts the text of one text element in place with AES, using a second text element's text as a
 * Base64-encoded key. init splits the stored tokens at type-7 tokens into exactly two expressions,
 * resolves each through ComputeParser and keeps them only if both are TextElements. perform needs
 * a successful init and replaces the first element's text with the decrypted result.
 */
package quabedex.base.qactions;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.Resources;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.EncryptUtils;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.base.variables.named.TextElement;
import quabedex.tokenizer.tokens.Token;

/**
 * 2 params: Text, key
 */
class AESDecryptAction implements IQAction {
    /**
     * init sets both fields together only when it succeeds, so a non-null te implies a key is set
     * too; te serves as both the input and the output.
     */
    private TextElement key, te;
    private final Token[] defTokens;

    AESDecryptAction(Token[] tokens, InterviewDocument vs) {
        defTokens = tokens;
    }

    @Override
    public void init(InterviewDocument vs) {
        ApplicationContext ctx = vs.getApplicationContext();
        List<Token[]> params = Token.split(defTokens, 7);
        if (params.size() != 2) {
            ctx.syntaxErrorOnDebug("aesDecrypt: " + Resources.texts.get("ERR_SC_MISS_PARAM"));
            return;
        }
        Variable v1 = ComputeParser.parse(params.get(0), vs);
        Variable v2 = ComputeParser.parse(params.get(1), vs);

        if (!(v1 instanceof TextElement && v2 instanceof TextElement)) {
            ctx.syntaxErrorOnDebug("Bad syntax: aesDecrypt(TEXTELEMENT, TEXTELEMENT)");
            return;
        }

        te = (TextElement) v1;
        key = (TextElement) v2;
    }

    @Override
    public void perform() {
        if (te == null) return;

        try {
            byte[] key = Base64.decodeBase64(this.key.getText());
            String result = EncryptUtils.aesB64Decrypt(te.getText(), key);
            te.setText(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from decoding or decrypting empties the element, so after a failure it
            // holds neither the ciphertext nor any partial output.
            te.setText("");
        }
    }
}
