// Stand-in for the model class CATIAPIAddressLabelListResult of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIAddressLabelListResult extends CATIAPIGeneralResult {

	private static final long serialVersionUID = 1L;

	public CATIAPIAddressLabel[] addressLabels;
}
