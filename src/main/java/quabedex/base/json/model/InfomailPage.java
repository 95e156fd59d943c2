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

	public boolean isSend() {
		return send;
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

	public String getLfd() {
		return lfd;
	}

	public void setLfd(String lfd) {
		this.lfd = lfd;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
