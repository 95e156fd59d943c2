package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.qarrays.QArray;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class CDuplicateValuesNode extends CSingleVarFunctionNode
	{
	CDuplicateValuesNode(Token[] argument, InterviewDocument iv)
		{
		super(argument, iv);
		}

	@Override
	public void init()
		{
		super.init();

		// A non-array is reported only in debug mode. The message cast requires var to be a
		// NamedVariable.
		if( var != null && !var.isArray())
			interview.getApplicationContext()
					.syntaxErrorOnDebug("invalid duplicate value check: " + ((NamedVariable)var).getName() + " is not an array!");
		}

	@Override
	public ValueHolder getValue()
		{
		// A var that is not a QArray, or null, gives 0 (no duplicates) instead of failing the cast.
		return new ValueHolder(var instanceof QArray ? ((QArray)var).hasDuplicateValues() : 0);
		}
	}
