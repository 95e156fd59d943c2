package quabedex.interview.qactions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.computation.CVarArrayAccessNode;
import quabedex.tokenizer.tokens.Token;

/**
 * ClearAction class.
 *
 */
class ClearAction extends ArrayAction
{
    /**
     * @param command   String which was the trigger for this action.
     * @param defTokens tokens to be initialized
     */
    ClearAction(final String command, final Token[] defTokens)
    {
        super(command, defTokens);
    }

    /**
     * Left empty because clear accepts any variable, not only arrays.
     */
    @Override
    public void checkTargetArray(final InterviewDocument vs)
    {
        // no check for array here
    }

    @Override
    public void perform()
    {
        if (src == null)
            return;

        // An access node that is itself an array is resolved to its array variable, and that whole
        // variable is cleared.
        if (src.isArray() && src instanceof CVarArrayAccessNode) {
            ((CVarArrayAccessNode) src).getVariable().clear();
        } else {
            src.clear();
        }
    }

}
