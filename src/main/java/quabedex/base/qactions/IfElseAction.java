/*
 * Adds an else branch to the conditional action that runs when the condition is false. init sets
 * up the condition and the then-branch through IfAction, then parses the else tokens into their
 * own QActionList and initialises it. perform runs exactly one of the two lists.
 */
package quabedex.base.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

class IfElseAction extends IfAction {
    protected QActionList elseActionList;
    protected Token[] elseTokens;

    IfElseAction(Token[] cndTokens, Token[] tokens, Token[] elseTokens,
                 InterviewDocument vs, IResourceAccess ra) {
        super(cndTokens, tokens, vs, ra);
        this.elseTokens = elseTokens;
    }

    @Override
    public void init(InterviewDocument vs) {
        super.init(vs);
        elseActionList = new QActionList();
        int ttype;
        ApplicationContext ac = vs.getApplicationContext();
        for (Token t : elseTokens) {
            ttype = t.getType();
            // Only type 1 tokens, which hold an action's tokens as a TokenConductor, become else
            // actions. Any other token is reported only when debug is on and is otherwise skipped.
            if (ttype == 1) {
                Token[] tarr = ((TokenConductor) t).getTokenArray();
                elseActionList.parseTokens(tarr, vs);
            } else {
                if (ac.debug()) {
                    ac.syntaxError("invalid action command");
                }
            }
        }
        // The else list is initialised once, after every token has been parsed into it.
        elseActionList.init(vs);
    }

    @Override
    public void perform() {
        if (cnd.fltValue()) {
            actionList.perform();
        } else {
            elseActionList.perform();
        }
    }
}
