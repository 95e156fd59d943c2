// Stand-in for the model class CATIAPIPRAddressLabelListStore of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIPRAddressLabelListStore implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public Long fieldRoleGop;
	public Long limit;
	public Long page;
	public Long start;
}
