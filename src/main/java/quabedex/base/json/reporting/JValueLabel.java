package quabedex.base.json.reporting;

/**
 * a label of a question: its code, its text and whether it has an open input field
 * @see JQuestion
 */
public class JValueLabel
{
	private int value;
	private String label;
	private boolean open;

	public void setValue(int value)
	{
		this.value = value;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}
}
