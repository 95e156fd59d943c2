/*
 * Sets the interview's next screen by name. init accepts one token: either a type-2 name, checked
 * against the interview's screens at once, or a type-3 text whose variables are resolved at run
 * time. perform resolves the name and sets it as the manual next screen only if such a screen
 * exists.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.SimpleString;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;

class SetCurrentScreenAction implements IQAction {

	private final Token[] defTokens;
	private final InterviewDocument interview;
	private TextEntity te;

	SetCurrentScreenAction(Token[] defTokens, InterviewDocument vs) {
		this.defTokens = defTokens;
		this.interview = vs;
	}

	public void perform() {
		if (te != null) {
			// Initialised again on every run, so a text built from variables yields the current
			// screen name.
			te.initVar(interview);
			String screen=te.getText(false);
			// A name that matches no screen is ignored without notice.
			if (interview.getScreen(screen) != null)
				interview.setManualNextScreen(screen);
		}
	}

	public void init(InterviewDocument vs) {
		ApplicationContext ctx = vs.getApplicationContext();
		boolean valid = true;
		if (defTokens.length == 1) {
			String screen = defTokens[0].getText();
			if (screen != null) {
				if (defTokens[0].getType() == 2) {
					// An unknown type-2 name leaves te null. valid becomes false only in debug
					// mode, after the specific error has been reported, which suppresses the
					// generic message below.
					if (interview.getScreen(screen) != null)
						te = new SimpleString("", screen);
					else if (ctx.debug()) {
						ctx.syntaxError("SetCurrentScreenAction: Unknown screen " + screen);
						valid = false;
					}
				} 
				if (defTokens[0].getType() == 3) {
					te = new QTextList("", screen, vs);
					te.initVar(vs);
				}
			}

		}
		if (te == null && valid)
			ctx.syntaxErrorOnDebug("SetCurrentScreenAction: Bad syntax (" + Token.getString(defTokens) + ")");
	}

}
