/*
 * Script action that changes the respondent's ID password. init requires a quoted argument and
 * builds a text entity from it. perform renders the entity and passes it, with the survey name and
 * respondent ID, to the interview's ID access.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/**
 * Inhalt einer @SCRIPT Datei
 *
 */
class SetPasswordAction implements IQAction
{
	private TextEntity val;

	private InterviewDocument interview;

	SetPasswordAction(Token[] defTokens)
	{
		this.defTokens = defTokens;
	}

	private Token[] defTokens;

	@Override
	public void init(InterviewDocument interview)
	{
		if (defTokens == null)
			return;

		this.interview = interview;
		ApplicationContext applicationContext = interview.getApplicationContext();

		// The tokens are checked against the QUOTE type. On failure, val stays null and perform
		// does nothing.
		if (!Token.checkTypes(defTokens, Tok.QUOTE))
		{
			applicationContext.syntaxErrorOnDebug(
					"setPassword: " + Resources.getResourceString("ERR_SC_MISS_PARAM"));
			return;
		}
		val = QTextList.create("", defTokens[0].getText(), interview);
		val.initVar(interview);

		defTokens = null;
	}

	@Override
	public void perform()
	{
		if (val == null)
			return;

		// The password text is rendered at perform time, so it reflects the variable values
		// current at that moment.
		interview.getIdAccess().changeIDPassword(interview.getSurveyName(),
				interview.getMainframe().getRespID(), val.toString());
	}
}
