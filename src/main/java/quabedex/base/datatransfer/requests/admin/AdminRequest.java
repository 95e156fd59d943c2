/*
 * Reads a count-prefixed list of lines from the server answer into content, which a caller can
 * also replace through setContent.
 */
package quabedex.base.datatransfer.requests.admin;

import java.io.BufferedReader;
import java.io.IOException;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.datatransfer.requests.ClientRequest;

public class AdminRequest extends ClientRequest
{
	protected StringList content;

	public AdminRequest(String serverUrl, String apiKey)
	{
		super(serverUrl, apiKey);
	}

	@Deprecated
	public AdminRequest(String serverUrl, String cComp, String cName, String cPass)
	{
		super(serverUrl, cComp, cName, cPass);
	}

	/**
	 * The first line gives the count and that many lines follow; "2", "a", "b", "valid" gives
	 * content [a, b] and perform returns true. Past end of stream readLine gives null, which is
	 * added as is.
	 */
	@Override
	public void readIndividualContent(BufferedReader br) throws IOException
	{
		content=new StringList();
		String line=br.readLine();
		int lines= ParserTools.parseInt(line);
		for(int i=0;i<lines;i++)
		{
			line=br.readLine();
			content.add(line);
		}
	}

	@Override
	public StringList getContent()
	{
		return content;
	}

	public void setContent(StringList content)
	{
		this.content=content;
	}
}
