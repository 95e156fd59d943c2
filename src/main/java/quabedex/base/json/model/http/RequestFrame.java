package quabedex.base.json.model.http;

import java.io.Serializable;

/**
 * JSON body of an API request (webcati, mail dispatcher): the survey it is about and the login
 * (company, name, password). Requests with more content extend it.
 */
public class RequestFrame implements Serializable {

	private static final long serialVersionUID = 1L;

	private String survey;
	private String company;
	private String name;
	private String password;

	public RequestFrame() {
	}

	public String getSurvey() {
		return survey;
	}

	public void setSurvey(String survey) {
		this.survey = survey;
	}

	public String getCompany() {
		return company;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}
}
