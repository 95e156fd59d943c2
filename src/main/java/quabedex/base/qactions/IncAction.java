/*
 * Adds one to the numeric value of the variable that UnaryAction resolves, storing a new
 * ValueHolder rather than changing the old one, so 2.0 becomes 3.0.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class IncAction extends UnaryAction {
    IncAction(Token[] cndTokens, InterviewDocument vs) {
        super(cndTokens, vs, "inc()");
    }

    @Override
    public void perform() {
        ValueHolder vh = var.getValue();
        double val = vh.val;
        val++;
        vh = new ValueHolder(val);
        var.setValue(vh);
    }
}
