/*
 * Describes one interview of a survey: identifying strings and a routing tree whose root is a
 * JBlock, with further blocks or end nodes as its children. All fields stay null until their
 * setters run, and nothing here checks that the routing tree is set.
 */
package quabedex.base.json.reporting;

/**
 * an interview with its routing branches in a tree structure
 */
public class JInterview
{
	private String surveyName;
	private String respId;
	private String lfd;
	private String date;

	private JBlock routing;
	
	public String getSurveyName()
	{
		return surveyName;
	}

	public void setSurveyName(String surveyName)
	{
		this.surveyName = surveyName;
	}

	public String getRespId()
	{
		return respId;
	}

	public void setRespId(String respId)
	{
		this.respId = respId;
	}

	public String getLfd()
	{
		return lfd;
	}

	public void setLfd(String lfd)
	{
		this.lfd = lfd;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public JBlock getRouting()
	{
		return routing;
	}

	public void setRouting(JBlock routing)
	{
		this.routing = routing;
	}
	
	
}
