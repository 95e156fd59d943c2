/*
 * Models a file upload question built on an open question. The constructor stores the size limit,
 * allowed extensions and violation message from the template. initStuff creates the text variable
 * named after the question and, when missing answers are forbidden, puts an assertion at the front
 * of the list requiring both an answer and an uploaded media file.
 */
package quabedex.base.questions;

import java.util.List;

import quabedex.base.QTemplate;
import quabedex.base.assertions.Assertion;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.named.TextVar;

public class UploadQ extends OpenQ
{
	private int maxfilesize;
	private List<String> extensions;
	private TextEntity fileViolationMsg;

	public UploadQ(QTemplate template)
	{
		super(template);
		this.view = interview.getApplicationContext().createUploadQView(this, template.getScreenProperties());
		this.maxfilesize = template.getMaxfilesize();
		this.extensions = template.getExtensions();
		String te = getName() + "_fileviolation";
		// The violation message becomes a text entity named question_fileviolation, read through
		// getFileViolationMsg.
		this.fileViolationMsg = interview.createTextEntity(te, template.getFileViolationMsg());
	}

	@Override
	public void initStuff(final QTemplate template)
	{
		final String qnm = getName();

		if (template.nomissing())
		{
			String assrt = String.format("(num(%s) ge 1 AND hasMediaUpload(%s) eq 1) \"%s\"", qnm, qnm, template.missingAlertMessage());
			String nmassrtname = qnm + "_assrt_nomiss";
			Assertion q_nomiss_a = new Assertion(nmassrtname, assrt, interview, 1, qnm, 1);
			assertions.addFirst(q_nomiss_a);
		}

		TextVar theVariable = new TextVar(qnm, interview);
		this.variable = theVariable;

		theVariable.setScriptCreator(this);

		interview.addVariable(this.variable, true);
	}

	public TextEntity getFileViolationMsg()
	{
		return fileViolationMsg;
	}

	public int getMaxfilesize()
	{
		return maxfilesize;
	}

	public List<String> getExtensions()
	{
		return extensions;
	}

}
