/*
 * A condition leaf that always holds: value tests, range tests and filter evaluation all return
 * true, and its description is the literal text true.
 */
package quabedex.interview.conditions;

import quabedex.interview.helpers.ValueHolder;

class CN_TRUE extends CNValueNode
{
    @Override
    public boolean hasValue(final ValueHolder value)
    {
        return true;
    }

    @Override
    public boolean hasValueBetween(final ValueHolder valueFrom, final ValueHolder valueTo)
    {
        return true;
    }


    @Override
    public String describe()
    {
        return "true";
    }


    @Override
    public boolean fltValue()
    {
        return true;
    }
}
