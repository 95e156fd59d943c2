/*
 * Runs a nested action list only when a condition holds. init first lets SubAction prepare
 * actionList, then builds and initialises the ConditionNode from the stored condition tokens.
 * perform evaluates the condition again on every call.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.tokenizer.tokens.Token;

class IfAction extends SubAction {
    protected ConditionNode cnd;
    protected Token[] cndTokens;

    IfAction(Token[] cndTokens, Token[] tokens, InterviewDocument vs,
            IResourceAccess ra) {
        super(tokens, vs);
        this.cndTokens = cndTokens;
    }

    @Override
    public void init(InterviewDocument vs) {
        super.init(vs);
        // The condition is created in init rather than in the constructor, so cnd is null until
        // init has run.
        cnd = new ConditionNode(cndTokens);
        cnd.init(vs);
    }

    @Override
    public void perform() {
        if (cnd.fltValue()) {
            actionList.perform();
        }
    }
}
