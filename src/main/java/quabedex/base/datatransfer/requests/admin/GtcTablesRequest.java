package quabedex.base.datatransfer.requests.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Proxy;

import quabedex.base.StringList;

/**
 * Asks the server for the gtc tables of a survey as HTML (action showgtctable with tabletype html,
 * which needs the reporting right). The server answers with the HTML page of the tables, not with
 * a counted list and a status line, so the content holds the lines of that page.
 */
public class GtcTablesRequest extends AdminSurveyRequest
{
	@Deprecated
	public GtcTablesRequest(String serverUrl, String cComp, String cName, String cPass, String survey)
	{
		super(serverUrl, cComp, cName, cPass, survey);
	}

	@Override
	public String getData()
	{
		// The same login and survey parameters as a client request, sent to the showgtctable action.
		return super.getData().replaceFirst("^action=clientrequest", "action=showgtctable") + "&tabletype=html";
	}

	@Override
	public void readIndividualContent(BufferedReader br) throws IOException
	{
		content=new StringList();
		String line;
		while((line=br.readLine())!=null)
			content.add(line);
	}

	/**
	 * True when the server answered with a body (there is no status line to check).
	 */
	@Override
	public boolean perform(Proxy proxy) throws IOException
	{
		super.perform(proxy);
		return content!=null && !content.isEmpty();
	}
}
