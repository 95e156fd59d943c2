package quabedex.base.json.reporting;

/**
 * the text answer of an open question
 * @see JAnswer
 */
public class JOpenAnswer extends JAnswer
{
	private String text;

	public void setText(String text)
	{
		this.text = text;
	}
}
