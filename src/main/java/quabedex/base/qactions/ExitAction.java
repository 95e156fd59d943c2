/*
 * Ends the interview with a fixed exit code. All parsing happens in the constructor, so init does
 * nothing. perform hands the code to the interview document.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.tokenizer.tokens.Token;

class ExitAction implements IQAction {
    private final InterviewDocument interview;
    private Integer exitcode;

    ExitAction(Token[] exitCode, InterviewDocument vs) {
        this.interview = vs;
        final ApplicationContext app = interview.getApplicationContext();
        // Only exactly one type 2 token whose text parses as an int is accepted. For example, "3"
        // gives exit code 3, while "3.5" throws NumberFormatException and leaves exitcode null, so
        // perform does nothing.
        boolean validSyntax = (exitCode != null && exitCode.length == 1 && exitCode[0].getType() == 2);
        if (validSyntax){
            try{
                exitcode = Integer.parseInt(exitCode[0].getText());
            }
            catch(NumberFormatException nfe){
                validSyntax=false;
            }

        }

        if (!validSyntax) {
            app.syntaxErrorOnDebug("bad syntax: exit(CODE)");
        }
    }

    @Override
    public void perform() {
        if (exitcode == null) {
            return;
        }
        interview.setExitByAction(exitcode);
    }

    @Override
    public void init(InterviewDocument vs) {
        // nop
    }

}
