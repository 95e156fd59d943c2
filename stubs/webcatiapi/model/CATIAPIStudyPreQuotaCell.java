// Stand-in for the model class CATIAPIStudyPreQuotaCell of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIStudyPreQuotaCell implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String studyID;
	public String prequotaName;
	public String value;
	public Long currentWithSuccess;
	public Long totalWanted;
}
