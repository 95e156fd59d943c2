/*
 * Request frame asking for the screen list of one survey, with an optional case id and
 * visited/tagged filters kept as nullable Booleans, so a filter that was never set stays null.
 */
package de.jalvivan.q.webcati.model;

import quabedex.base.json.model.http.RequestFrame;

public class GetScreenlistRequestFrame extends RequestFrame{

	private static final long serialVersionUID = 6787454999655441434L;

	private String caseid;
	
	private Boolean visited;
	
	private Boolean tagged;

	public GetScreenlistRequestFrame(String survey) {
		this.setSurvey(survey);
	}
	
	public String getCaseid() {
		return caseid;
	}

	public void setCaseid(String caseid) {
		this.caseid = caseid;
	}

	public Boolean getVisited() {
		return visited;
	}

	public void setVisited(Boolean visited) {
		this.visited = visited;
	}

	public Boolean getTagged() {
		return tagged;
	}

	public void setTagged(Boolean tagged) {
		this.tagged = tagged;
	}
}
