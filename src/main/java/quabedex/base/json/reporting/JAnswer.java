package quabedex.base.json.reporting;

/**
 * represents an answer to a question
 * @see JQuestion
 *
 */
public abstract class JAnswer
{
	/**
	 * Subclasses hold the value; this names the question it answers.
	 */
	private String questionName;

	public String getQuestionName()
	{
		return questionName;
	}

	public void setQuestionName(String questionName)
	{
		this.questionName = questionName;
	}
		
}
