/*
 * Bundles a survey name and a data file name with two lists, one of answers of any JAnswer subtype
 * and one of JVar entries. Both lists are empty on construction.
 */
package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * defines a data file
 */
public class JDataObject
{
	/**
	 * survey name
	 */
	private String surveyName;
	/**
	 * name of the datafile
	 */
	private String datafile;
	
	private List<JAnswer> data;
	private List<JVar> vars;
	
	public JDataObject()
	{
		data = new LinkedList<>();
		vars = new LinkedList<>();
	}
	
	public String getSurveyName()
	{
		return surveyName;
	}

	public void setSurveyName(String surveyName)
	{
		this.surveyName = surveyName;
	}

	public String getDatafile()
	{
		return datafile;
	}

	public void setDatafile(String datafile)
	{
		this.datafile = datafile;
	}

	public List<JAnswer> getData()
	{
		return data;
	}

	/**
	 * Like setVars, this stores the given reference without copying it. Both getters return the
	 * live lists, so callers may fill them in place.
	 */
	public void setData(List<JAnswer> data)
	{
		this.data = data;
	}

	public List<JVar> getVars()
	{
		return vars;
	}

	public void setVars(List<JVar> vars)
	{
		this.vars = vars;
	}

	
}
