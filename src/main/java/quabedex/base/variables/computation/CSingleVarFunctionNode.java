/*
 * Base for one-argument functions. The constructor only stores the argument tokens, init() parses
 * them into var, and subclasses read var in getValue, so init() must run before any evaluation.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

abstract class CSingleVarFunctionNode extends Variable {
    protected Token[] varTokens;
    protected Variable var;

    CSingleVarFunctionNode(Token[] t, InterviewDocument interview) {
	super(interview);
	this.varTokens=t;
    }

    @Override
    public void init() {
	var=ComputeParser.parse(varTokens,interview);
	if (var==null)
	    interview.getApplicationContext().syntaxErrorOnDebug("Unknown variable: " + Token.getString(varTokens));
    }

    @Override
    public void clear() {
	var.clear();
    }

}
