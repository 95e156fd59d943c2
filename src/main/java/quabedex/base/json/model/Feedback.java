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

	public String getLfd() {
		return lfd;
	}

	public void setLfd(String lfd) {
		this.lfd = lfd;
	}

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getScreenshot() {
		return screenshot;
	}

	public void setScreenshot(String screenshot) {
		this.screenshot = screenshot;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
		this.millis = date == null ? 0 : date.getTime();
	}

	public long getMillis() {
		return millis;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
