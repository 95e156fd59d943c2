// Stand-in for the model class CATIAPIParameterDialerSoundOn of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIParameterDialerSoundOn implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String aqmID;
	public String customerID;
	public String sessionID;
	public String studyID;
	public String filename;
}
