/*
 * Adds the survey name to the base parameters; the constructors are package-private, so only
 * classes in this package create it.
 */
package quabedex.base.datatransfer.requests;

public class SurveyRequest extends ClientRequest
{
	protected String surveyName;

	SurveyRequest(String serverUrl, String apiKey, String surveyName)
	{
		super(serverUrl, apiKey);
		this.surveyName=surveyName;
	}

	@Deprecated
	SurveyRequest(String serverUrl, String cComp, String cName, String cPass, String surveyName)
	{
		super(serverUrl, cComp, cName, cPass);
		this.surveyName=surveyName;
	}

	@Override
	public String getData()
	{
		// A null surveyName is appended as the text "null".
		return super.getData()+"&survey="+surveyName;
	}

}
