/*
 * Implements getCountValue(var, key). init takes the form "variable, key" and keeps the variable
 * as target only if it is assignable and supports value-holder assignment. In debug mode it asks
 * the resource access whether the key yields a counter for the current survey. perform queries the
 * counter for key and survey on each run and stores it in the target.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.IValueHolderAssignable;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/**
 * Action which gets a counter value from a key and a file.
 *
 */
class CountValueAction implements IQAction
{

    // Action tokens, null = not defined
    private Token[] defTokens;

    // resource access
    private IResourceAccess ressourceAccess;

    // key to search for in the file
    private String key;

    // var (target)
    private IValueHolderAssignable var;

    // name of the survey
    private String survey;

    /**
     * @param defTokens tokens of this action
     */
    CountValueAction(final Token[] defTokens)
    {
        this.defTokens = defTokens;
    }

    @Override
    public void init(final quabedex.interview.InterviewDocument interview)
    {
        if (defTokens == null)
            return;

        ressourceAccess = interview.getRessourceAccess();
        final ApplicationContext ac = interview.getApplicationContext();
        // Any shape other than name, comma, key leaves var null and ends in the generic syntax
        // error below.
        if (defTokens.length == 3 && defTokens[1].isComma()) {
            final Variable v = interview.getVariable(defTokens[0].getText());
            if (v != null) {
                // The key is taken only when the variable name resolves.
                key = defTokens[2].getText();
            }
            survey = interview.getSurveyName();
            // Read-only variables get their own message. Unknown names are reported only by the
            // generic error below.
            if (v != null && v.isAssignable() && v instanceof IValueHolderAssignable)
                var = (IValueHolderAssignable) v;
            else if (v != null) {
                ac.syntaxErrorOnDebug("Invalid count variable: Variable is read only");
            }
        }
        if (var == null)
            ac.syntaxErrorOnDebug("invalid getCountValue statement: syntax error");
        if (ac.debug()) {
            // The debug check runs even when var is null. Codes map as follows: 1 valid, 0 file
            // access problem, -1 key not found, -2 invalid counter value; any other code gives a
            // general error.
            switch (ressourceAccess.checkCountValue(key, survey)) {
                case 0:
                    ac.syntaxErrorOnDebug("invalid getCountValue statement: problems accessing file resource");
                    break;
                case 1:
                    break;
                case -1:
                    ac.syntaxErrorOnDebug("invalid getCountValue statement: key not found");
                    break;
                case -2:
                    ac.syntaxErrorOnDebug("invalid getCountValue statement: invalid counter value");
                    break;
                default:
                    ac.syntaxErrorOnDebug("invalid getCountValue statement");
                    break;
            }
        }
        // Clearing defTokens makes any later init call return early.
        defTokens = null;
    }

    @Override
    public void perform()
    {
        if (var == null)
            return;
        // Without a valid target nothing is fetched.
        var.setValueHolder(new ValueHolder(ressourceAccess.getCountValue(key, survey)));
    }
}
