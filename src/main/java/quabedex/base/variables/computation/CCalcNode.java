/*
 * Base for binary arithmetic nodes: the constructor parses both operand token arrays, and init
 * initialises each operand that parsed to a non-null variable.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

abstract class CCalcNode extends Variable
	{
	protected Variable left;
	protected Variable right;

	CCalcNode(Token[] leftVarArray, Token[] rightVarArray, InterviewDocument iv)
		{
		super(iv);

		left = ComputeParser.parse(leftVarArray, iv);
		right = ComputeParser.parse(rightVarArray, iv);
		}

	@Override
	public void init()
		{
		if (left != null)
			left.init();
		if (right != null)
			right.init();
		}
	}
