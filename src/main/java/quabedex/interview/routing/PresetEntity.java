package quabedex.interview.routing;

import quabedex.interview.variables.Variable;

/**
 * Wrapper class to directly set a value when parsing the text file for fixed entities
 */
class PresetEntity {
	private final Variable var;
	private final String val;
	
	PresetEntity(Variable var, String val) {
		this.var = var;
		this.val = val;
	}
	
	/**
	 * The fixed entity is written directly into the variable.
	 */
	public void execute() {
		// The stored text is written on every call; nothing is parsed or checked here.
		this.var.setText(this.val);
	}//execute
	
}
