/*
 * Runs its nested action list repeatedly while the condition holds, testing the condition before
 * each pass.
 */
package quabedex.interview.qactions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.ActionConditionNode;
import quabedex.tokenizer.tokens.Token;

class WhileAction extends SubAction {

	private ActionConditionNode cnd;
	private Token[] cndTokens;

	/**
	 * Konstruktor
	 * @param ts Bedingung
	 * @param cmds Aktionen der Schleife
	 */
	WhileAction(Token[] ts, Token[] cmds) {
		super(cmds);
		this.cndTokens = ts;
	}

	@Override
	public void init(InterviewDocument id) {
		// cndTokens is cleared at the end of init, so only the first init parses the condition and
		// the body.
		if (cndTokens == null)
			return;
		super.init(id);
		cnd = new ActionConditionNode(cndTokens);
		cnd.init(id);
		cndTokens = null;
	}

	@Override
	public void perform() {
		// The body must change what the condition reads, otherwise the loop never ends.
		while (cnd.fltValue())
			actionList.perform();
	}
}
