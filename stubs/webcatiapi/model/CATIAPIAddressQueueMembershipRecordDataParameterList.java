// Stand-in for the model class CATIAPIAddressQueueMembershipRecordDataParameterList of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIAddressQueueMembershipRecordDataParameterList implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public CATIAPIAddressQueueMembershipRecordData[] recordDatas;
	public Long sessionGop;
}
