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
		// Starts at -Double.MAX_VALUE, the most negative finite double, so any set value can
		// become the maximum. For example, -3 and -1 yield -1.
		ValueHolder temp = new ValueHolder(-Double.MAX_VALUE);

		for (Variable v : varList)
			{
			ValueHolder v2 = v.getMax();

			if (v2.isSet() && (v2.val > temp.val))
				temp.val = v2.val;
			}

		return temp;
		}
	}
