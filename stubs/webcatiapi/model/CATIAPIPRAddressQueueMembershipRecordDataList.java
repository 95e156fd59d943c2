// Stand-in for the model class CATIAPIPRAddressQueueMembershipRecordDataList of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIPRAddressQueueMembershipRecordDataList implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String customerID;
	public String studyID;
	public String queueID;
	public String aqmID;
	public Long limit;
	public Long start;
}
