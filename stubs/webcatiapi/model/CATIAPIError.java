// Stand-in for the model class CATIAPIError of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIError implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String errorText;
	public Long code;
}
