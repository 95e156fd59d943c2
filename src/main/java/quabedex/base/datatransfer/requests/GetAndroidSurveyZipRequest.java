/*
 * Downloads a survey archive for Android into a local file. Unlike the base class, it POSTs
 * getData as the request body, encoded with the platform's default charset. It counts more than
 * one byte in the first read as success instead of checking for "valid".
 */
package quabedex.base.datatransfer.requests;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import quabedex.base.misc.StringTools;

public class GetAndroidSurveyZipRequest extends SurveyRequest
{
	private String interviewer;
	private final String fileName;

	public GetAndroidSurveyZipRequest(String serverUrl, String apiKey, String surveyName, String fileName)
	{
		super(serverUrl, apiKey, surveyName);
		this.fileName=fileName;
	}

	@Deprecated
	public GetAndroidSurveyZipRequest(String serverUrl, String cComp, String cName, String cPass, String surveyName, String fileName)
	{
		super(serverUrl, cComp, cName, cPass, surveyName);
		this.fileName=fileName;
	}

	public void setInterviewer(String interviewer)
	{
		this.interviewer=interviewer;
	}

	@Override
	public boolean perform(Proxy proxy) throws IOException
	{
		String data=getData();
		URL url = new URL(serverUrl);
		HttpURLConnection uc = (HttpURLConnection)(proxy != null ? url.openConnection(proxy) : url.openConnection());

		// These are 10 s to connect and 30 s to read, in place of the 60 s read timeout of the
		// base perform.
		uc.setConnectTimeout(10000);
		uc.setReadTimeout(30000);
		uc.setDoOutput(true);
		uc.setRequestMethod("POST");
		uc.setUseCaches(false);
		try(OutputStream os=uc.getOutputStream())
		{
			byte[] bData=data.getBytes();
			os.write(bData, 0, bData.length);
		}
		boolean ret;
		try(InputStream is = uc.getInputStream())
		{
			ret=readIndividualContent(is);
		}

		return ret;
	}

	/**
	 * Returns false without touching the file when the first read yields at most one byte or end
	 * of stream (-1). Otherwise it replaces any existing file and copies the whole stream in
	 * 2048-byte chunks.
	 */
	public boolean readIndividualContent(InputStream is) throws IOException
	{
		byte buf[]=new byte[2048];
		int i=is.read(buf);
		if(i<=1)return false;

		File f=new File(fileName);
		if(f.exists())f.delete();
		try(OutputStream fos=Files.newOutputStream(Paths.get(fileName)))
		{
			while(i>0)
			{
				fos.write(buf, 0, i);
				i=is.read(buf);
			}
		}
		// output as single file
		return true;
	}

	@Override
	public String getData()
	{
		// With apiKey "k", survey "S" and interviewer "I" this gives
		// "action=clientrequest&apiAccessKey=k&survey=S&action2=getandroidsurveyzip&interviewer=I".
		String ret=super.getData()+"&action2=getandroidsurveyzip";
		if(StringTools.notNullOrEmpty(interviewer))
			ret+="&interviewer="+interviewer;
		return ret;
	}
}
