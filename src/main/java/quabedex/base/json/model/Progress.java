package quabedex.base.json.model;

import java.io.Serializable;
import java.util.UUID;

/**
 * State of a long running admin task (delete cases, export, import, sync ...). It is registered under
 * its id at the server and polled by the page with action=progress&uuid=..., which gets it as JSON.
 */
public class Progress implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String message;
	private Integer percent;
	private boolean finished;

	public Progress(String message) {
		this.id = UUID.randomUUID().toString();
		this.message = message;
	}

	/** What the poll gets when no task is registered under the id (any more): the task is done. */
	public static Progress getFinished() {
		Progress progress = new Progress("");
		progress.percent = 100;
		progress.finished = true;
		return progress;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPercent(Integer percent) {
		this.percent = percent;
	}
}
