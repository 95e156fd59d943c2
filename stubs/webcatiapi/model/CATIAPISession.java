// Stand-in for the model class CATIAPISession of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPISession implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String _id;
	public String terminalID;
	public String userLogin;
	public String userID;
	public Long gop;
}
