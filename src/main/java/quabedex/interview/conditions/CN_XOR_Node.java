/*
 * Exclusive-or of two sub-conditions that CN_DUAL_NODE builds from the tokens around sepIndex:
 * each evaluation asks both sides and returns true only when exactly one of them holds.
 */
package quabedex.interview.conditions;

import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CN_XOR_Node extends CN_DUAL_NODE
{
    CN_XOR_Node(final Boolean restrictNode, final Token[] tokens, final int sepIndex)
    {
        super(restrictNode, tokens, sepIndex);
    }

    @Override
    public boolean fltValue()
    {
        return left.fltValue() ^ right.fltValue();
    }

    @Override
    public String describe()
    {
        return super.describe("xor");
    }

    @Override
    public boolean hasValue(final ValueHolder value)
    {
        // Both sides are always evaluated, with no short-circuit; left true and right true give
        // false.
        final boolean f1 = left.hasValue(value);
        final boolean f2 = right.hasValue(value);

        return f1 ^ f2;
    }

    @Override
    public boolean hasValueBetween(final ValueHolder valueFrom, final ValueHolder valueTo)
    {
        final boolean f1 = left.hasValueBetween(valueFrom, valueTo);
        final boolean f2 = right.hasValueBetween(valueFrom, valueTo);

        return f1 ^ f2;
    }
}
