/*
 * Action without arguments that removes the pending CAPI upload entry, keyed by the survey name
 * and getLfd(), from the interview's resource access. The constructor reports any given tokens as
 * a syntax error.
 */
package quabedex.base.qactions;

import de.jalvivan.q.capi.model.UploadEntry;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.tokenizer.tokens.Token;

class ResetCapiUploadAction implements IQAction {

	private final InterviewDocument interview;

	ResetCapiUploadAction(Token[] defTokens, InterviewDocument vs) {
		this.interview = vs;
		ApplicationContext ctx = vs.getApplicationContext();
		// A null token array is also reported, not only a non-empty one.
		if (defTokens == null || defTokens.length != 0)
			ctx.syntaxErrorOnDebug("bad syntax: resetCapiUpload()");
	}

	public void init(InterviewDocument vs) {
	}

	public void perform() {
		interview.getRessourceAccess().removeCapiUpload(new UploadEntry(interview.getSurveyName(),interview.getLfd()));
	}

}
