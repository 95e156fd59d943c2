/*
 * Appends text built from a QTextList to a variable's current text. init accepts only the
 * three-token form of a name, a type-7 token and a text: the variable is looked up by that name,
 * and the third token's text becomes the QTextList content, initialised against the document.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

class AppendTextAction implements IQAction {
    private Variable var;
    private TextEntity val;
    private final Token[] defTokens;

    AppendTextAction(Token[] defToks) {
        defTokens = defToks;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void init(InterviewDocument vs) {


        if (defTokens.length == 3 && defTokens[1].getType() == 7) {
            var = vs.getVariable(defTokens[0].getText());
            val = new QTextList("", defTokens[2].getText(), vs);
            val.initVar(vs);
        }

        // Any other token shape leaves both fields null, so the error is reported here and perform
        // has nothing to do.
        if (var == null || val == null) {
            vs.getApplicationContext().syntaxErrorOnDebug("invalid appendText Command " + Token.getString(defTokens));
        }
    }

    @Override
    public void perform() {
        // Does nothing unless init has set both var and val. Each perform appends again, so repeated runs
        // accumulate text.
        if (var == null || val == null) {
            return;
        }
        String s = var.getText() + val.toString();
        var.setText(s);
    }


}
