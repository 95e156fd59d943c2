/*
 * Implements ArraySyncSort(array1, array2, order). The constructor reads both array names and the
 * order from exactly five tokens, and init looks the arrays up. perform sorts index-aligned pairs
 * by the first array's value and writes them back into both arrays, so each second-array value
 * moves with its partner. Pairs whose first value is missing are written after all others, in
 * their sorted relative order.
 */
package quabedex.interview.qactions;

import java.util.Collections;
import java.util.LinkedList;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.QArray;
import quabedex.tokenizer.tokens.Token;

/**
 * ArraySyncSort action, Syntax: ArraySyncSort(array1, array2, sortorder). Sorts two arrays
 * simultaneously based on the values of array 1 and the sort order (ascending, descending).
 * Missing values of array 1 are placed at the end.
 */
class ArraySyncSortAction implements IQAction
{
    private String n1;

    private String n2;

    private boolean ascending;

    private QArray a1;

    private QArray a2;

    /**
     * @param tok token of this action
     * @param vs  InterviewDocument of this action
     */
    ArraySyncSortAction(final Token[] tok, final InterviewDocument vs)
    {
        ApplicationContext ac = vs.getApplicationContext();
        // Any token count other than five is ignored without a message, leaving both names null.
        if (tok.length == 5) {
            if (tok[1].equals(",") && tok[3].equals(",")) {
                n1 = tok[0].getText();
                n2 = tok[2].getText();
                final String sortOrder = tok[4].getText();
                if (sortOrder.equals("ascending")) {
                    ascending = true;
                } else if (sortOrder.equals("descending")) {
                    ascending = false;
                } else {
                    // On an unknown order word, ascending keeps its default false, so sorting runs
                    // descending.
                    ac.syntaxError("invalid sort order: " + sortOrder);
                }
            } else {
                ac.syntaxError("invalid ArraySyncSort command");
            }
        }
    }

    @Override
    public void init(final InterviewDocument vs)
    {
        ApplicationContext ac = vs.getApplicationContext();

        // The casts assume both names denote arrays. Any other variable type makes the cast throw
        // ClassCastException.
        a1 = (QArray) vs.getVariable(n1);
        a2 = (QArray) vs.getVariable(n2);
        if (ac.debug()) {
            // Unequal sizes are only reported in debug mode, and only when both arrays were found.
            if (a1 != null && a2 != null && a1.getSize() != a2.getSize()) {
                ac.syntaxError("arrays do not have equal sizes!");
            }
        }
    }

    @Override
    public void perform()
    {
        if (a1 == null || a2 == null) {
            return;
        }
        final LinkedList<ValueHolderPair> lst = new LinkedList<>();
        // Positions run from 1 to a1's size, pairing each a1 entry with a2's entry at the same
        // position.
        for (int i = 1; i <= a1.getSize(); i++) {
            lst.add(new ValueHolderPair(a1.getByIndex(i), a2.getByIndex(i), ascending));
        }
        // Collections.sort is stable, so pairs with equal first values keep their original order.
        Collections.sort(lst);

        int idx = 0;
        final LinkedList<ValueHolderPair> missing = new LinkedList<>();
        // non-missing values first, missing later
        for (final ValueHolderPair p : lst) {
            if (p.a.isMissing())
                missing.add(p);
            else {
                // ++idx writes consecutive 1-based positions. For example, ascending values 3,
                // missing, 1 write 1 and 3 to positions 1 and 2, and the missing pair to position
                // 3.
                a1.setValue(p.a, ++idx);
                a2.setValue(p.b, idx);
            }
        }

        // now write missings
        for (final ValueHolderPair p : missing) {
            a1.setValue(p.a, ++idx);
            a2.setValue(p.b, idx);
        }
    }

    static class ValueHolderPair implements Comparable<ValueHolderPair>
    {
        public ValueHolder a;
        public ValueHolder b;
        private final boolean ascending;

        ValueHolderPair(final ValueHolder a, final ValueHolder b, final boolean ascending)
        {
            super();
            // The pair holds its own ValueHolder instances built from the array entries, not the
            // entries themselves, because perform writes back into the same arrays.
            this.a = new ValueHolder(a);
            this.b = new ValueHolder(b);
            this.ascending = ascending;
        }

        @Override
        public int compareTo(final ValueHolderPair o)
        {
            // Descending order negates the ascending comparison of the first-array values.
            return ascending ? a.compareTo(o.a) : a.compareTo(o.a) * -1;
        }

        @Override
        public String toString()
        {
            return String.format("(%s|%s)", a, b);
        }
    }
}
