// Stand-in for the result interface of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

/**
 * What every answer of the WebCATI API carries: whether the call succeeded and, if not, why.
 */
public interface ICATIAPIResultStatus {

	Boolean getSuccess();

	CATIAPIError getError();
}
