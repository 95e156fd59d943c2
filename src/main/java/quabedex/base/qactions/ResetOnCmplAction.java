/*
 * Action without arguments that sets the interview's ResetOnCmpl flag to true when performed. The
 * constructor reports any arguments as a syntax error, and init has nothing to prepare.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.tokenizer.tokens.Token;

class ResetOnCmplAction implements IQAction {

	private final InterviewDocument interview;

	ResetOnCmplAction(Token[] defTokens, InterviewDocument vs) {
		this.interview = vs;
		ApplicationContext ctx = vs.getApplicationContext();
		if (defTokens == null || defTokens.length != 0)
			ctx.syntaxErrorOnDebug("bad syntax: resetOnCmpl()");
	}

	public void init(InterviewDocument vs) {
	}

	public void perform() {
		interview.setResetOnCmpl(true);
	}

}
