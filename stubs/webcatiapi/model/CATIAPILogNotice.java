// Stand-in for the model class CATIAPILogNotice of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPILogNotice implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public Long _rev;
	public Long domainGop;
	public String domObjectType;
	public String noticeType;
	public String userLogin;
	public String text;
}
