/*
 * Serializable snapshot of an interview's state, copied from an HTML main frame at construction:
 * respondent id, survey, current question, dates as strings and a numeric case number. The frame
 * itself is kept only in a transient field, so it is gone after deserialization while the copied
 * values remain.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

import quabedex.base.MainFrame;
import quabedex.html.qview.HTMLMainFrame;

public class Interview implements Serializable {

	private static final long serialVersionUID = 6696220786717587355L;

	
	private String id;
	private long casenumber;
	private String survey;
	private String currentQuestion;
	private String startDate;
	private String lastActionDate;
	
	private transient MainFrame parent;
	
	public Interview(HTMLMainFrame parentMainFrame) {

		parent = parentMainFrame;
		
		id = parentMainFrame.getRespID();
		survey = parentMainFrame.getSurveyName();
		currentQuestion =parentMainFrame.getCurrentQuestion();
		// Calling toString on the dates throws NullPointerException if the frame has no start or
		// last-action date.
		startDate =parentMainFrame.getStartDate().toString();
		lastActionDate =parentMainFrame.getLastActionDate().toString();

		// A case number that does not parse as a long, e.g. "A12", is stored as -1.
		try {
			casenumber = Long.parseLong(parentMainFrame.getLfd());
		} catch (NumberFormatException e) {
			casenumber = -1;
		}

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	public long getCasenumber() {
		return casenumber;
	}

	public void setCasenumber(long casenumber) {
		this.casenumber = casenumber;
	}
	public String getSurvey() {
		return survey;
	}

	public void setSurvey(String survey) {
		this.survey = survey;
	}

	public String getCurrentQuestion() {
		return currentQuestion;
	}

	public void setCurrentQuestion(String currentQuestion) {
		this.currentQuestion = currentQuestion;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getLastActionDate() {
		return lastActionDate;
	}

	public void setLastActionDate(String lastActionDate) {
		this.lastActionDate = lastActionDate;
	}


	
}
