/*
 * Stores the index of an array's largest value into a target variable. init splits the tokens at
 * type-7 tokens into an array part and a target part, parses both, and in debug mode reports a
 * target that is not assignable. perform writes getMaxValIndex wrapped in a ValueHolder, and
 * ArrayFindMinAction reuses the same init.
 */
package quabedex.base.qactions;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.Resources;
import quabedex.base.ValueHolder;
import quabedex.base.qarrays.QArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

class ArrayFindMaxAction extends ArrayAction {
    /**
     * Protected so that ArrayFindMinAction can write the minimum index through the same parsed
     * target.
     */
    protected Variable target;

    ArrayFindMaxAction(String s, Token[] tokens, InterviewDocument vs) {
        super(s, tokens, vs);
    }

    @Override
    public void perform() {
        QArray a = getArray();
        if (a == null || target == null) return;
        target.setValue(new ValueHolder(a.getMaxValIndex()));

    }

    @Override
    public void init(InterviewDocument vs) {
        ApplicationContext ctx = vs.getApplicationContext();
        List<Token[]> l = Token.split(deftokens, 7, 2);
        if (l.size() < 2) {
            ctx.syntaxErrorOnDebug(command + ": " + Resources.texts.get("ERR_SC_MISS_PARAM"));
            return;
        }
        src = ComputeParser.parse(l.get(0), vs);

        checkTargetArray();
        target = ComputeParser.parse(l.get(1), vs);
        if (ctx.debug() && !Variable.isAssignableVar(target)) {
            vs.getApplicationContext().syntaxError(command + ": invalid target '" + Token.getString(l.get(1)) + "'");
        }
    }
}
