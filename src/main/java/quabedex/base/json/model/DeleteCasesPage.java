package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Answer of deleting several cases (by case number, or by respondent ID through the webcati API):
 * which were deleted, which failed (e.g. case in use) and which are unknown.
 */
public class DeleteCasesPage implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String msg;
	private final List<String> deleted = new LinkedList<>();
	private final List<String> failed = new LinkedList<>();
	private final List<String> unknown = new LinkedList<>();

	public DeleteCasesPage() {
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void addDeleted(String id) {
		deleted.add(id);
	}

	public void addFailed(String id) {
		failed.add(id);
	}

	public void addUnknown(String id) {
		unknown.add(id);
	}

	public List<String> getFailed() {
		return failed;
	}

	public List<String> getUnknown() {
		return unknown;
	}
}
