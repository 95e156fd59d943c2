/*
 * Declares what an interview host exposes to the code that runs an interview: its
 * ApplicationContext, several IResourceAccess accessors, the InterviewDocument, identifiers such
 * as lfd, getRespID and a UUID, and its owning SurveyServer. finished ends the interview, with
 * flags that choose whether actions run, the break count rises, the finish screen shows and output
 * stays silent.
 */
package quabedex.base;

import java.io.PrintWriter;
import java.util.UUID;

import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.SurveySettings;
import quabedex.html.server.SurveyServer;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.AssertionResult;

public interface MainFrame {
	void finished(boolean cmpl, AssertionResult referringAssertionResult, boolean performActions, boolean incBreakCount, boolean showFinishScreen,
			boolean silent, PrintWriter pw) throws Exception;

	public ApplicationContext getAppContext();

	IResourceAccess getDatabaseAccess();

	IResourceAccess getIdAccess();

	IResourceAccess getIdAccess(SurveySettings settings);

	InterviewDocument getInterviewDocument();

	String getLfd();

	SurveyServer getOwner();

	String getPresetDataDir();

	String getRespID();

	IResourceAccess getRessourceAccess();

	String getSurveyName();

	UUID getUuid();

	boolean isLicensed();

  void setCurrentQuestion(String qname);

	void writeRescueData();
}
