/*
 * Moves a progress bar to step k whenever its condition holds. The condition is built from the
 * tokens at construction and initialised in init. perform evaluates it on every call, and getK
 * exposes the target step.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.PBarProperties;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.interfaces.IQAction;
import quabedex.tokenizer.tokens.Token;

/**
 * PBar action
 */
public class PBarAction implements IQAction {
    private final PBarProperties pbar;
    private final ConditionNode cnd;
    private final int k;

    public PBarAction(Token[] tokens, int k, PBarProperties pbar) {
        this.pbar = pbar;
        this.cnd = new ConditionNode(tokens);
        this.k = k;
    }

    @Override
    public void init(InterviewDocument vs) {
        cnd.init(vs);
    }

    @Override
    public void perform() {
        // When the condition is false, the progress bar is left unchanged.
        if (this.cnd.fltValue()) {
            this.pbar.changeCurrent(this.k);
        }
    }

    public int getK() {
        return k;
    }
}
