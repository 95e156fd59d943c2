package quabedex.base.json.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One feedback (error report) sent from an interview screen, with the name of its screenshot; kept in
 * surveys/&lt;survey&gt;/feedback/feedback.json and edited on the feedback page (done, comment).
 */
public class Feedback implements Serializable {

	private static final long serialVersionUID = 1L;

	private String survey;
	private String lfd;
	private String screen;
	private String resolution;
	private String msg;
	private String userAgent;
	private String screenshot;
	private Date date;
	/** date in ms, the key of the feedback when it is edited */
	private long millis;
	private boolean done;
	private String comment;

	public String getSurvey() {
		return survey;
	}

	public void setSurvey(String survey) {
		this.survey = survey;
	}

	public void setLfd(String lfd) {
		this.lfd = lfd;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setScreenshot(String screenshot) {
		this.screenshot = screenshot;
	}

	public void setDate(Date date) {
		this.date = date;
		this.millis = date == null ? 0 : date.getTime();
	}

	public long getMillis() {
		return millis;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
