// Stand-in for the runtime exception of the WebCATI REST client library (not served by a registry).
package pumruntime;

/**
 * Thrown by the WebCATI client when a call can't be made.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiException(String message) {
		super(message);
	}
}
