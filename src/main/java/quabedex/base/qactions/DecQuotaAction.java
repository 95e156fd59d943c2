/*
 * Undoes a quota increment. It reuses the parsing of IncQuotaAction under the name DecQuota. It
 * then decrements the quota named after the variable, both in the interview document and through
 * the resource access.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CVarArrayAccessNode;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class DecQuotaAction extends IncQuotaAction {
    DecQuotaAction(Token[] args, InterviewDocument vs) {
        super(args, vs);
        actionName = "DecQuota";
    }

    @Override
    public void perform() {
        if (var == null) {
            return;
        }
        // An array access counts against the whole array variable's quota; a variable without a
        // name is skipped.
        Variable tmpVar = (var instanceof CVarArrayAccessNode) ? ((CVarArrayAccessNode) var).getVariable() : var;
        if (!(tmpVar instanceof NamedVariable))
            return;
        String tmpVarName = ((NamedVariable) tmpVar).getName();
        vs.decQuota(tmpVarName);
        ra.quotaDec(survey, tmpVarName);
    }
}
