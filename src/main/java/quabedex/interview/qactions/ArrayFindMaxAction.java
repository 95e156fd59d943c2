/*
 * Implements ArrayFindMax(arrayVar, TargetVar). init splits the tokens at a comma, parses the left
 * part as the source array and the right part as the target variable. perform writes the index
 * from getMaxValIndex into the target. ArrayFindMinAction reuses this init and the protected
 * target field.
 */
package quabedex.interview.qactions;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/**
 * ArrayFindMaxAction, Syntax: ArrayFindMax(arrayVar, TargetVar)
 *
 */
class ArrayFindMaxAction extends ArrayAction
{
    // target Variable
    protected Variable target;

    /**
     * @param command   input command name
     * @param defTokens tokens of the action
     */
    ArrayFindMaxAction(final String command, final Token[] defTokens)
    {
        super(command, defTokens);
    }

    @Override
    public void perform()
    {
        final QArray qArray = getArray();
        if (qArray != null && target != null) {
            // The index is stored as a new numeric ValueHolder. If init left the source or target
            // unset, nothing is written.
            target.setValueHolder(new ValueHolder(qArray.getMaxValIndex()));
        }
    }

    @Override
    public void init(final InterviewDocument vs)
    {
        ApplicationContext ac = vs.getApplicationContext();
        final List<Token[]> lst = Token.split(defTokens, Tok.COMMA, 2);
        // Without a comma there is only one part. target then stays null, so every later perform
        // returns without writing.
        if (lst.size() < 2) {
            ac.syntaxErrorOnDebug(command + ": " + Resources.getResourceString("ERR_SC_MISS_PARAM"));
            return;
        }
        src = ComputeParser.parse(lst.get(0), vs);

        checkTargetArray(vs);

        final Token[] targetTokens = lst.get(1);

        target = ComputeParser.parse(targetTokens, vs);
        // The assignability check runs only in debug mode. Otherwise a non-assignable target is
        // kept and perform still calls setValueHolder on it.
        if (vs.getApplicationContext().debug()) {
            if (!Variable.isAssignableVar(target)) {
                vs.getApplicationContext().syntaxError(command + ": invalid target '" + Token.getString(targetTokens)
                        + "' is not assignable");
            }
        }
    }
}
