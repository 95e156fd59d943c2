/*
 * Script action that temporarily redirects where a source screen goes next. The constructor
 * accepts the token shape source, comma, target and builds a text entity for each name. init
 * initialises both entities and, in debug mode, checks plain text names against the routing.
 * perform resolves both names at that moment and, if the source screen and a target node or screen
 * exist, sets the target as the source's temporary next.
 */
package quabedex.interview.qactions;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.screens.QScreen;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

/**
 * Das Sprungziel wird im Quell-Bildschirm nur temporär gesetzt.
 */
class SetNextAction implements IQAction
{
    private static final String ERR_CMD = "invalid action command ";

    private static final String ERR_UNKNOWN = "SetNext unknown instance ";

    private Token[] defTokens;

    private TextEntity teSource;

    private TextEntity teTarget;

    /**
     * Last resolved target, either a routing node or a screen; only whether it is null matters.
     */
    private Object target;

    private QScreen src;

    private final InterviewDocument interview;

    SetNextAction(Token[] defTokens, InterviewDocument interview)
    {
        this.interview = interview;
        this.defTokens = defTokens;
        // Any other token shape leaves both entities null, so perform does nothing.
        if ((defTokens.length == 3) && defTokens[1].isComma())
        {
            teSource = QTextList.create("", this.defTokens[0].getText(), interview);
            teTarget = QTextList.create("", this.defTokens[2].getText(), interview);
        }
    }

    @Override
    public void perform()
    {
        if ((teSource == null) || (teTarget == null))
            return;
        src = interview.getRouting().findScreen(teSource.toString());
        String t = teTarget.toString();
        target = findNode(t);
        if ((src != null) && (target != null))
        {
            // setzt im Bildschirm nur temporär den Sprung-Eintrag
            src.setTemporaryNext(t);
        }
    }

    @Override
    public void init(InterviewDocument interview)
    {
        if (defTokens == null)
            return;

        if (teSource != null)
            teSource.initVar(interview);
        if (teTarget != null)
            teTarget.initVar(interview);
        // Outside debug, init stops here and keeps defTokens, because the checks below run only in
        // debug.
        if (!interview.getApplicationContext().debug())
            return;

        if ((defTokens.length == 3) && defTokens[1].isComma())
        {
            // Only plain text tokens are checked at init; other names are first resolved in
            // perform.
            if (defTokens[0].isText())
            {
                src = interview.getRouting().findScreen(defTokens[0].getText());
                if (src == null)
                {
                    interview.getApplicationContext().syntaxError(ERR_UNKNOWN +
                            defTokens[0].getText());
                }
            }
            if (defTokens[2].isText())
            {
                target = findNode(defTokens[2].getText());
                if (target == null)
                {
                    interview.getApplicationContext().syntaxError(ERR_UNKNOWN +
                            defTokens[2].getText());
                }
            }
            defTokens = null;
        } else
        {
            interview.getApplicationContext().syntaxError(ERR_CMD + Token.getString(defTokens));
        }
    }

    /**
     * Looks up a routing node by name first and falls back to a screen of that name; returns null
     * if neither exists.
     */
    private Object findNode(String t)
    {
        Object res = interview.getRouting().find(t);
        if (res == null)
        {
            res = interview.getRouting().findScreen(t);
        }
        return res;
    }
}
