package de.jalvivan.q.webcati.model;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Request frame of the connectprojects action: the CATI study a survey is bound to.
 */
public class ConnectProjectsRequestFrame extends RequestFrame {

	private static final long serialVersionUID = -1787516026016795032L;

	private Long customerGop;

	private String customerId;

	private Boolean isPapi;

	private String qServ;

	private Long studyGop;

	private String studyId;

	private String url;

	/**
	 * Replace a CATI binding the survey already has.
	 */
	private boolean overwrite;

	public Long getCustomerGop() {
		return customerGop;
	}

	public String getCustomerId() {
		return customerId;
	}

	public Boolean isPapi() {
		return isPapi;
	}

	public String getqServ() {
		return qServ;
	}

	public Long getStudyGop() {
		return studyGop;
	}

	public String getStudyId() {
		return studyId;
	}

	public String getUrl() {
		return url;
	}

	public boolean getOverwrite() {
		return overwrite;
	}
}
