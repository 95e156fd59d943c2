package quabedex.base.json.model;

import java.io.Serializable;

/**
 * Answer of action recovercase (recover a deleted case): success, the case number and a message.
 */
public class RecoverCasePage implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String msg;
	private String lfd;

	public RecoverCasePage() {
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

	public void setLfd(String lfd) {
		this.lfd = lfd;
	}
}
