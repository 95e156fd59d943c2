package quabedex.base.json.model;

import java.io.Serializable;

/**
 * Answer to a feedback sent from an interview screen.
 */
public class FeedbackResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String msg;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
