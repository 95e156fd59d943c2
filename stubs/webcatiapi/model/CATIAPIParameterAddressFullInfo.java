// Stand-in for the model class CATIAPIParameterAddressFullInfo of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIParameterAddressFullInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public Long addressGop;
	public Long customerGop;
	public Long studyGop;
	public String addressID;
}
