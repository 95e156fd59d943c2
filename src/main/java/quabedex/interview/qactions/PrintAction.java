/*
 * Base for actions that write a log line through the resource access, tagged with the survey name
 * read at construction. Subclasses supply the text, and they may replace the default "print"
 * command label used in their error messages.
 */
package quabedex.interview.qactions;

import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.interview.InterviewDocument;

abstract class PrintAction implements IQAction
{
	private final IResourceAccess ressourceAccess;
	private final String survey;
	private String command;

	PrintAction(InterviewDocument interview, IResourceAccess ressourceAccess)
	{
		this.ressourceAccess = ressourceAccess;
		survey = interview.getSurveyName();
		setCommand("print");
	}

	@Override
	public void perform()
	{
		// getText is evaluated on each perform, so the logged value reflects current interview
		// state.
		ressourceAccess.printActionLog(survey, getText());
	}

	@Override
	public void init(InterviewDocument interview)
	{
	}

	public abstract String getText();

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}
}
