/*
 * Sends a request to a server over HTTP GET and reports whether the server accepted it. The
 * parameters from getData are appended to serverUrl as a query string. Subclasses add parameters
 * by extending getData and override readIndividualContent to read their own answer lines. perform
 * calls that hook first and then expects one more line reading "valid".
 */
package quabedex.base.datatransfer.requests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import quabedex.base.StringList;
import quabedex.base.misc.StringTools;

public abstract class ClientRequest
{
	private StringList content;
	protected String serverUrl;
	protected String apiKey;
	@Deprecated
	protected String cComp, cName, cPass;

	public ClientRequest(String serverUrl)
	{
		this(serverUrl, null);
	}

	public ClientRequest(String serverUrl, String apiKey)
	{
		this.serverUrl=serverUrl;
		this.apiKey=apiKey;
	}

	@Deprecated
	public ClientRequest(String serverUrl, String cComp, String cName, String cPass)
	{
		this.serverUrl=serverUrl;
		this.cComp=cComp;
		this.cName=cName;
		this.cPass=cPass;
	}

	/**
	 * Builds the query string, adding each credential only when it is non-empty and URL-encoding
	 * it, so an apiKey "a b" yields "action=clientrequest&apiAccessKey=a+b".
	 */
	public String getData()
	{
		String ret="action=clientrequest";
		if(StringTools.notNullOrEmpty(apiKey))
			ret+="&apiAccessKey="+enc(apiKey);
		if(StringTools.notNullOrEmpty(cComp))
			ret+="&company="+enc(cComp);
		if(StringTools.notNullOrEmpty(cName))
			ret+="&clientname="+enc(cName);
		if(StringTools.notNullOrEmpty(cPass))
			ret+="&clientpass="+enc(cPass);
		return ret;
	}

	private static String enc(String s)
	{
		try
		{
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run.
			return URLEncoder.encode(s, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	public boolean perform() throws IOException
	{
		return perform(null);
	}
	public boolean perform(Proxy proxy) throws IOException
	{
		OkHttpClient client = new OkHttpClient.Builder()
				.proxy(proxy)
				.readTimeout(60, TimeUnit.SECONDS)
				.build();
		String surl = serverUrl;
		String data = getData();
		if(StringTools.notNullOrEmpty(data))surl+="?"+data;

		Request request = new Request.Builder()
				.url(surl)
				.build();

		// The hook reads before the status line does, so any lines a subclass expects must come
		// before the final "valid"; if no line is left, the result is false.
		try(Response response = client.newCall(request).execute())
		{
			if(!response.isSuccessful())throw new IOException("Unexpected code "+response);
			InputStream x=response.body().byteStream();
			BufferedReader br=new BufferedReader(new InputStreamReader(x));
			readIndividualContent(br);
			String serverAnswer=br.readLine();
			br.close();
			x.close();

			if(serverAnswer==null)return false;
			return serverAnswer.equals("valid");

		}
	}

	public StringList getContent()
	{
		return content;
	}

	public void readIndividualContent(BufferedReader br) throws IOException
	{
		//do nothing
	}

}
