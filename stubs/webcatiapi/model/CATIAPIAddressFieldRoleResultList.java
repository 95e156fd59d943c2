// Stand-in for the model class CATIAPIAddressFieldRoleResultList of the WebCATI REST client library (not served by a registry).
package webcatiapi.model;

public class CATIAPIAddressFieldRoleResultList extends CATIAPIGeneralResult {

	private static final long serialVersionUID = 1L;

	public CATIAPIAddressFieldRole[] roles;
}
