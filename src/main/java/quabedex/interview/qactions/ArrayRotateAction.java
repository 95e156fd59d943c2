/*
 * Implements ArrayRotate(array, offset). init parses the part before the comma as the source array
 * and the rest as an offset expression. perform evaluates the offset anew on each run and rotates
 * the array left by it.
 */
package quabedex.interview.qactions;

import java.util.List;

import quabedex.base.Resources;
import quabedex.interview.InterviewDocument;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/**
 * Rotates array values, syntax: ArrayRotate(array1, offset)
 *
 */
class ArrayRotateAction extends ArrayAction
{
    // offset for rotating
    private Variable offset;

    /**
     * @param command   input command name
     * @param defTokens tokens of the action
     */
    ArrayRotateAction(String command, Token[] defTokens)
    {
        super(command, defTokens);
    }

    @Override
    public void init(final InterviewDocument vs)
    {
        final List<Token[]> lst = Token.split(defTokens, Tok.COMMA, 2);
        // Without a comma the offset stays null and perform never rotates.
        if (lst.size() < 2) {
            vs.getApplicationContext().syntaxErrorOnDebug(command + ": " + Resources.getResourceString("ERR_SC_MISS_PARAM"));
            return;
        }
        src = ComputeParser.parse(lst.get(0), vs);

        checkTargetArray(vs);

        final Token[] offsetTokens = lst.get(1);
        offset = ComputeParser.parse(offsetTokens, vs);
        // A bad offset is only reported. offset stays null, so perform skips the rotation.
        if (offset == null) {
            vs.getApplicationContext().syntaxErrorOnDebug(command + ": invalid offset '" + Token.getString(offsetTokens) + "'");
        }
    }

    @Override
    public void perform()
    {
        final QArray qArray = getArray();
        // Adding 0.0001 before the int cast keeps a computed value such as 2.99999 from truncating
        // to 2; it becomes 3.00009, giving 3.
        if (qArray != null && offset != null)
            qArray.rotateLeft((int) (offset.getValueHolder().getValue() + 0.0001));
    }

}
