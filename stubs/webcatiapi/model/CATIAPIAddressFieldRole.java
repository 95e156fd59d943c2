// Stand-in for the model class CATIAPIAddressFieldRole of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIAddressFieldRole implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String attributeName;
	public String role;
	public String dataType;
	public Long gop;
	public String studyID;
}
