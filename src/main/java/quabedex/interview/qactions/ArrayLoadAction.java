/*
 * Implements an array load of the form "target_array = var1 var2 ...". init splits at the
 * assignment sign and parses the left side as the source array. It turns each right-side token
 * into a variable: a plain variable by name, or an array element when the name has no plain
 * variable and is followed by a square-bracket token. perform hands the collected list to the
 * array's loadVariables, with false as the second argument.
 */
package quabedex.interview.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.interview.InterviewDocument;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.qarrays.VarArray;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CVarArrayAccessNode;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/**
 * Array Load action.
 *
 */
class ArrayLoadAction extends ArrayAction
{

    // variables to load
    protected List<Variable> vars;

    /**
     * @param command   command to init
     * @param defTokens "target_array = source_var_list"
     */
    ArrayLoadAction(String command, Token[] defTokens)
    {
        super(command, defTokens);
    }

    @Override
    public void init(final InterviewDocument vs)
    {
        final ApplicationContext ac = vs.getApplicationContext();
        final List<Token[]> lst = Token.split(defTokens, Tok.ASSIGN, 2);
        if (lst.size() < 2) {
            ac.syntaxErrorOnDebug(command + ": " + Resources.getResourceString("ERR_SC_MISS_ASSIGN"));
            return;
        }
        src = ComputeParser.parse(lst.get(0), vs);

        checkTargetArray(vs);

        vars = new LinkedList<>();

        final Token[] sourceTokens = lst.get(1);
        for (int i = 0; i < sourceTokens.length; i++) {
            Variable v = null;
            final Token tok = sourceTokens[i];
            final String varName = tok.getText();
            // A plain variable of that name takes priority. A following bracket token is read as
            // an array offset only when no such variable exists.
            v = vs.getVariableWithoutCheck(varName);
            // For example, "a b[2]" with no plain variable b gives the variable a and an access
            // node on array b with offset tokens "2".
            if (v == null && sourceTokens.length > i + 1 && sourceTokens[i + 1].isSquareBrackets()) {
                // no plain variable, array access with offset follows
                final VarArray qa = vs.getVarArray(varName);
                if (qa != null) {
                    final Token[] offsetExpr = sourceTokens[i + 1].toArray();
                    v = new CVarArrayAccessNode(qa, offsetExpr, vs);
                }
                // The bracket token is skipped even when no array of that name exists, so it is
                // never read as a variable name on the next pass.
                i++;
            }

            // Names that resolve to nothing are left out of the list and only reported through
            // syntaxErrorOnDebug.
            if (v != null)
                vars.add(v);
            else
                ac.syntaxErrorOnDebug(command + ": unknown variable '" + varName + "'");

        }
        if (vars.size() > 0) {
            final Variable v = vars.get(0);
            // Warns when the right side is a single named variable that is not an array.
            if (v instanceof NamedVariable && vars.size() == 1 && !v.isArray()) {
                final String varName = ((NamedVariable) v).getName();
                ac.warningOnDebug(String.format("%s: Using only 1 non-array variable on the right side [%s]", command, varName));
            }
        }
    }

    @Override
    public void perform()
    {
        final QArray qa = getArray();
        if (qa != null) {
            qa.loadVariables(vars, false);
        }
    }

}
