package quabedex.base.json.reporting;

/**
 * model of an answer for a label type question. It wraps an open text field.
 * @see JAnswer
 */
public class JLabelAnswer extends JAnswer
{
	/**
	 * Defaults to 0 and openText to null when never set; subclasses add grid and numeric details.
	 */
	private int labelValue;
	private String openText;
	
	public int getLabelValue()
	{
		return labelValue;
	}
	public void setLabelValue(int labelValue)
	{
		this.labelValue = labelValue;
	}
	public String getOpenText()
	{
		return openText;
	}
	public void setOpenText(String openText)
	{
		this.openText = openText;
	}
	
	
}
