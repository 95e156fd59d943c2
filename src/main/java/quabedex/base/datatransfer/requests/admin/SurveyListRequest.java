/*
 * Requests the survey list; the answer is read as AdminRequest's count-prefixed lines and is
 * available from getContent.
 */
package quabedex.base.datatransfer.requests.admin;

public class SurveyListRequest extends AdminRequest
{
	public SurveyListRequest(String serverUrl, String apiKey)
	{
		super(serverUrl, apiKey);
	}

	@Deprecated
	public SurveyListRequest(String serverUrl, String cComp, String cName, String cPass)
	{
		super(serverUrl, cComp, cName, cPass);
	}

	@Override
	public String getData()
	{
		return super.getData()+"&action2=getsurveylist";
	}
}
