/*
 * Builds a JSON string from the case data and stores it in a text variable. init parses the single
 * target token once. perform gathers JSON data entities from each exportable document variable and
 * from every variable of every question, serializes them with StringTools.toJson, and sets the
 * result as the target's text.
 */
package quabedex.interview.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.Resources;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.interview.questions.Question;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * Action for creating a string in JSON format containing the data of a case
 *
 */
class Case2JSONAction implements IQAction
{
    private Variable var;
    private Token[] defTokens;

    private final InterviewDocument vs;

    /**
     * @param defTokens definition tokens
     * @param vs        InterviewDocument
     */
    Case2JSONAction(Token[] defTokens, InterviewDocument vs)
    {
        this.vs = vs;
        this.defTokens = defTokens;
    }

    public void init(InterviewDocument interview)
    {
        if (defTokens == null)
            return;

        final ApplicationContext ac = interview.getApplicationContext();

        // Exactly one token is accepted as the target.
        if (defTokens.length != 1) {
            ac.syntaxErrorOnDebug("case2json: " + Resources.getResourceString("ERR_SC_MISS_PARAM"));
            return;
        }

        var = ComputeParser.parse(defTokens, interview);
        if (var == null) {
            ac.syntaxErrorOnDebug("invalid case2json Command " + Token.getString(defTokens));
        }
        // Clearing defTokens makes any later init call return at the null check, keeping the
        // parsed target.
        defTokens = null;
    }

    /**
     * Performs the action.
     */
    public void perform()
    {
        // Nothing is built unless the main frame reports a license. The target then keeps its
        // previous text.
        if (!vs.getMainframe().isLicensed())
            return;

        final List l = new LinkedList<>();
        // add all exportable variables
        for (NamedVariable v : vs.getVarsAsList()) {
            if (v.isExportable())
                l.addAll(v.getJsonDataEntities());
        }
        // add all variables from questions
        for (Question q : vs.getQuestions()) {
            List<NamedVariable> qList = new LinkedList<>();
            // getVarList fills the passed list. Question variables are added without the
            // exportable check used above.
            q.getVarList(qList);
            for (NamedVariable nvar : qList) {
                l.addAll(nvar.getJsonDataEntities());
            }
        }
        String json = StringTools.toJson(l);
        // The JSON is still built when init parsed no target; it is then discarded.
        if (var != null)
            var.setText(json);
    }
}
