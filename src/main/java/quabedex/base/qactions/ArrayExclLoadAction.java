package quabedex.base.qactions;

import quabedex.base.InterviewDocument;
import quabedex.base.qarrays.QArray;
import quabedex.tokenizer.tokens.Token;

// this class only differs in way the array content is stored...

class ArrayExclLoadAction extends ArrayLoadAction {
    /**
     * Reuses the parent's parsing; only the flag passed to loadVariables differs, true here versus
     * false.
     */
    ArrayExclLoadAction(String name, Token[] tokens, InterviewDocument vs) {
        super(name, tokens, vs);
    }

    @Override
    public void perform() {
        QArray array = getArray();
        if (array != null) {
            array.loadVariables(vars, true);
        }
    }
}
