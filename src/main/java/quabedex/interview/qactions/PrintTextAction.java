/*
 * Prints free text that may contain variable references. init builds a text entity from the raw
 * text and binds it to the interview; getText renders it each time it is called.
 */
package quabedex.interview.qactions;

import quabedex.base.interfaces.IResourceAccess;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.TextEntity;

class PrintTextAction extends PrintAction
{
	private final String text;
	private TextEntity te;

	PrintTextAction(String text, InterviewDocument interview, IResourceAccess ressourceAccess)
	{
		super(interview, ressourceAccess);

		this.text = text;
		setCommand("printtext");
	}

	@Override
	public void init(InterviewDocument interview)
	{
		// Must run before getText, which reads the entity built here.
		te = interview.getTextEntities().createTextEntity(null, text);
		te.initVar(interview);
	}

	@Override
	public String getText()
	{
		return te.toString();
	}
}
