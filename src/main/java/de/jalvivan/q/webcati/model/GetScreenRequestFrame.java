package de.jalvivan.q.webcati.model;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Request frame of the getscreen action: the screen of a case to render for post editing.
 */
public class GetScreenRequestFrame extends RequestFrame {

	private static final long serialVersionUID = 2304939385425170318L;

	private String caseid;

	private String screen;

	public GetScreenRequestFrame() {
	}

	public GetScreenRequestFrame(String survey) {
		this.setSurvey(survey);
	}

	public String getCaseid() {
		return caseid;
	}

	public void setCaseid(String caseid) {
		this.caseid = caseid;
	}

	public String getScreen() {
		return screen;
	}

	public void setScreen(String screen) {
		this.screen = screen;
	}
}
