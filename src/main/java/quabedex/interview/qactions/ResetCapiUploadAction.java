/*
 * A script action with no arguments. When performed, it removes the upload entry built from the
 * document's survey name and getLfd value through the resource access. It gets the document in its
 * constructor, so init has nothing to do.
 */
package quabedex.interview.qactions;

import de.jalvivan.q.capi.model.UploadEntry;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

class ResetCapiUploadAction implements IQAction
{
    private final InterviewDocument interview;


    ResetCapiUploadAction(Token tokens[], InterviewDocument interview)
    {
        this.interview = interview;
        ApplicationContext applicationContext = interview.getApplicationContext();
        // Arguments, as in resetCapiUpload(x), are reported only in debug mode, and the action is
        // still created.
        if ((tokens == null) || (tokens.length != 0))
            applicationContext.syntaxErrorOnDebug("bad syntax: resetCapiUpload()");
    }


    @Override
    public void init(InterviewDocument interview) { }


    @Override
    public void perform()
    {
        interview.getRessourceAccess().removeCapiUpload(
                new UploadEntry(interview.getSurveyName(), interview.getLfd()));
    }
}
