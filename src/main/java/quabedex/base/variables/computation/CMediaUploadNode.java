/*
 * Checks through the interview's resource access whether a misc media upload exists for the
 * current survey and case. The expected file name is built from respondent ID, lfd and the
 * variable's name, plus the extension taken from the variable's text.
 */
package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class CMediaUploadNode extends CSingleVarFunctionNode
	{
	CMediaUploadNode(Token[] argument, InterviewDocument iv)
		{
		super(argument, iv);
		}

	@Override
	public ValueHolder getValue()
		{
		IResourceAccess ra = interview.getRessourceAccess();

		String s = interview.getSurveyName();
		String lfd = interview.getLfd();
		String respId = interview.mainframe.getRespID();
		// The cast requires var to be a NamedVariable.
		String prefsuffix = ((NamedVariable)var).getName();
		String finalfile = FileTools.getMediaFilename(MEDIA_TYPE.misc, respId, lfd, prefsuffix)
				.concat(FileTools.getExtension(var.getText()));
		int res = ra.hasMediaUpload(s, lfd, finalfile) ? 1 : 0;
		return new ValueHolder(res);
		}
	}
