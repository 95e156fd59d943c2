package quabedex.interview.qactions;

import quabedex.interview.qarrays.QArray;
import quabedex.tokenizer.tokens.Token;

/**
 * Shuffle all values of an array, syntax: ArrayShuffle(arr)
 *
 */
class ArrayShuffleAction extends ArrayAction
{
    /**
     * @param command   input command name
     * @param defTokens tokens of the action
     */
    ArrayShuffleAction(String command, Token[] defTokens)
    {
        super(command, defTokens);
    }

    @Override
    public void perform()
    {
        // Does nothing unless the source resolves to an array.
        final QArray qArray = getArray();
        if (qArray != null)
            qArray.shuffle();
    }

}
