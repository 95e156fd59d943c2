/*
 * Script action that jumps to another screen based on data. init accepts a single token. A plain
 * text token that names a known screen becomes a fixed string, and a quoted token becomes a text
 * entity whose text may come from variables. perform initialises the entity again, renders its
 * text, and sets it as the manual next screen only when a screen of that name exists.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.SimpleString;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

/**
 * Soll später mal eine Funktion aufrufen. Z. Zt. ist es aber die Möglichkeit, um datenbasiert von
 * einem auf einen anderen Bildschirm zu springen.
 * TODO: naming
 */
class SetCurrentScreenAction implements IQAction
{
    private Token[] defTokens;

    private TextEntity te;

    private InterviewDocument interview;

    SetCurrentScreenAction(Token[] defTokens)
    {
        this.defTokens = defTokens;
    }

    @Override
    public void perform()
    {
        if (te != null)
        {
            // The entity is initialised again before each read, and a rendered name with no
            // matching screen is skipped without any error.
            te.initVar(interview);
            String name = te.getText(false);
            if (interview.getScreen(name) != null)
                interview.setManualNextScreen(name);
            // TODO: think about a concept to test data dependent continue
        }
    }

    @Override
    public void init(InterviewDocument interview)
    {
        if (defTokens == null)
            return;

        this.interview = interview;
        ApplicationContext applicationContext = interview.getApplicationContext();
        boolean ok = true;
        // With more or fewer than one token, te stays null and the bad-syntax report below fires.
        if (defTokens.length == 1)
        {
            String name = defTokens[0].getText();
            if (name != null)
            {
                if (defTokens[0].isText())
                {
                    if (this.interview.getScreen(name) != null)
                        te = new SimpleString("", name);
                    else if (applicationContext.debug())
                    {
                        // Setting ok to false keeps the generic bad-syntax report from being added
                        // on top of the unknown-screen error.
                        ok = false;
                        applicationContext.syntaxError("SetCurrentScreenAction: Unknown screen " + name);
                    }
                }
                if (defTokens[0].isQuote())
                {
                    te = QTextList.create("", name, interview);
                    te.initVar(interview);
                }
            }
        }
        if ((te == null) && ok)
            applicationContext.syntaxErrorOnDebug(
                    "SetCurrentScreenAction: Bad syntax (" + Token.getString(defTokens) + ")");
        defTokens = null;
    }
}
