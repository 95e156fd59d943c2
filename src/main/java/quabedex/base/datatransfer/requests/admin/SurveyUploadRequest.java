/*
 * Asks whether a survey upload may start and turns the first answer line into an SU_RETURN_CODE,
 * with NACK when no line arrives. This class keeps its own content field, apart from
 * AdminRequest's.
 */
package quabedex.base.datatransfer.requests.admin;

import java.io.BufferedReader;
import java.io.IOException;

import quabedex.base.StringList;
import quabedex.base.enums.SU_RETURN_CODE;

public class SurveyUploadRequest extends AdminSurveyRequest
{
	private StringList content;

	public SurveyUploadRequest(String serverUrl, String cComp, String cName, String cPass, String survey)
	{
		super(serverUrl, cComp, cName, cPass, survey);
	}

	@Override
	public void readIndividualContent(BufferedReader br) throws IOException
	{
		content=new StringList();
		String line=br.readLine();
		if(line==null)
			content.add(SU_RETURN_CODE.NACK.toString());
		else
			content.add(line);
	}

	@Override
	public String getData()
	{
		return super.getData()+"&action2=requestsurveyupload";
	}

	@Override
	public StringList getContent()
	{
		return content;
	}

	/**
	 * Call only after perform, which sets content; a line that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	public SU_RETURN_CODE getIndividualContent()
	{
		String ans=content.size()>0?content.line(0):null;
		return ans==null?SU_RETURN_CODE.NACK:SU_RETURN_CODE.valueOf(ans);
	}
}
