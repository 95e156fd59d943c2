package quabedex.interview.qactions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

/**
 * Class to decrease a variable.
 *
 */
class DecAction extends UnaryAction
{
    /**
     * @param defTokens tokens of the action
     * @param vs        interview document
     */
    DecAction(final Token[] defTokens, final InterviewDocument vs)
    {
        super(defTokens, vs, "dec()");
    }

    @Override
    public void perform()
    {
        if (var == null)
            return;
        // Works on the numeric value, for example 5 becomes 4 and 0.5 becomes -0.5; the result is
        // stored as a new ValueHolder.
        double val = var.getValueHolder().getValue() - 1;
        var.setValueHolder(new ValueHolder(val));
    }

}
