package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

class CMaxNode extends CMultiVarFuncNode
	{



	CMaxNode(Token[] argument, InterviewDocument iv)
		{
		super(argument, iv);
		}

	@Override
	public ValueHolder getValue()
		{
		// Starts at Double.MIN_VALUE, the smallest positive double, so the result is never below
		// it. For example, -3 and -1 yield Double.MIN_VALUE.
		ValueHolder temp = new ValueHolder(Double.MIN_VALUE);

		for (Variable v : varList)
			{
			ValueHolder v2 = v.getMax();

			if (v2.isSet() && (v2.val > temp.val))
				temp.val = v2.val;
			}

		return temp;
		}
	}
