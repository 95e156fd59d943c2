package quabedex.base.datatransfer.requests.admin;

public class ProjectStatsRequest extends AdminSurveyRequest
{
	@Deprecated
	public ProjectStatsRequest(String serverUrl, String cComp, String cName, String cPass, String survey)
	{
		super(serverUrl, cComp, cName, cPass, survey);
	}

	@Override
	public String getData()
	{
		// The reply is a counted list of lines: "total n", then the blocks "stats:", "complete:"
		// and "cancel:" with their counters.
		return super.getData()+"&action2=getprojectstats";
	}
}
