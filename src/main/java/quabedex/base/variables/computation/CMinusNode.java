/*
 * Subtracts the right operand's val from the left's, ignoring whether either operand is missing.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CMinusNode extends CCalcNode
	{
	CMinusNode(Token[] leftVarArray, Token[] rightVarArray, InterviewDocument iv)
		{
		super(leftVarArray, rightVarArray, iv);
		}

	@Override
	public ValueHolder getValue()
		{
		return new ValueHolder(left.getValue().val - right.getValue().val);
		}
	}
