package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * a screen with the questions it shows
 * @see JFinalBlock
 */
public class JScreen
{
	private String name;

	/**
	 * Starts empty; the screen content adds its question definitions.
	 */
	private List<JQuestion> questions = new LinkedList<>();

	public void setName(String name)
	{
		this.name = name;
	}

	public List<JQuestion> getQuestions()
	{
		return questions;
	}
}
