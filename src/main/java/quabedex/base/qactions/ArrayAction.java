/*
 * Shared base for actions that work on an array named by the stored tokens. The default init
 * parses all tokens into src and, in debug mode only, reports an error if the result is not an
 * array. Subclasses that take extra parameters override init but still call checkTargetArray, and
 * their perform methods call getArray, which returns null when nothing usable was parsed.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.qarrays.QArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CVarArrayAccessNode;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

abstract class ArrayAction implements IQAction {
    protected Variable src;
    protected InterviewDocument vs;
    protected Token[] deftokens;
    protected String command;

    ArrayAction(String cmd, Token[] tokens, InterviewDocument vs) {
        this.vs = vs;
        deftokens = tokens;
        command = cmd;
    }

    protected QArray getArray() {
        if (src == null) return null;
        if (src.isArray()) {
            // An indexed access is unwrapped to the array variable it refers to.
            if (src instanceof CVarArrayAccessNode) {
                return (QArray) (((CVarArrayAccessNode) src).getVariable());
            }
            return (QArray) src;
        }
        return null;
    }

    @Override
    public void init(InterviewDocument vs) {
        src = ComputeParser.parse(deftokens, vs);

        checkTargetArray();
    }

    protected void checkTargetArray() {
        if (vs.getApplicationContext().debug() && !Variable.isArray(src)) {
            vs.getApplicationContext().syntaxError(command + ": you need to use an assignable array '" + Token.getString(deftokens) + "'");
        }
    }
}
