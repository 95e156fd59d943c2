package quabedex.base.json.reporting;

/**
 * model of an answer to numeric question
 * @see JLabelAnswer
 */
public class JNumLabelAnswer extends JLabelAnswer
{
	/**
	 * Held alongside the inherited labelValue; defaults to 0.0 when never set.
	 */
	private double numValue;

	public double getNumValue()
	{
		return numValue;
	}

	public void setNumValue(double numValue)
	{
		this.numValue = numValue;
	}	
}
