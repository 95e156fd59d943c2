/*
 * Groups label arrays by String key for one study and records when they were last used, so the
 * holder can drop them after an hour idle.
 */
package de.jalvivan.q.webcati;

import java.util.Date;
import java.util.LinkedHashMap;

import webcatiapi.model.CATIAPIAddressLabel;

public class AddressLabels extends LinkedHashMap<String, CATIAPIAddressLabel[]> {

	private static final long serialVersionUID = -9221672796183045185L;

	private static final long MAX_AGE = 3600000L; // 1h = 60 * 60 * 1000
	
	private final Long studyGop;
	private Date latestAccess;
	
	public AddressLabels(Long studyGop) {
		this.studyGop = studyGop;
		latestAccess = new Date();
	}
	
	public Long getStudyGop() { return studyGop;}
	
	/**
	 * Callers must call this on use, because get and put do not refresh the timestamp.
	 */
	public void setLatestAccess() {latestAccess = new Date();}
	
	public boolean expired() {return ((new Date().getTime() - latestAccess.getTime()) > MAX_AGE);}
	
}
