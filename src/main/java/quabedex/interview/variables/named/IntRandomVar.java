/*
 * Variable holding a random integer drawn from Utils.randInt(min, max), redrawn on every clear and
 * overridable from stored data.
 */
package quabedex.interview.variables.named;

import quabedex.base.ParserTools;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.misc.Utils;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.IClearableVariable;

public class IntRandomVar extends NamedVariable implements IClearableVariable
{
	private int result;
	private final int min;
	private final int max;
	
	public IntRandomVar(String name, int min, int max, InterviewDocument doc)
	{
		super(name, doc);
		this.min=min;
		this.max=max;
		setAsciiFormat(new AsciiFormatDescriptor(1, 10, "0"));
		// Draws the initial value immediately, so the variable is never unset after construction.
		clear();
		type=VARTYPE.RANDOM;
	}
	
	@Override
	public void clear()
	{
		// Each clear discards the old value and draws a new one rather than setting it to missing.
		result=Utils.randInt(min, max);
	}
	
	@Override
	public ValueHolder getValueHolder()
	{
		return new ValueHolder(result);
	}
	
	@Override
	public String getValueString()
	{
		return floatToDataFormat.format(result);
	}
	@Override
	public void setStringValue(String value)
	{
		// Restores a stored value in place of the random draw.
		result=ParserTools.parseInt(value);
	}
}
