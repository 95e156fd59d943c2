/*
 * Counting loop over its sub-actions. The constructor creates a counter variable with value 0
 * under the given name and registers it in the document. init parses the from and to expressions.
 * perform sets the counter to the from value and runs the action list while the counter, truncated
 * to int, does not exceed the to value.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.CValueNode;
import quabedex.base.variables.computation.ComputeParser;
import quabedex.base.variables.computation.ComputeVar;
import quabedex.tokenizer.tokens.Token;

class ForAction extends SubAction {

    private Variable from;
    private Variable to;

    private final ComputeVar counter;
    private final String fromVar;
    private final String toVar;

    ForAction(String counterS, String fromVar, String toVar, Token[] actions, InterviewDocument vs, IResourceAccess ressourceAccess) {
        super(actions, vs);
        final ValueHolder val0 = new ValueHolder(0.0);
        final CValueNode buildRoot = new CValueNode(val0, vs);
        counter = new ComputeVar(counterS, buildRoot, vs);
        vs.checkSyntax(counterS);
        vs.addVariable(counter);
        this.fromVar = fromVar;
        this.toVar = toVar;

    }

    @Override
    public void init(final InterviewDocument vs) {
        super.init(vs);
        from = ComputeParser.parse(fromVar, vs);
        to = ComputeParser.parse(toVar, vs);
    }

    @Override
    public void perform() {
        counter.setValue(from.getValue());
        // counter and upper bound are read again on each pass, the actions may change them
        int i = (int) counter.getValue().val;
        // For from 1 and to 3, the actions run with the counter at 1, 2 and 3, and the counter
        // ends at 4. For from 1.7, the first pass sees 1.7 and the next pass sees 2, because i was
        // truncated to 1. The bound is evaluated again each pass.
        while (i <= (int) to.getValue().val) {
            actionList.perform();
            // The counter is set from i, the value read before the pass, so a change the actions
            // make to the counter does not carry into the next pass.
            counter.setValue(new ValueHolder(i + 1));
            i = (int) counter.getValue().val;
        }

    }

}
