package quabedex.base.json.model;

import java.io.Serializable;

/**
 * Page showing (send=false) or sending again (send=true) the info mail of a case: recipient,
 * subject and content from the case's variables, success and message.
 */
public class InfomailPage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean send;
	private boolean success = true;
	private String msg;
	private String lfd;
	private String receiver;
	private String subject;
	private String content;

	public InfomailPage(boolean send) {
		this.send = send;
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

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
