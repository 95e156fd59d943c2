package quabedex.interview.qactions;

import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CVarArrayAccessNode;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * Decreases the value of a quota. Syntax is: DecQuota(questionname). Questionname is the name of the
 * question which is used for the quota.
 *
 */
class DecQuotaAction extends IncQuotaAction
{
    /**
     * @param defTokens tokens of the action
     */
    DecQuotaAction(Token[] defTokens)
    {
        super(defTokens);
        actionName = "DecQuota";
    }

    @Override
    public void perform()
    {
        if (var == null)
            return;

        final Variable v;
        // For an array element access, the quota is keyed by the name of the underlying array
        // variable.
        if (var instanceof CVarArrayAccessNode) {
            v = ((CVarArrayAccessNode) var).getVariable();
        } else {
            v = var;
        }

        // Only named variables carry a name to key the quota, so anything else is ignored.
        if (!(v instanceof NamedVariable))
            return;

        final String varName = ((NamedVariable) v).getName();
        // Both calls use the same variable name.
        vs.decQuota(varName);
        ra.quotaDec(survey, varName);
    }

}
