/*
 * Action without arguments that turns on sending the info mail on upload for this interview. The
 * constructor rejects any arguments, and init reports a missing info mailbox, although perform
 * still runs in that case.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.tokenizer.tokens.Token;

class SendInfomailOnUploadAction implements IQAction {

	private final InterviewDocument interview;

	SendInfomailOnUploadAction(Token[] defTokens, InterviewDocument vs) {
		this.interview = vs;
		ApplicationContext ctx = vs.getApplicationContext();
		if (defTokens == null || defTokens.length != 0)
			ctx.syntaxErrorOnDebug("bad syntax: sendInfomailOnUpload()");
	}

	public void init(InterviewDocument vs) {
		if (vs.getSendInfoMailbox() == null)
			vs.getApplicationContext().syntaxErrorOnDebug("No infomailbox defined");
	}

	public void perform() {
		interview.sendInfomailOnUpload(true);
	}

}
