// Stand-in for the model class CATIAPIGeneralResult of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

/**
 * Plain answer of the WebCATI API; the list answers extend it.
 */
public class CATIAPIGeneralResult implements ICATIAPIResultStatus, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public Boolean success = Boolean.TRUE;
	public CATIAPIError error;

	@Override
	public Boolean getSuccess() {
		return success;
	}

	@Override
	public CATIAPIError getError() {
		return error;
	}
}
