/*
 * A versioned string value from ParameterSetEntity that also carries a fixed name.
 */
package quabedex.html.qview.helper;

public class NamedStringProperty extends ParameterSetEntity<String> {
	
	private final String name;

	public NamedStringProperty(String name, String value, int version) {
		super(value, version);
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
