/*
 * Sorts two arrays together so that the values sharing an index stay paired. The constructor reads
 * the five-token form: name, comma, name, comma, sort order. init looks both names up as QArrays.
 * perform pairs the values index by index, sorts the pairs and writes them back, moving pairs
 * whose first value is missing to the end.
 */
package quabedex.base.qactions;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.interfaces.IQAction;
import quabedex.base.qarrays.QArray;
import quabedex.tokenizer.tokens.Token;

class ArraySyncSortAction implements IQAction {
    private String n1, n2;
    private QArray a1, a2;
    private boolean ascending;

    /**
     * creates a new action sorting the arrays n1 & n2 simultaneously. The first one dictates the
     * order of values
     *
     * @param tokens the tokens to parse the command from
     * @param vs     interviewdocument for reference
     */
    ArraySyncSortAction(Token[] tokens, InterviewDocument vs) {
        ApplicationContext ctx = vs.getApplicationContext();
        // Any other token count returns without an error and leaves n1 and n2 null.
        if (tokens.length != 5) return;
        if (!tokens[1].equals(",") || !tokens[3].equals(",")) {
            ctx.syntaxError("invalid ArraySyncSort command");
            return;
        }
        n1 = tokens[0].getText();
        n2 = tokens[2].getText();
        String so = tokens[4].getText();
        if (so.equals("ascending")) {
            ascending = true;
        } else if (so.equals("descending")) {
            ascending = false;
        } else ctx.syntaxError("invalid sort order: " + so);
    }

    @Override
    public void init(InterviewDocument vs) {
        ApplicationContext ctx = vs.getApplicationContext();
        a1 = (QArray) vs.getVariable(n1);
        a2 = (QArray) vs.getVariable(n2);
        // Sizes are compared only in debug mode and only when both arrays were found.
        if (ctx.debug() && a1 != null && a2 != null && a1.getSize() != a2.getSize()) {
            ctx.syntaxError("arrays do not have equal sizes!");
        }
    }

    @Override
    public void perform() {
        List<TwoValueHolder> l = new LinkedList<>();
        // Array positions run from 1 to getSize, not from 0.
        for (int i = 1; i <= a1.getSize(); i++) {
            l.add(new TwoValueHolder(a1.getByIndex(i), a2.getByIndex(i), ascending));
        }
        Collections.sort(l);
        int count = 0;
        LinkedList<TwoValueHolder> m = new LinkedList<>();
        for (TwoValueHolder v : l) {
            if (v.a.isMissing()) m.add(v);
            else {
                a1.setValue(v.a, ++count);
                a2.setValue(v.b, count);
            }
        }
        // Non-missing pairs fill positions from 1 upward in sorted order, and pairs with a missing
        // first value come after them; for example, with size 4 and one missing value, three
        // sorted pairs go to positions 1 to 3 and the missing pair goes to 4.
        for (TwoValueHolder v : m) {
            a1.setValue(v.a, ++count);
            a2.setValue(v.b, count);
        }
    }
}
