package quabedex.interview.qactions;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CVarArrayAccessNode;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

/**
 * This is the parent class of all actions that have an array argument.
 */
abstract class ArrayAction implements IQAction
{
	/**
	 * the indicated array. In most cases
	 * it is a QArray, but it may be also a CVar
	 * that returns an array (actually the same array)
	 */
	protected Variable src;

  protected final String command;

  /**
	 * This array is only needed until init is called
	 */
	protected Token[] defTokens;

	ArrayAction(String name, Token[] tokens)
	{
		defTokens = tokens;
    command = name;
	}

	/**
	 * Returns the QArray behind an access node. Returns null when there is no source or the source
	 * is not an array.
	 */
	protected QArray getArray()
	{
		if (src == null)
			return null;
		if (src.isArray() == false)
			return null;
		if (src instanceof CVarArrayAccessNode)
			return (QArray)((CVarArrayAccessNode) src).getVariable();
		else
			return (QArray) src;
	}

	@Override
	public void init(InterviewDocument interview)
	{
		if (defTokens == null)
			return;
		
		// The whole argument list is parsed as one expression.
		src = ComputeParser.parse(defTokens, interview);

    // This must run before defTokens is cleared, because the error message prints those tokens.
    checkTargetArray(interview);

    defTokens = null;
	}

  protected void checkTargetArray(InterviewDocument interview)
  {
    // The check only runs in debug mode. Otherwise a non-array source just makes getArray() return
    // null.
    if (interview.getApplicationContext().debug())
    {
      if (!Variable.isArray(src))
      {
        interview.getApplicationContext().syntaxError(command+": you need to use an assignable array '" + Token.getString(defTokens)+"'");
      }
    }
  }
}
