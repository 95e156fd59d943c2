/*
 * Returns the argument variable's quota target wrapped in a new ValueHolder; the argument is
 * parsed by the inherited init().
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CTargetNode extends CSingleVarFunctionNode {
    CTargetNode(Token[] t, InterviewDocument interview) {
	super(t, interview);
    }

    @Override
    public ValueHolder getValue() {
	return new ValueHolder(var.getQuotaTarget());
    }
}
