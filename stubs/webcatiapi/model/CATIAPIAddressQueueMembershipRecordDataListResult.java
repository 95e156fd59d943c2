// Stand-in for the model class CATIAPIAddressQueueMembershipRecordDataListResult of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIAddressQueueMembershipRecordDataListResult extends CATIAPIGeneralResult {

	private static final long serialVersionUID = 1L;

	public CATIAPIAddressQueueMembershipRecordData[] recordDatas;
}
