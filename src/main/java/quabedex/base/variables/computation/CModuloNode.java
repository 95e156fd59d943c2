/*
 * Floating-point remainder with Java's %, whose sign follows the left operand: -7 % 3 gives -1.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CModuloNode extends CCalcNode
	{
	CModuloNode(Token[] leftVarArray, Token[] rightVarArray, InterviewDocument iv)
		{
		super(leftVarArray, rightVarArray, iv);
		}

	@Override
	public ValueHolder getValue()
		{
		return new ValueHolder(left.getValue().val % right.getValue().val);
		}
	}
