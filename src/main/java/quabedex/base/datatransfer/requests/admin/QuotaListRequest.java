package quabedex.base.datatransfer.requests.admin;

public class QuotaListRequest extends AdminSurveyRequest
{
	@Deprecated
	public QuotaListRequest(String serverUrl, String cComp, String cName, String cPass, String survey)
	{
		super(serverUrl, cComp, cName, cPass, survey);
	}

	@Override
	public String getData()
	{
		// The reply is a counted list of lines, two per quota: "name current target", then its
		// description.
		return super.getData()+"&action2=getquotalist";
	}
}
