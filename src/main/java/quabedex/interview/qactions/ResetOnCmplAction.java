/*
 * Script action with no arguments that sets the interview's setResetOnCmpl flag to true when
 * performed. init is empty, so the argument check lives in the constructor.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

/**
 * Inhalt einer @SCRIPT Datei
 *
 */
class ResetOnCmplAction implements IQAction
{
	private final InterviewDocument interview;
	
	ResetOnCmplAction(Token[] tokens, InterviewDocument interview)
	{
		this.interview = interview;
		ApplicationContext applicationContext = interview.getApplicationContext();
		
		// A null token array is reported as bad syntax in the same way as an argument list that is
		// not empty.
		if ((tokens == null) || (tokens.length != 0))
		{
			applicationContext.syntaxErrorOnDebug("bad syntax: resetOnCmpl()");
		}
	}
	
	@Override
	public void perform()
	{
		interview.setResetOnCmpl(true);
	}
	
	@Override
	public void init(InterviewDocument interview)
	{ }
}
