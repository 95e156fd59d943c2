package quabedex.base;

/**
 * 
 * Holds the current value of a numeric question input together with its text
 * representation. The "valid" flag is set from outside.
 *
 */
public class NumQInputEntity 
{
	public String name;
	private String text;
	public boolean valid;
	public ValueHolder value;
	
	
	public NumQInputEntity(String questionName)
	{
		this.name = questionName;
		this.text = "";
		this.valid = true;
		this.value = new ValueHolder();
	}
	
	
	public String getName()
	{
		return name;
	}

	
	public void setValue(ValueHolder value)
	{
		// The new value is passed to set on the held instance, so the field always refers to the
		// same ValueHolder object.
		this.value.set(value);
	}
	

	/**
	 * Checks if the new parameter differs from the current value of this instance.<br>
	 * If both differ, the new value is applied to the current one, and the supplied
	 * Format is used to create and assign the according text representation. 
	 * @param value A new value that is applied to the current one if there is a difference or nothing happens when the currently stored one is equal.
	 * @param fmt The OpenNumFormat that is used to format the text according to the new value.
	 */
	public void checkValue(ValueHolder value, OpenNumFormat fmt)
	{
		// Text is reformatted only when the value changes; otherwise text set through setText is
		// kept.
		if(!this.value.equals(value))
		{
			setValue(value);
			text = fmt.getValueString(this.value);
		}
	}
	
	
	public String getText(OpenNumFormat fmt)
	{
		// This always reformats from the value and overwrites the cached text.
		return this.text = fmt.getValueString(value);
	}
	
	
	public void setText(String text)
	{
		this.text = text;
	}
	

}
