/*
 * Carries whether a survey runs in PAPI or CATI mode plus the URL, customer and study identifiers,
 * server name and GOP numbers used in CATI mode. Each field has a plain getter and setter; no
 * method ties the fields together or checks them.
 */
package quabedex.base.json.model;

import java.io.Serializable;

/**
 * The survey type (PAPI or CATI) and further settings for usage in CATI mode (such as Gop number).
 *
 */

public class CatiSettings implements Serializable {
	private static final long serialVersionUID = -5245536475859044367L;

	private String url;
	/**
	 * A wrapper type, so null means not set; unboxing the getIsPapi result where a boolean is
	 * expected throws NullPointerException.
	 */
	private Boolean isPapi;
	private String customerId;
	private String studyId;
	private String qServ;
	/**
	 * Like studyGop, a nullable Long that stays null until set.
	 */
	private Long customerGop;
	private Long studyGop;

	public Boolean getIsPapi() {
		return isPapi;
	}

	public void setIsPapi(Boolean isPapi) {
		this.isPapi = isPapi;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getqServ() {
		return qServ;
	}

	public void setqServ(String qServ) {
		this.qServ = qServ;
	}

	public String getStudyId() {
		return studyId;
	}

	public void setStudyId(String studyId) {
		this.studyId = studyId;
	}

	public Long getCustomerGop() {
		return customerGop;
	}

	public void setCustomerGop(Long customerGop) {
		this.customerGop = customerGop;
	}

	public Long getStudyGop() {
		return studyGop;
	}

	public void setStudyGop(Long studyGop) {
		this.studyGop = studyGop;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
