/*
 * Rotates an array left by an offset given as an expression. init splits the tokens into an array
 * part and an offset part and parses both. perform reads the offset's value again each time it
 * runs, so the amount can change between runs.
 */
package quabedex.base.qactions;

import java.util.List;

import quabedex.base.InterviewDocument;
import quabedex.base.Resources;
import quabedex.base.qarrays.QArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

class ArrayRotateAction extends ArrayAction {
    private Variable offset;

    ArrayRotateAction(String s, Token[] tokens, InterviewDocument vs) {
        super(s, tokens, vs);
    }

    @Override
    public void init(InterviewDocument vs) {
        List<Token[]> l = Token.split(deftokens, 7, 2);
        if (l.size() < 2) {
            vs.getApplicationContext().syntaxErrorOnDebug(command + ": " + Resources.texts.get("ERR_SC_MISS_PARAM"));
        } else {
            src = ComputeParser.parse(l.get(0), vs);

            checkTargetArray();

            offset = ComputeParser.parse(l.get(1), vs);
            if (offset == null) {
                vs.getApplicationContext().syntaxErrorOnDebug(command + ": invalid offset '" + Token.getString(l.get(1)) + "'");
            }
        }
    }

    @Override
    public void perform() {
        QArray a = getArray();
        if (a == null || offset == null) return;
        // Adding 0.0001 before the int cast turns a value such as 2.99995 into 3 rather than 2,
        // while 2.5 still becomes 2.
        a.rotateLeft((int) (offset.getValue().val + 0.0001)); // truncate, tolerating floating-point error
    }
}
