/*
 * Expects three tokens: a variable name, a type 7 token and a key. init resolves the variable and
 * the survey name. In debug mode it also asks the resource access to check the key and turns the
 * returned code into a message. perform reads the stored count for the key and survey and sets it
 * as the variable's value.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/**
 * Sets a variable to the count value stored for a key of the survey.
 */
class CountValueAction implements IQAction {

    private Variable var;
    private final Token[] defTokens;
    private final IResourceAccess ressourceAccess;
    private String survey;
    private String key;

    CountValueAction(Token[] defTokens, final InterviewDocument vs) {
        this.defTokens = defTokens;
        this.ressourceAccess = vs.getRessourceAccess();
    }

    @Override
    public void init(final InterviewDocument vs) {
        // The survey name is taken whenever the token shape matches, even if the variable is
        // unknown; in that case key stays null.
        if (defTokens.length == 3 && defTokens[1].getType() == 7) {
            var = vs.getVariable(defTokens[0].getText());
            if (var != null) {
                key = defTokens[2].getText();
            }
            survey = vs.getSurveyName();
        }
        final ApplicationContext app = vs.getApplicationContext();
        if (var == null) {
            app.syntaxErrorOnDebug("invalid getCountValue statement: syntax error");
        }
        // Code 1 means the check passed; -2, -1 and 0 each get their own message and any other
        // code gets a generic one. The check also runs when var is null, passing the key as it
        // stands.
        if (app.debug()) {
            final int res = ressourceAccess.checkCountValue(key, survey);
            if (res == -2) {
                app.syntaxErrorOnDebug("invalid getCountValue statement: invalid counter value");
            } else if (res == -1) {
                app.syntaxErrorOnDebug("invalid getCountValue statement: key not found");
            } else if (res == 0) {
                app.syntaxErrorOnDebug("invalid getCountValue statement: problems accessing file resource");
            } else if (res != 1) {
                app.syntaxErrorOnDebug("invalid getCountValue statement");
            }
        }
    }

    @Override
    public void perform() {
        // A failed init leaves var null, so the action then does nothing.
        if (var == null) {
            return;
        }
        final ValueHolder val = new ValueHolder(ressourceAccess.getCountValue(key, survey));
        var.setValue(val);
    }

}
