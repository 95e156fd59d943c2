package quabedex.interview.qactions;

import quabedex.interview.qarrays.QArray;
import quabedex.tokenizer.tokens.Token;

/**
 * The implementation of the exclusive load qaction.
 * It loads the variables into the array exclusively.
 */
class ArrayExclLoadAction extends ArrayLoadAction
{
	ArrayExclLoadAction(String name, Token[] tokens)
	{
		super(name, tokens);
	}

	@Override
	public void perform()
	{
		QArray arr = getArray();
		if (arr != null)
		{
			// true selects the exclusive load. vars is inherited from ArrayLoadAction.
			arr.loadVariables(vars, true);
		}
	}

}
