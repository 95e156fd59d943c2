/*
 * Serializable record of where an interview currently is: case id, survey, current screen name and
 * the server address from the interview's CATI header settings, all copied once in the
 * constructor.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

import quabedex.interview.InterviewDocument;

public class NavigationEvent implements Serializable {

	private static final long serialVersionUID = 1122325242905845163L;

	private String caseid;
	private String survey;
	private String qname;
	private String serverAddress;
	
	public NavigationEvent(InterviewDocument document) {
		caseid = document.getLfd();
		survey = document.getSurveyName(); 
		qname = document.getCurrentScreen();
		// Chains through the header and its fixed settings with no null checks, so a document
		// without either throws NullPointerException.
		serverAddress = document.getCatiHeader().getqFixedCatiSettings().getqServ();
	}
	
	public String getCaseid() {
		return caseid;
	}
	public void setCaseid(String caseid) {
		this.caseid = caseid;
	}
	public String getSurvey() {
		return survey;
	}
	public void setSurvey(String survey) {
		this.survey = survey;
	}
	public String getQname() {
		return qname;
	}
	public void setQname(String qname) {
		this.qname = qname;
	}
	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	
}
