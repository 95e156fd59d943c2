// Stand-in for the model class CATIAPIAddressQueueMembership of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIAddressQueueMembership implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String _id;
	public String cid;
	public String sid;
	public String qid;
	public Long gop;
	public Long caseNumber;
}
