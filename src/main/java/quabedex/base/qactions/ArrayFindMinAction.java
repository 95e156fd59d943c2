/*
 * Parses the same way as ArrayFindMaxAction, whose init it inherits, but perform writes the index
 * of the array's smallest value into the target, and does nothing while the array or target is
 * unresolved.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.qarrays.QArray;
import quabedex.tokenizer.tokens.Token;

class ArrayFindMinAction extends ArrayFindMaxAction {

    ArrayFindMinAction(String s, Token[] tokens, InterviewDocument vs) {
        super(s, tokens, vs);
    }

    @Override
    public void perform() {
        QArray a = getArray();
        if (a == null || target == null) return;
        target.setValue(new ValueHolder(a.getMinValIndex()));
    }
}
