/*
 * Holds a constant or assignable value as a ValueHolder built from a string or from another
 * holder. Every read returns that same holder instance.
 */
package quabedex.interview.variables.computation;

import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.IValueHolderAssignable;

public class CValueNode extends Function implements IValueHolderAssignable
{

	private final ValueHolder valueHolder;

	public CValueNode(String v)
	{
		super(null);
		valueHolder = new ValueHolder(v);
	}

	@Override
	public void clear()
	{
		setValueHolder(ValueHolder.createWithMissing());
	}

	public CValueNode(ValueHolder v)
	{
		super(null);
		valueHolder = new ValueHolder(v);
	}

	@Override
	public ValueHolder getValueHolder()
	{
		return valueHolder;
	}

	@Override
	public void setValueHolder(ValueHolder val)
	{
		// The field is final, so an assignment updates the existing holder through set, and
		// holders already returned by getValueHolder share that instance.
		valueHolder.set(val);
	}

	@Override
	public void setStringValue(String val)
	{
		valueHolder.loadDataString(val);
	}

	@Override
	public String getValueString()
	{
		return valueHolder.dataString();
	}

	@Override
	public String getDeclaration()
	{
		// The declaration is the data string of the held value itself.
		return getValueString();
	}

	@Override
	public boolean isAssignable()
	{
		return true;
	}
}
