/*
 * Appends the value of an expression to an array, either a QArray named directly or the array
 * reached through a CVarArrayAccessNode. init finds the first type-7 token, parses the tokens to
 * its left as the target and those to its right as the value. perform reads the value each time it
 * runs, and reports a target that does not resolve to a QArray in the interview's error log.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.qarrays.QArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CVarArrayAccessNode;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class AddAction implements IQAction {
    private Variable var, val;
    private final Token[] defTokens;
    private final InterviewDocument interview;

    AddAction(Token[] defToks, InterviewDocument interview) {
        defTokens = defToks;
        this.interview = interview;
    }

    @Override
    public void perform() {
        if (val == null) return;

        if (var instanceof QArray) {
            ((QArray) var).addValue(val.getValue());
        }
        if (var instanceof CVarArrayAccessNode) {
            CVarArrayAccessNode index = (CVarArrayAccessNode) var;
            NamedVariable variable = index.getVariable();
            if (variable instanceof QArray) {
                ((QArray) variable).addValue(val.getValue());
            } else {
                String error = String.format("RuntimeError: add()-target %s isn't an array after accessing VarArray %s", variable.getName(), index.getVarArray().getName());
                interview.writeErrorLog(error);
            }
        }
    }

    @Override
    public void init(InterviewDocument vs) {
        ApplicationContext ctx = vs.getApplicationContext();
        int pos = -1;

        for (int i = 0; i < defTokens.length; i++) {
            if (defTokens[i].getType() == 7) {
                pos = i;
                break;
            }
        }

        // At least one token must stand on each side of the separator; a separator at position 0
        // or at the last index rejects the command before anything is parsed.
        if (pos <= 0 || pos >= defTokens.length - 1) {
            ctx.syntaxErrorOnDebug(String.format("invalid add command (%s)", Token.getString(defTokens)));
            return;
        }

        // A target is parsed only when one or two tokens precede the separator; with three or
        // more, var stays null and perform adds nothing, although the value is still parsed.
        if (pos == 1 || pos == 2) { // left side: array name, optionally with index access
            Token[] left = Token.copyLeft(defTokens, pos);
            var = ComputeParser.parse(left, vs);

            if (!(var instanceof QArray || var instanceof CVarArrayAccessNode)) {
                ctx.syntaxErrorOnDebug(String.format("AddAction: %s is not an array (%s)", Token.getString(left), Token.getString(defTokens)));
                var = null;
            }
        }

        val = ComputeParser.parse(Token.copyRight(defTokens, pos), vs);

        val.init();
    }
}
