// Stand-in for the model class CATIAPIPagedRequestStudyOrientedList of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIPagedRequestStudyOrientedList implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public String customerID;
	public String studyID;
	public Long limit;
	public Long start;
	public Long page;
	public String filter;
}
