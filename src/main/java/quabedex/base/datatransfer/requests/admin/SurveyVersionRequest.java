/*
 * Fetches the version number of a survey from the first answer line.
 */
package quabedex.base.datatransfer.requests.admin;

import java.io.BufferedReader;
import java.io.IOException;

public class SurveyVersionRequest extends AdminSurveyRequest
{
	private Long version;

	public SurveyVersionRequest(String serverUrl, String apiKey, String survey)
	{
		super(serverUrl, apiKey, survey);
	}

	@Override
	public void readIndividualContent(BufferedReader br) throws IOException
	{
		// A missing or non-numeric line gives -1, since parseLong throws NumberFormatException for
		// null too; before perform, getVersion returns null.
		String line=br.readLine();
		try
		{
			version=Long.parseLong(line);
		}
		catch(NumberFormatException nfe)
		{
			version=-1L;
		}
	}

	@Override
	public String getData()
	{
		return super.getData()+"&action2=getsurveyversion";
	}

	public Long getVersion()
	{
		return version;
	}
}
