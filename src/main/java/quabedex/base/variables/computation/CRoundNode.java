/*
 * Rounds the argument's numeric value with Math.round, which rounds halves upward: 2.5 gives 3 and
 * -2.5 gives -2.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CRoundNode extends CSingleVarFunctionNode {
    CRoundNode(Token[] t, InterviewDocument interview) {
	super(t, interview);
    }

    @Override
    public ValueHolder getValue() {
	double val=var.getValue().val;
	return new ValueHolder(Math.round(val));
    }
}
