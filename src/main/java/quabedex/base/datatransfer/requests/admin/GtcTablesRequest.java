package quabedex.base.datatransfer.requests.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Proxy;

import de.jalvivan.q.gesstabs.GtcTablesPage;
import quabedex.base.StringList;
import quabedex.base.misc.StringTools;

/**
 * Asks the server for the gtc tables of a survey as HTML (action showgtctable with tabletype html,
 * which needs the reporting right). As the admin page's Tables view, it first asks gtctables, which
 * brings the export data up to date, so the tables count the cases as they are now; the errors of
 * that refresh (e.g. no column map) are the page instead. The server answers with the HTML page of
 * the tables, not with a counted list and a status line, so the content holds the lines of that page.
 */
public class GtcTablesRequest extends AdminSurveyRequest
{
	private boolean refresh;

	@Deprecated
	public GtcTablesRequest(String serverUrl, String cComp, String cName, String cPass, String survey)
	{
		super(serverUrl, cComp, cName, cPass, survey);
	}

	@Override
	public String getData()
	{
		// The same login and survey parameters as a client request, sent to the gtctables or the showgtctable action.
		if(refresh)
			return super.getData().replaceFirst("^action=clientrequest", "action=gtctables");
		return super.getData().replaceFirst("^action=clientrequest", "action=showgtctable") + "&tabletype=html";
	}

	@Override
	public void readIndividualContent(BufferedReader br) throws IOException
	{
		content=new StringList();
		String line;
		while((line=br.readLine())!=null)
			content.add(line);
		// The gtctables answer is a JSON page: only its errors are kept, a paragraph each. An answer that is
		// no JSON page (e.g. the login page) stays as it is.
		if(refresh && content.toString().startsWith("{"))
		{
			GtcTablesPage page=StringTools.fromJson(content.toString(), GtcTablesPage.class);
			content=new StringList();
			if(page.getErr()!=null)
				for(String err : page.getErr())
					content.add("<p>"+err+"</p>");
		}
	}

	/**
	 * True when the server answered with a body (there is no status line to check).
	 */
	@Override
	public boolean perform(Proxy proxy) throws IOException
	{
		refresh=true;
		super.perform(proxy);
		refresh=false;
		if(content.isEmpty())
			super.perform(proxy);
		return content!=null && !content.isEmpty();
	}
}
