/*
 * Implements ClearScreen(screen_name). init turns the single argument into a text entity naming
 * the screen: a fixed name when an unquoted name matches a known screen, or a quoted text built
 * with QTextList. perform calls initVar, reads the entity's text, and clears the screen found
 * under that name.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.screens.QScreen;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.SimpleString;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

/**
 * Class for clearing qscreens. <br>
 * Syntax: ClearScreen(screen_name)
 *
 */
class ClearScreenAction implements IQAction
{
    private TextEntity te;

    // the tokens which contain information
    private Token[] defTokens;

    private InterviewDocument interview;

    /**
     * @param defTokens tokens of the action
     */
    ClearScreenAction(final Token[] defTokens)
    {
        this.defTokens = defTokens;
    }

    /**
     * Performs the action.
     */
    public void perform()
    {
        if (te != null) {
            // initVar runs again before the name is read on each perform.
            te.initVar(interview);
            final QScreen qs = interview.getScreen(te.getText(false));
            // A name that matches no screen at perform time is ignored.
            if (qs != null)
                qs.clear();
        }
    }


    @Override
    public void init(final quabedex.interview.InterviewDocument interview)
    {
        if (defTokens == null)
            return;

        this.interview = interview;
        ApplicationContext ac = interview.getApplicationContext();

        // false once an error has already been reported
        boolean ok = true;
        // Only a single-token argument can set te. Any other shape falls through to the bad-syntax
        // report below.
        if (defTokens.length == 1) {

            final String name = defTokens[0].getText();

            if (name != null) {
                if (defTokens[0].isText()) {
                    // Unquoted names must match an existing screen at init. An unknown one is
                    // reported only in debug mode, and ok is cleared so the generic message below
                    // is not added as well.
                    if (this.interview.getScreen(name) != null) {
                        te = new SimpleString("", name);
                    } else if (ac.debug()) {

                        ac.syntaxError("ClearScreen: Unknown screen " + name);
                        ok = false;
                    }
                }
                // Quoted names are accepted without a screen check; perform looks the screen up by
                // the resolved text.
                if (defTokens[0].isQuote()) {
                    te = QTextList.create("", name, interview);
                    te.initVar(interview);
                }
            }

        }
        if (te == null && ok) {
            ac.syntaxErrorOnDebug("ClearScreen: Bad syntax (" + Token.getString(defTokens) + ")");
        }
        // Clearing defTokens makes any later init call return early.
        defTokens = null;
    }

}
