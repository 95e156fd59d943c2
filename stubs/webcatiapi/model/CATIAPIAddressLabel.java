// Stand-in for the model class CATIAPIAddressLabel of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIAddressLabel implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String lbl;
	public Long nv;
	public Long fieldRoleGop;
}
