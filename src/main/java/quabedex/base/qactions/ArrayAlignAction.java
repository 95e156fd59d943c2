/*
 * Aligns an array by calling QArray.align with the order fixed at construction. The inherited init
 * parses the array, and perform does nothing if none was resolved.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.qarrays.QArray;
import quabedex.tokenizer.tokens.Token;

class ArrayAlignAction extends ArrayAction {
    private final int order;

    ArrayAlignAction(String s, Token[] tokens, InterviewDocument vs, int order) {
        super(s, tokens, vs);
        this.order = order;
    }

    @Override
    public void perform() {
        QArray a = getArray();
        if (a != null) a.align(order);
    }
}
