// Stand-in for the model class CATIAPIAddressQueueMembershipRecordData of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIAddressQueueMembershipRecordData implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String columnName;
	public String recordValue;
	public String aqmID;
}
