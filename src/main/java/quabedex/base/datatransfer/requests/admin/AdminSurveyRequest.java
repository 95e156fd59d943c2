/*
 * Adds the survey name as a "survey" parameter to admin requests, so subclasses append their
 * action2 after it and read answers as AdminRequest does.
 */
package quabedex.base.datatransfer.requests.admin;

public class AdminSurveyRequest extends AdminRequest
{
	private final String survey;

	public AdminSurveyRequest(String serverUrl, String apiKey, String survey)
	{
		super(serverUrl, apiKey);
		this.survey=survey;
	}

	@Deprecated
	public AdminSurveyRequest(String serverUrl, String cComp, String cName, String cPass, String survey)
	{
		super(serverUrl, cComp, cName, cPass);
		this.survey=survey;
	}

	public String getSurvey()
	{
		return survey;
	}

	@Override
	public String getData()
	{
		return super.getData()+"&survey="+survey;
	}
}
