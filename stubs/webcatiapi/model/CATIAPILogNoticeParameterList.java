// Stand-in for the model class CATIAPILogNoticeParameterList of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPILogNoticeParameterList implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public CATIAPILogNotice[] logNotices;
}
