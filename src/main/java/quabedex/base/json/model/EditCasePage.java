/*
 * Model of the page for editing the variables of one case, tagged with the editcase UI page.
 * Survey and lfd are fixed at construction; variable names and contents are then gathered through
 * addVariable, and the flags and message report editability and the outcome.
 */
package quabedex.base.json.model;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;

/**
 * Just the Java representation of a JSON page.
 *
 */

public class EditCasePage extends Base {
	private static final long serialVersionUID = -3912323304995331435L;
	private boolean editable;
	private boolean success;
	private String msg; // for verbose errors
	private Map<String, String> variables;
	private String mainHeader = Resources.getResourceString("TXT_EDIT_CASE");
	private String txtVariable = Resources.getResourceString("TXT_VARIABLE");
	private String txtContent = Resources.getResourceString("TXT_CONTENT");
	private String survey;
	private String lfd;
	
	public EditCasePage(String survey, String lfd) {
		super(UI_PAGE.editcase);
		this.survey = survey;
		this.lfd = lfd;
		// Starts true, so a page counts as successful until setSuccess(false) is called.
		this.success = true;
		variables = new HashMap<String, String>();
	}

	/**
	 * Stored in a HashMap, so a repeated variable name overwrites its earlier content and
	 * insertion order is not kept.
	 */
	public void addVariable(String varname, String varcontent) {
		variables.put(varname, varcontent);
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

}
