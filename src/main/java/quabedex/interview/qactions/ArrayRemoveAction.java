package quabedex.interview.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.interview.InterviewDocument;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/**
 * ArrayRemove action, Syntax: ArrayRemove(array1, var1, var2,..) removes first
 * occurrence of first value in array1, second value in var2 etc. from array1
 *
 */
class ArrayRemoveAction extends ArrayAction
{
    // value/index to remove from array
    private List<Variable> vars;

    /**
     * @param command   input command name
     * @param defTokens tokens of the action
     */
    ArrayRemoveAction(String command, Token[] defTokens)
    {
        super(command, defTokens);
    }

    @Override
    public void init(final InterviewDocument vs)
    {
        // Created before any early return, so perform() iterates an empty list rather than null
        // when parameters are missing.
        vars = new LinkedList<>();
        final List<Token[]> lst = Token.split(defTokens, Tok.COMMA, 2);
        // A call with no values after the array is ignored without any message.
        if (lst.size() < 2)
            return;

        src = ComputeParser.parse(lst.get(0), vs);

        checkTargetArray(vs);

        // Each comma-separated expression after the array is a separate value to remove.
        final List<Token[]> params = Token.split(lst.get(1), Tok.COMMA);

        for (final Token[] curParam : params) {
            final Variable v = ComputeParser.parse(curParam, vs);
            if (v != null) {
                vars.add(v);
            } else {
                vs.getApplicationContext().syntaxErrorOnDebug(command + ": bad param '" + Token.getString(curParam) + "'");
            }
        }
    }

    @Override
    public void perform()
    {
        final QArray qArray = getArray();
        if (qArray != null) {
            // Values are read at perform time and removed one after another, so each removal sees
            // the array as changed by the previous ones.
            for (final Variable tmp : vars)
                qArray.remove(tmp.getValueHolder());
        }
    }

}
