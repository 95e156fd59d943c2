/*
 * Switches the interview to instant upload, but only in the CAPI configuration. The action takes
 * no arguments, so the constructor reports a null or non-empty token list. init has nothing to
 * prepare.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.interfaces.IQAction;
import quabedex.tokenizer.tokens.Token;

class InstantCapiUploadAction implements IQAction {
    private final InterviewDocument interview;

    InstantCapiUploadAction(Token[] tokens, InterviewDocument vs) {
        this.interview = vs;
        ApplicationContext ac = vs.getApplicationContext();
        if (tokens == null || tokens.length != 0) {
            ac.syntaxErrorOnDebug("bad syntax: " + "instantCapiUpload()");
        }
    }

    @Override
    public void perform() {
        // Outside CAPI, perform does nothing and the interview's instant-upload flag keeps its
        // current value.
        if (!ConfigStuff.isCapi()) {
            return;
        }
        interview.setInstantUpload(true);
    }

    @Override
    public void init(InterviewDocument vs) {
    }
}
