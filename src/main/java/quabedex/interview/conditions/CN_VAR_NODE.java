/*
 * A condition leaf wrapping one variable: value tests, range tests and the description are
 * delegated to that variable, while filter evaluation always yields false, so a bare variable
 * never lets a filter pass.
 */
package quabedex.interview.conditions;

import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.Variable;

class CN_VAR_NODE extends CNValueNode
{
    private final Variable var;

    CN_VAR_NODE(final Variable var)
    {
        this.var = var;
    }

    @Override
    public boolean hasValue(final ValueHolder value)
    {
        return var.valueEqualTo(value);
    }

    @Override
    public boolean hasValueBetween(final ValueHolder valueFrom, final ValueHolder valueTo)
    {
        return var.hasValueBetween(valueFrom, valueTo);
    }


    @Override
    public String describe()
    {
        return var.describe();
    }


    @Override
    public boolean fltValue()
    {
        return false;
    }
}
