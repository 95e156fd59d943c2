/*
 * Marks the interview as ready to upload when performed. The constructor accepts only an empty,
 * non-null token array, which is an empty argument list; any other array is reported as a syntax
 * error.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

class PrepareCapiUploadAction implements IQAction
{
	private final InterviewDocument interview;

	PrepareCapiUploadAction(Token[] tokens, InterviewDocument interview)
	{

		this.interview = interview;
		ApplicationContext applicationContext = interview.getApplicationContext();
		if (tokens == null || tokens.length != 0)
		{
			applicationContext.syntaxErrorOnDebug("bad syntax: prepareCapiUpload()");
		}

	}

	@Override
	public void init(InterviewDocument interview)
	{
	}

	@Override
	public void perform()
	{
		// Sets only the flag; no upload happens here.
		interview.setReadyToUpload(true);
	}

}
