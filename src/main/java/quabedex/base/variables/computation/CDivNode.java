/*
 * Divides the left operand's val by the right's in floating point, so a zero divisor gives
 * infinity or NaN, not an exception.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CDivNode extends CCalcNode
	{
	CDivNode(Token[] leftVarArray, Token[] rightVarArray, InterviewDocument iv)
		{
		super(leftVarArray, rightVarArray, iv);
		}

	@Override
	public ValueHolder getValue()
		{
		return new ValueHolder(left.getValue().val / right.getValue().val);
		}
	}
