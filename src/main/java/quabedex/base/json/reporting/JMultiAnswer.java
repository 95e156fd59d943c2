/*
 * Groups several answers under one question name. Because values holds plain JAnswer objects, its
 * entries may be any answer subtype, including another JMultiAnswer.
 */
package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * model of multiple answers
 * @see JAnswer
 *
 */
public class JMultiAnswer extends JAnswer
{
	/**
	 * the answers
	 */
	private List<JAnswer> values;
	
	public JMultiAnswer()
	{
		values = new LinkedList<>();
	}
	
	public List<JAnswer> getValues()
	{
		return values;
	}

	public void setValues(List<JAnswer> values)
	{
		this.values = values;
	}
	
	
}
