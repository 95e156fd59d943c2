/*
 * Returns the argument variable's getSize() result as a value, relying on the inherited init()
 * having parsed the argument.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CSizeNode extends CSingleVarFunctionNode {
    CSizeNode(Token[] t, InterviewDocument interview) {
	super(t, interview);
    }

    @Override
    public ValueHolder getValue() {
	return new ValueHolder(var.getSize());
    }
}
