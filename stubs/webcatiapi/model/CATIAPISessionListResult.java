// Stand-in for the model class CATIAPISessionListResult of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPISessionListResult extends CATIAPIGeneralResult {

	private static final long serialVersionUID = 1L;

	public CATIAPISession[] sessions;
}
