/*
 * Script action that runs one quoted JavaScript snippet. init wraps the quoted text in a run()
 * function that starts with an empty save object and returns it, then builds a text entity from
 * the result. In debug mode, init also has the platform check the script. perform runs the script
 * through PlatformSpecTools with a new QNodeJS for the interview.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.PlatformSpecTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

/**
 * Inhalt einer @SCRIPT Datei
 *
 */
class ScriptAction implements IQAction
{
    private static final String sPre = "function run(){ var save = {};";

    private static final String sPost = "return save; };";

    private InterviewDocument interview;

    private TextEntity qtl = null;

    private Token[] defTokens;

    ScriptAction(Token[] defTokens)
    {
        this.defTokens = defTokens;
    }

    @Override
    public void init(InterviewDocument interview)
    {
        if (defTokens == null)
            return;

        this.interview = interview;
        ApplicationContext applicationContext = interview.getApplicationContext();
        // Only a single quoted token is accepted; anything else leaves qtl null, so perform does
        // nothing.
        if ((defTokens.length != 1) || !defTokens[0].isQuote())
        {
            applicationContext.syntaxErrorOnDebug(
                    "script: " + Resources.getResourceString("ERR_SC_MISS_PARAM"));
            return;
        }
        // For a body x = 1; the entity text becomes function run(){ var save = {};x = 1;return
        // save; };
        qtl = QTextList.create("", sPre + defTokens[0].getText() + sPost, interview, true);
        qtl.initVar(interview);

        if (applicationContext.debug())
            PlatformSpecTools.getInstance().checkJSScript(qtl, applicationContext, new QNodeJS(interview));
        defTokens = null;
    }

    @Override
    public void perform()
    {
        if (qtl == null)
            return;
        PlatformSpecTools.getInstance().runJsScript(interview, qtl, new QNodeJS(interview));
    }
}
