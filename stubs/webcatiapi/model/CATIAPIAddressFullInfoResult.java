// Stand-in for the model class CATIAPIAddressFullInfoResult of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIAddressFullInfoResult extends CATIAPIGeneralResult {

	private static final long serialVersionUID = 1L;

	public CATIAPIAddressQueueMembership aqm;
	public CATIAPISession currentSession;
}
