/*
 * Fills a text element with a newly generated AES key each time the action runs. init accepts
 * exactly one token, parses it through ComputeParser and keeps it only if it is a TextElement;
 * otherwise perform does nothing.
 */
package quabedex.base.qactions;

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
 * 1 param: target value
 */
class AESKeyAction implements IQAction {
    private TextElement te;
    private final Token[] defTokens;

    AESKeyAction(Token[] tokens, InterviewDocument vs) {
        defTokens = tokens;
    }

    @Override
    public void init(InterviewDocument vs) {
        ApplicationContext ctx = vs.getApplicationContext();
        if (defTokens.length != 1) {
            ctx.syntaxErrorOnDebug("aesRandomKey: " + Resources.texts.get("ERR_SC_MISS_PARAM"));
            return;
        }
        Variable v = ComputeParser.parse(defTokens, vs);
        if (!(v instanceof TextElement)) {
            ctx.syntaxErrorOnDebug("Bad syntax: aesRandomKey(TEXTELEMENT)");
            return;
        }
        te = (TextElement) v;
    }

    @Override
    public void perform() {
        if (te == null) return;

        try {
            // Passes 128 as the key size; every perform produces a new key and overwrites whatever
            // the element held before.
            String key = EncryptUtils.generateAESKey(128);
            te.setText(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
