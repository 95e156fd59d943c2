/*
 * Evaluates pow(base, exponent) by raising the base operand's numeric value to the exponent
 * operand's value with Math.pow. The constructor parses the two operands from a three-token
 * argument list whose middle token is a comma.
 */
package quabedex.base.variables.computation;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

class CPowNode extends Variable {
   private Variable base;
   private Variable exponent;
private final ApplicationContext ac;

    CPowNode(Token[] t, InterviewDocument interview) {
	super(interview);
	ac=interview.getApplicationContext();
	// Operands are parsed right away in the constructor rather than in init(), and only the text
	// of the first and third tokens goes to ComputeParser.
	if ((t.length==3)&&(t[1].equals(","))) {
	    base=ComputeParser.parse(t[0].getText(),interview);
	    exponent=ComputeParser.parse(t[2].getText(),interview);
	} else
	    if (ac.debug())
		ac.syntaxError(Token.getString(t));
	if (ac.debug()) {
	    if (base==null) ac.syntaxError(String.format("pow(base, exponent) unknown base variable [%s]",t[0].getText()));
	    if (exponent==null) ac.syntaxError(String.format("pow(base, exponent) unknown exponent variable [%s]",t[2].getText()));
	}
    }

    @Override
    public ValueHolder getValue() {
	// A missing operand counts as 0.0, so with no exponent the result is pow(x, 0), which is 1.0
	// for any x.
	double base_val=0.0;
	if (base!=null) base_val=base.getValue().val;
	double exponent_val=0.0;
	if (exponent!=null) exponent_val=exponent.getValue().val;
	return new ValueHolder(Math.pow(base_val,exponent_val));
    }
}
