/*
 * Marks the interview as ready to upload on every perform, and unlike the instant-upload action it
 * does not check for CAPI mode. The action takes no arguments, so the constructor reports a null
 * or non-empty token list, and init does nothing.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.tokenizer.tokens.Token;

class PrepareCapiUploadAction implements IQAction {
    private final InterviewDocument interview;

    PrepareCapiUploadAction(Token[] tokens, InterviewDocument vs) {
        this.interview = vs;
        ApplicationContext ac = vs.getApplicationContext();
        if (tokens == null || tokens.length != 0) {
            ac.syntaxErrorOnDebug("bad syntax: " + "prepareCapiUpload()");
        }
    }

    @Override
    public void perform() {
        interview.setReadyToUpload(true);
    }

    @Override
    public void init(InterviewDocument vs) {
    }
}
