/*
 * Clears the operand parsed by ArrayAction. When the operand is an array access node, the whole
 * underlying variable is cleared instead of the single element. When parsing left no operand,
 * perform does nothing.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CVarArrayAccessNode;
import quabedex.tokenizer.tokens.Token;

class ClearAction extends ArrayAction {

    ClearAction(String condition, Token[] right, InterviewDocument interviewDocument) {
        super(condition, right, interviewDocument);
    }

    /**
     * Overridden empty, so no target array check runs for a clear.
     */
    @Override
    public void checkTargetArray() {
    }

    @Override
    public void perform() {
        if (src == null) {
            return;
        }
        if (src.isArray()) {
            if (src instanceof CVarArrayAccessNode) {
                final Variable var = ((CVarArrayAccessNode) src).getVariable();
                var.clear();
                return;
            }
        }
        src.clear();

    }

}
