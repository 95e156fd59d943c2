package quabedex.base.json.model;

import java.io.Serializable;

import quabedex.base.Resources;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.interview.InterviewDocument;
import quabedex.interview.screens.QScreen;

/**
 * Information about the current position / progress when running a QUABEDEX interview.
 *
 */

class ActiveCase implements Serializable {

	private static final long serialVersionUID = -8546981954848613064L;

	/**
	 * current screen
	 */
	private String screen;
	
	/**
	 * Value of the progress bar [0..100]
	 */
	private int progress;
	
	/**
	 * The case identifier within the current survey.
	 */
	private String caseid;
	
	/**
	 * Timestamp of the last action in this case 
	 */
	private String lastActionDate;
	
	/**
	 * Respondent identifier
	 */
	private String respid;
	
	/**
	 * Timestamp when the interview was started.
	 */
	private String startDate;
	
	/**
	 * Current survey name.
	 */
	private String survey;
	
	/**
	 * Build information about the current case from the given frame. 
	 * 
	 * @param frame is accessed to get further participant information
	 */
	public ActiveCase(HTMLMainFrame frame) {
		// A null frame leaves every field null and progress at 0.
		if (frame == null) {
			return;			
		}
		
		// Post-edit mode skips the screen lookup and always reports a fixed upper-case label with
		// full progress.
		if (frame.getInterviewDocument().isInPostEditMode()) {
			screen = Resources.getResourceString("TXT_POST_PROCESSING").toUpperCase();
			progress = 100;
		}
		else {
			screen = frame.getCurrentQuestion();
			InterviewDocument interviewDocument = frame.getInterviewDocument();
			// Progress stays 0 when there is no current question or the document has no screen of
			// that name.
			progress = 0;
			if (StringTools.notNullOrEmpty(screen)) {
				QScreen qScreen = interviewDocument.findScreen(screen);
				if (qScreen != null) {
					// The screen's progress bar value is turned into a percentage by the
					// document's own progress bar settings.
					progress = interviewDocument.pBarProperties().getPercent(qScreen.getPBarValue());
				}
			}
		}

		caseid = frame.getLfd();
		lastActionDate = frame.getLastActionDate().getTimeString();
		respid = frame.getRespID();
		startDate = frame.getStartDate().toString();
		
		survey = frame.getSurveyName();
	}
	

}
