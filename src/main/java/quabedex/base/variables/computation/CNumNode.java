/*
 * Gives the length of a VarArray named by a single token, or otherwise the getNum() of the
 * variable that the superclass resolves.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.qarrays.VarArray;
import quabedex.tokenizer.tokens.Token;

class CNumNode extends CSingleVarFunctionNode
	{
	private VarArray va;

	CNumNode(Token[] argument, InterviewDocument iv)
		{
		super(argument, iv);
		}

	@Override
	public void init()
		{
		// The assignment inside the condition caches the VarArray in va; super.init runs only when
		// the token form does not fit or no VarArray has that name.
		if (this.varTokens.length != 1 || varTokens[0].getType() != 2 || ((va = interview.getVarArray(
				varTokens[0].getText())) == null))
			{
			super.init();
			}
		}


	@Override
	public ValueHolder getValue()
		{
		if (va != null)
			return new ValueHolder(va.length());

		// Otherwise the result comes from var.getNum(), which is 1 for a single Variable.
		return new ValueHolder(var.getNum());
		}
	}
