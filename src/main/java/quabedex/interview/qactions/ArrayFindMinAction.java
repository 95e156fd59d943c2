package quabedex.interview.qactions;

import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.QArray;
import quabedex.tokenizer.tokens.Token;

/**
 * ArrayFindMinAction, Syntax: ArrayFindMin(arrayVar, targetVar)
 *
 */
class ArrayFindMinAction extends ArrayFindMaxAction
{

    /**
     * @param command   input command name
     * @param defTokens tokens of the action
     */
    ArrayFindMinAction(String command, Token[] defTokens)
    {
        super(command, defTokens);
    }

    /**
     * Shares the parent's init and target; only the stored index differs, pointing at the smallest
     * value instead.
     */
    public void perform()
    {
        final QArray qArray = getArray();
        if (qArray == null || target == null)
            return;

        target.setValueHolder(new ValueHolder(qArray.getMinValIndex()));
    }

}
