// Stand-in for the model class CATIAPIIntegerResult of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIIntegerResult implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public Long value;
}
