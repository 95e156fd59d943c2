package quabedex.interview.qactions;

import quabedex.interview.qarrays.QArray;
import quabedex.tokenizer.tokens.Token;

/**
 * Action to remove duplicate values of array, syntax: ArrayRemoveDuplicate(array).
 *
 */
class ArrayRemoveDuplicateAction extends ArrayAction
{
    /**
     * @param command   command to init
     * @param defTokens tokens of the action
     */
    ArrayRemoveDuplicateAction(String command, Token[] defTokens)
    {
        super(command, defTokens);
    }

    @Override
    public void perform()
    {
        // Does nothing unless the source resolves to an array.
        final QArray qa = getArray();
        if (qa != null) {
            qa.removeDuplicates();
        }
    }

}
