/*
 * Calls QArray.removeDuplicates on the array parsed by the inherited init; perform does nothing if
 * no array was resolved.
 */
package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.qarrays.QArray;
import quabedex.tokenizer.tokens.Token;

class ArrayRemoveDuplicateAction extends ArrayAction {

    ArrayRemoveDuplicateAction(String s, Token[] tokens, InterviewDocument vs) {
        super(s, tokens, vs);
    }

    @Override
    public void perform() {
        QArray a = getArray();
        if (a != null) a.removeDuplicates();

    }
}
