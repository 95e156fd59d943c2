/*
 * Turns on dialer playback of a file through APIAccess. The constructor accepts exactly one quoted
 * token as the file name. init builds a QTextList text entity from it in the document. perform
 * passes that entity's text to dialerPlaybackOn.
 */
package quabedex.interview.qactions;

import de.jalvivan.q.webcati.APIAccess;

import java.util.List;

import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

/**
 * Action to turn on playback of client side call, this is only working using
 * the web cati interfaces for dialer instruments.
 *
 */
class DialerPlaybackOnAction implements IQAction
{
    private String filename;

    private TextEntity teFilename;

    private InterviewDocument interview;

    /**
     * @param conductor conductor which contains the parameter list
     */
    DialerPlaybackOnAction(final ITokenConductor conductor)
    {
        final List<Token> toks = conductor.getTokens();
        // Any other parameter shape leaves filename null, which init then reports.
        if (toks.size() == 1 && toks.get(0).isQuote()) {
            filename = toks.get(0).getText();
        }
    }

    @Override
    public void init(final quabedex.interview.InterviewDocument interview)
    {
        this.interview = interview;
        if (StringTools.nullOrEmpty(filename)) {
            interview.getApplicationContext().syntaxErrorOnDebug("DialerPlaybackOn: Missing or empty filename");
            // On this early return teFilename stays null, so perform does nothing.
            return;
        }
        teFilename = QTextList.create(null, filename, interview);
        teFilename.initVar(interview);
    }

    @Override
    public void perform()
    {
        if (teFilename == null)
            return;
        // The entity's toString supplies the file name sent at each perform.
        APIAccess.dialerPlaybackOn(interview, teFilename.toString());
    }
}
