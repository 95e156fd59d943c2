/*
 * Loads a language resource file into the interview on perform, unless setDisabled(true) was
 * called. init only reports debug syntax errors for a name without the .lrs extension or a file
 * missing from the survey's resources. Neither error stops perform from scanning that name.
 */
package quabedex.interview.qactions;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;

/**
 * Lesen aus LRS
 */
class TextRessourceAction implements IQAction {

	private final String lrsFilename;
	private boolean disabled;
	private InterviewDocument interview;
	
	/**
	 * @param lrsFilename
	 * Name der LRS-Datei
	 */
	TextRessourceAction(String lrsFilename) {
		this.lrsFilename = lrsFilename;
	}

	@Override
	public void init(InterviewDocument interview) {
		this.interview = interview;
		String surveyName = interview.getSurveyName();
		// The extension check ignores case, so "Texts.LRS" passes.
		if (!lrsFilename.toLowerCase().endsWith(".lrs"))
			this.interview.getApplicationContext().syntaxErrorOnDebug(String.format("ReadTextRessource(\"%s\") needs to be an .lrs file", lrsFilename));

		// validate file exists
		if (!this.interview.getRessourceAccess().textFileExists(surveyName, lrsFilename))
			this.interview.getApplicationContext().syntaxErrorOnDebug(String.format("ReadTextRessource(\"%s\") file not found", lrsFilename));
	}

	public void setDisabled(boolean disable) {
		this.disabled = disable;
	}
	
	@Override
	public void perform() {
		// interview is set only by init, so init must run before perform.
		if (!disabled) {
			interview.scanLanguageResource(lrsFilename);
		}
	}
}
