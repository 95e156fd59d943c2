/*
 * Maps each file transfer kind to its value for the "requesttype" URL parameter and back.
 */
package quabedex.base.datatransfer.requests;

public enum FileTransferType
{
	CAPI_DATAFILE("androiddatarequest"),
	COLMAP("colmap"),
	DATAFILE("surveytextrequest"),
	MEDIAFILE("surveymediarequest"),
	SURVEYZIP("surveyzip"),
	UNKNOWN("");

	private final static String urlParam="requesttype";
	private final String pValue;

	FileTransferType(String pValue)
	{
		this.pValue=pValue;
	}

	public String getParamValue()
	{
		return pValue;
	}

	/**
	 * Searches the values in order; any value with no match, including null, gives UNKNOWN, whose
	 * own value is the empty string.
	 */
	public static FileTransferType getByValue(String pValue)
	{
		for(FileTransferType f:FileTransferType.values())
		{
			if(f.getParamValue().equals(pValue))
				return f;
		}
		return UNKNOWN;
	}

	public static String getParamName()
	{
		return urlParam;
	}
}
