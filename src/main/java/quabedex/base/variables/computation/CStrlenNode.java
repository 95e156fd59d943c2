/*
 * Returns the number of characters in the argument variable's text, or 0.0 when that text is null;
 * the inherited init() must have parsed the argument.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CStrlenNode extends CSingleVarFunctionNode {
    CStrlenNode(Token[] t, InterviewDocument interview) {
	super(t, interview);
    }

    @Override
    public ValueHolder getValue() {
	String txt=var.getText();
	double result=0.0;
	if (txt!=null) result=txt.length();
	return new ValueHolder(result);
    }
}
