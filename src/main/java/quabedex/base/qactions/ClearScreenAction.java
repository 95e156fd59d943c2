/*
 * Clears a named screen of the interview. init accepts one token. A type 2 token is taken as a
 * literal screen name and is kept only if that screen exists. A type 3 token becomes a text list
 * that may contain variables. perform renders the text, looks the screen up by that name and
 * clears it. A name that matches no screen at run time is ignored.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.QScreen;
import quabedex.base.interfaces.IQAction;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.SimpleString;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;

class ClearScreenAction implements IQAction {
    private final Token[] defTokens;
    private TextEntity te;
    private final InterviewDocument interview;

    ClearScreenAction(Token[] defTokens, InterviewDocument interview) {
        this.defTokens = defTokens;
        this.interview = interview;
    }

    @Override
    public void perform() {
        if (te != null) {
            // The text is resolved again on each call, because a text list may depend on variables
            // whose values change between calls.
            te.initVar(interview);
            final QScreen screen = interview.getScreen(te.getText(false));
            if (screen != null) {
                screen.clear();
            }
        }

    }

    @Override
    public void init(final InterviewDocument vs) {
        final ApplicationContext app = vs.getApplicationContext();
        boolean validSyntax = true;
        if (defTokens.length == 1) {
            String txt = defTokens[0].getText();
            if (txt != null) {
                if (defTokens[0].getType() == 2) {
                    if (interview.getScreen(txt) != null) {
                        te = new SimpleString("", txt);
                    } else {
                        // With debug off, an unknown literal name is not reported here;
                        // validSyntax stays true, so the generic bad-syntax branch below is
                        // reached instead.
                        if(app.debug()){
                            validSyntax = false;
                            app.syntaxError("ClearScreen: Unknown screen " + txt);
                        }
                    }
                }
                if (defTokens[0].getType() == 3) {
                    te = new QTextList("", txt, vs);
                    te.initVar(vs);
                }
            }
        }

        if ((te == null)) {
            // validSyntax is false only after the unknown-screen error, which keeps a second
            // message from being raised for the same token.
            if (validSyntax) {
                app.syntaxErrorOnDebug("ClearScreen: Bad syntax (" + Token.getString(defTokens) + ")");
            }
        }

    }

}
