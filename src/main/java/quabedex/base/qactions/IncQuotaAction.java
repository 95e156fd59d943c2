/*
 * Increments a quota counter named after a variable, both in the interview and through resource
 * access for the current survey. init parses the tokens and keeps the result only if it is a named
 * variable or an array access. perform unwraps an array access and uses the underlying variable's
 * name. The survey name and resource access are fixed when the action is constructed.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CVarArrayAccessNode;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class IncQuotaAction implements IQAction {
    protected Variable var;
    protected InterviewDocument vs;
    protected String actionName;
    protected Token[] defTokens;
    protected ApplicationContext ac;
    protected IResourceAccess ra;
    protected String survey;

    IncQuotaAction(Token[] tokens, InterviewDocument vs) {
        this.vs = vs;
        this.actionName = "IncQuota";
        this.defTokens = tokens;
        this.ac = vs.getApplicationContext();
        this.ra = vs.getRessourceAccess();
        this.survey = vs.getSurveyName();
    }

    @Override
    public void init(InterviewDocument vs) {
        this.var = ComputeParser.parse(this.defTokens, vs);
        if (this.var == null
                || !(this.var instanceof NamedVariable || this.var instanceof CVarArrayAccessNode)) {
            // Any other parse result is cleared, so perform returns at once and the only trace is
            // the debug syntax error.
            this.var = null;
            this.ac.syntaxErrorOnDebug(this.actionName + ": Unknown variable ("
                    + Token.getString(this.defTokens) + ")");
        }
    }

    @Override
    public void perform() {
        Variable nv = this.var;
        if (nv == null) {
            return;
        }
        // The array access is unwrapped on every perform. Its result is then checked again,
        // because getVariable may yield something that is not a NamedVariable.
        if (nv instanceof CVarArrayAccessNode) {
            nv = ((CVarArrayAccessNode) nv).getVariable();
        }
        if (!(nv instanceof NamedVariable)) {
            return;
        }
        String vName = ((NamedVariable) nv).getName();
        // The same name is used for the local quota and for the resource-access counter, so both
        // rise together.
        vs.incQuota(vName);
        ra.quotaInc(survey, vName);
    }
}
