package quabedex.base.json.model;

import java.io.Serializable;

/**
 * Answer of action savevariable (change one variable of a case): success, the variable, its new value and a message.
 */
public class SaveVariablePage implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String msg;
	private String variable;
	private String value;

	public SaveVariablePage() {
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
