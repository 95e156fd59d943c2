// Stand-in for the model class CATIAPIStudyPreQuotaCellListResult of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIStudyPreQuotaCellListResult extends CATIAPIGeneralResult {

	private static final long serialVersionUID = 1L;

	public CATIAPIStudyPreQuotaCell[] prequotaCells;
}
