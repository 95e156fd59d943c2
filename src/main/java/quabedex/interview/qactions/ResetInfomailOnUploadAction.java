/*
 * Script action that switches off the interview's infomail-on-upload setting. The constructor
 * checks that the call has no arguments, init checks that an info mailbox is defined, and perform
 * passes false to the interview.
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
class ResetInfomailOnUploadAction implements IQAction
{
	private final InterviewDocument interview;

	ResetInfomailOnUploadAction(Token[] tokens, InterviewDocument interview)
	{
		this.interview = interview;
		ApplicationContext applicationContext = interview.getApplicationContext();

		// A null token array counts as bad syntax, just as any argument does; the action is still
		// built either way.
		if ((tokens == null) || (tokens.length != 0))
			applicationContext.syntaxErrorOnDebug("bad syntax: resetInfomailOnUpload()");
	}

	@Override
	public void perform()
	{
		interview.sendInfomailOnUpload(false);
	}

	@Override
	public void init(InterviewDocument interview)
	{
		if (interview.getSendInfoMailbox() == null)
			interview.getApplicationContext().syntaxErrorOnDebug("No infomailbox defined");
	}
}
