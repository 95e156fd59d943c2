package de.jalvivan.q.webcati.model;

import java.io.Serializable;

import quabedex.base.json.model.CatiSettings;

/**
 * A survey as listed by getsurveylist (WebCATI and mail dispatcher): name, title, active flag
 * and the CATI study it is bound to.
 */
public class Survey implements Serializable {

	private static final long serialVersionUID = 8585796171829461094L;

	private String name;

	private String title;

	private Boolean active;

	private CatiSettings catiStudy;

	public Survey(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setCatiStudy(CatiSettings catiStudy) {
		this.catiStudy = catiStudy;
	}
}
