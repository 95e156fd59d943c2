/*
 * Multiplies the two operands' val fields, ignoring whether either operand is missing.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CMultNode extends CCalcNode
	{
	CMultNode(Token[] leftVarArray, Token[] rightVarArray, InterviewDocument iv)
		{
		super(leftVarArray, rightVarArray, iv);
		}

	@Override
	public ValueHolder getValue()
		{
		return new ValueHolder(left.getValue().val * right.getValue().val);
		}

	}
