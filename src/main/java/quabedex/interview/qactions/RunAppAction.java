/*
 * Script action that opens an app and passes it named parameters. init splits the comma-separated
 * definition tokens into a path followed by name/value pairs and builds a text entity for each.
 * perform renders all of them to strings at that moment and hands them to
 * PlatformSpecTools.openApp. Outside Android, init warns and perform does nothing.
 */
package quabedex.interview.qactions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.PlatformSpecTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/**
 * Inhalt einer @SCRIPT Datei
 *
 */
class RunAppAction implements IQAction
{
    private TextEntity pPath;

    private Token[] defTokens;

    /**
     * Maps each parameter-name entity to its value entity; it is filled once in init and rendered
     * again on every perform.
     */
    private final Map<TextEntity, TextEntity> params;

    RunAppAction(Token[] defTokens)
    {
        this.defTokens = defTokens;
        this.params = new HashMap<>();
    }

    @Override
    public void init(InterviewDocument interview)
    {
        if (defTokens == null)
            return;

        ApplicationContext applicationContext = interview.getApplicationContext();
        if (!ConfigStuff.isAndroid())
            applicationContext.warningOnDebug("RunApp(): Only working in Q. Android");

        List lst = Token.split(defTokens, Tok.COMMA);

        // A path plus pairs always needs an odd count. For example, path,a,1,b,2 gives 5 parts,
        // while 4 parts would leave a name without a value and fail here.
        if ((lst.size() < 1) || ((lst.size() % 2) != 1))
        {
            applicationContext.syntaxErrorOnDebug(
                    "RunApp(): " + Resources.getResourceString("ERR_SC_MISS_PARAM"));
            return;
        }

        pPath = QTextList.create("",
                ((Token[]) lst.get(0))[0].getText(), interview);
        pPath.initVar(interview);

        for (int i = 1; i < lst.size(); i += 2)
        {
            TextEntity p = QTextList.create("",
                    ((Token[]) lst.get(i))[0].getText(), interview);
            TextEntity v = QTextList.create("",
                    ((Token[]) lst.get(i + 1))[0].getText(), interview);
            p.initVar(interview);
            v.initVar(interview);
            params.put(p, v);
        }
        // Clearing the tokens makes any later init call return at once, so the map is not filled
        // twice.
        defTokens = null;
    }

    @Override
    public void perform()
    {
        // pPath stays null when init failed or was not run, which turns perform into a no-op.
        if (!ConfigStuff.isAndroid() || pPath == null)
            return;

        String act = pPath.toString();
        Map<String, String> vars = new HashMap<>();
        for (TextEntity key : params.keySet())
        {
            TextEntity val = params.get(key);
            vars.put(key.toString(), val.toString());
        }
        PlatformSpecTools.getInstance().openApp(act, vars);
    }
}
