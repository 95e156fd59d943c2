// Stand-in for the model class CATIAPITimeEventParameter of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPITimeEventParameter implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String mainEvent;
	public String answer;
	public String workingTimeType;
	public Long sessionGop;
	public Long domainGop;
}
