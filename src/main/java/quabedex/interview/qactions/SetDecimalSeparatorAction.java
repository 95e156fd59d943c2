/*
 * Script action that sets the interview's decimal separator from a one-character argument: init
 * validates and stores the character, and perform applies it.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

/**
 * Inhalt einer @SCRIPT Datei
 *
 */
class SetDecimalSeparatorAction implements IQAction
{
    private String separator;

    private Token[] defTokens;

    private InterviewDocument interview;

    SetDecimalSeparatorAction(Token[] defTokens)
    {
        this.defTokens = defTokens;
    }

    @Override
    public void perform()
    {
        if (separator != null)
            interview.setDecimalSeparator(separator.charAt(0));
    }

    @Override
    public void init(InterviewDocument interview)
    {
        if (defTokens == null)
            return;

        ApplicationContext applicationContext = interview.getApplicationContext();
        this.interview = interview;

        // Only the first token is read. A text of two characters, such as ,, is rejected by the
        // length check below.
        if (defTokens.length > 0 && defTokens[0].isTextOrQuote())
        {
            separator = defTokens[0].getText();

            if ((separator != null) && (separator.length() != 1))
            {
                separator = null;
            }
        }

        // A null separator makes perform a no-op, so the interview keeps the separator it had.
        if (separator == null)
        {
            applicationContext.syntaxErrorOnDebug(
                    "SetDecimalSeparatorAction: needs exactly one character (" +
                            Token.getString(defTokens) + ")");
        }

        defTokens = null;
    }
}
