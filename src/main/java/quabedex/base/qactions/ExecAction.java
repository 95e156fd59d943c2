/*
 * Runs a named action block of the interview document. The constructor takes the block name from
 * the parameters. init looks the block up and initializes it the first time it is referenced.
 * perform delegates to the block.
 */
package quabedex.base.qactions;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.StringTools;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

class ExecAction implements IQAction {

    QActionBlock actionBlock;
    InterviewDocument interviewDocument;
    String actionBlockName;

    ExecAction(TokenConductor tc) {
        List<Token> tt = tc.getTokens();
        // Only the first token is used as the name; with no tokens the name is null and init
        // reports it.
        actionBlockName = tt.isEmpty() ? null : tt.get(0).getText();
    }

    @Override
    public void init(InterviewDocument interviewDocument) {
        this.interviewDocument = interviewDocument;

        ApplicationContext app = interviewDocument.getApplicationContext();

        if (StringTools.nullOrEmpty(actionBlockName)) {
            if (app.debug()) {
                app.syntaxErrorOnDebug(String.format("No name specifyed", actionBlockName));
            }
            return;
        }

        actionBlock = this.interviewDocument.getActionBlock(actionBlockName);

        if (actionBlock == null) {
            if (app.debug()) {
                app.syntaxErrorOnDebug(String.format("ActionBlock not found: %s", actionBlockName));
            }
            return;
        }
        // The counter guards the block's init: the first ExecAction that finds it at zero
        // initializes the block and raises the counter, so later ExecActions that name the same
        // block skip init.
        if (actionBlock.getReferenceCounter() == 0) {
            actionBlock.init(this.interviewDocument);
            actionBlock.incReferenceCounter();
        }

    }

    @Override
    public void perform() {
        // An unknown or missing block leaves actionBlock null, so perform then does nothing.
        if (actionBlock != null) {
            actionBlock.perform();
        }
    }

}
