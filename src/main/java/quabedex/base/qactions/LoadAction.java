/*
 * Copies the string value of an expression into a target variable, written as target = expression.
 * init finds the first type 8 token, accepts one or two tokens before it as the target, and parses
 * every token after it as the value. perform clears the target and then stores the value's string.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

class LoadAction implements IQAction {
    private Variable var;
    private Variable val;
    private final Token[] defTokens;
    private final ApplicationContext appContext;

    LoadAction(Token[] tokens, InterviewDocument vs) {
        this.defTokens = tokens;
        this.appContext = vs.getApplicationContext();
    }

    @Override
    public void perform() {
        // var stays null when init rejected the syntax, and in that case val was never set either.
        if (var == null) {
            return;
        }
        // The value is read before the target is cleared, so an expression that reads the target
        // itself still sees its old value.
        String value = val.getValueString();
        var.clear();
        var.setStringValue(value);
    }

    @Override
    public void init(InterviewDocument vs) {
        // locate the '=' separating the target from the value
        int atIndex = -1;
        for (int i = 0; i < defTokens.length; i++) {
            if (defTokens[i].getType() == 8) {
                atIndex = i;
                break;
            }
        }
        // "a = b" gives index 1 and is accepted. "= b" gives 0, "a =" puts the separator last, and
        // no separator gives -1; all three are rejected.
        if (atIndex <= 0 || atIndex >= defTokens.length - 1) {
            appContext.syntaxErrorOnDebug("bad syntax: "
                    + "load("+ Token.getString(defTokens) +")");
            return;
        }
        // Only one or two target tokens are parsed; three or more are a syntax error.
        if (atIndex == 1 || atIndex == 2) {
            Token[] varTokens = Token.copyLeft(defTokens, atIndex);
            var = ComputeParser.parse(varTokens, vs);
        } else {
            appContext.syntaxErrorOnDebug("bad syntax: "
                    + "load("+ Token.getString(defTokens) +")");
            return;
        }

        val = ComputeParser.parse(Token.copyRight(defTokens, atIndex), vs);
    }
}
