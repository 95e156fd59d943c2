/*
 * Lowers the numeric value of the operand by one on each perform; UnaryAction sets up the operand
 * and receives "dec()" as its label.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class DecAction extends UnaryAction {

    DecAction(Token[] left, InterviewDocument interviewDocument) {
        super(left, interviewDocument, "dec()");
    }

    @Override
    public void perform() {
        final ValueHolder val = new ValueHolder(var.getValue().val - 1.0);
        var.setValue(val);
    }

}
