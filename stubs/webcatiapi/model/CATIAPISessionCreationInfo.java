// Stand-in for the model class CATIAPISessionCreationInfo of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPISessionCreationInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String customerName;
	public String login;
	public String password;
	public String application;
}
