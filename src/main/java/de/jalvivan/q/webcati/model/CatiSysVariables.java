/*
 * Serializable holder that combines fixed CATI settings, an address info result and an optional
 * user, and exposes identifiers drawn from them with fallbacks. Most getters read either the
 * address's aqm part or its currentSession part and return null when that part is absent. Study
 * and customer ids prefer the settings and fall back to aqm. The static check method tells callers
 * which parts are present before they rely on these getters.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

import quabedex.base.json.model.CatiSettings;

import webcatiapi.model.CATIAPIAddressFullInfoResult;

/**
 * The object contains system variables required for the CATI communication <br>
 * The object serves as a container for loading objects from the CATI-API
 */
public class CatiSysVariables implements Serializable{

	private static final long serialVersionUID = 4647508570924350360L;
	
	private Long addressGop;
	private CATIAPIAddressFullInfoResult addressInfo;
	private CatiSettings qFixedCatiSettings;
	private String user;

	/**
	 * The aqm gop takes priority, so the stored addressGop is returned only when the address info
	 * or its aqm is missing.
	 */
	public Long getAddressGop() {
		if(addressInfo!=null && addressInfo.aqm != null)
			return addressInfo.aqm.gop;
		return addressGop;
	}

	public void setAddressGop(Long addressGop) {
		this.addressGop = addressGop;
	}

	public CATIAPIAddressFullInfoResult getAddressInfo() {
		return addressInfo;
	}

	public void setAddressInfo(CATIAPIAddressFullInfoResult addressInfo) {
		this.addressInfo = addressInfo;
	}
		
	/**
	 * Unlike the other getters, this reads the settings without a null check, so it throws
	 * NullPointerException if no settings were set; a null isPapi flag counts as false.
	 */
	public boolean isPapi() {
		Boolean result = qFixedCatiSettings.getIsPapi();
		return  result!=null && result;
	}
	
	public String getAqmId() {
		if(addressInfo!=null && addressInfo.aqm != null)
			return addressInfo.aqm._id;
		return null;
	}

	/**
	 * Example: a null settings customer id with aqm.cid "c1" gives "c1"; a non-null settings value
	 * wins even when aqm is present.
	 */
	public String getCustomerId() {
		String result = qFixedCatiSettings != null ? qFixedCatiSettings.getCustomerId(): null;
		if(result == null && addressInfo!=null && addressInfo.aqm != null)
			return addressInfo.aqm.cid;
		return result;
	}

	public String getQueueId() {
		if(addressInfo!=null && addressInfo.aqm != null)
			return addressInfo.aqm.qid;
		return null;
	}
	
	public String getStudyId() {
		String result = qFixedCatiSettings != null ? qFixedCatiSettings.getStudyId(): null;
		if(result == null && addressInfo!=null && addressInfo.aqm != null)
			return addressInfo.aqm.sid;
		return result;
	}

	public String getSessionId() {
		if(addressInfo!=null && addressInfo.currentSession != null)
			return addressInfo.currentSession._id;
		return null;
	}	
	
	public String getTerminalId() {
		if(addressInfo!=null && addressInfo.currentSession != null)
			return addressInfo.currentSession.terminalID;
		return null;
	}
	
	/**
	 * An explicitly set user overrides the session's userLogin.
	 */
	public String getUser() {
		if(user!=null)
			return user;
		// set primary user from the session
		if(addressInfo!=null && addressInfo.currentSession != null)
			return addressInfo.currentSession.userLogin;
		return null;
	}
	
			
	public String getUserId() {
		if(addressInfo!=null && addressInfo.currentSession != null)
			return addressInfo.currentSession.userID;
		return null;
	}
	
	public Long getSessionGop() {
		if(addressInfo!=null && addressInfo.currentSession != null)
			return addressInfo.currentSession.gop;
		return null;
	}

	public CatiSettings getqFixedCatiSettings() {
		return qFixedCatiSettings;
	}

	public void setqFixedCatiSettings(CatiSettings qFixedCatiSettings) {
		this.qFixedCatiSettings = qFixedCatiSettings;
	}
	
	/**
	 * Check if an object is consistent
	 * @param catiSysVar
	 * @param isAddressRequired - check address object
	 * @param isSessionRequired - check session object
	 * @return true if all required parts are present
	 */
	public static boolean check(CatiSysVariables catiSysVar, boolean isAddressRequired, boolean isSessionRequired) {
		
		// Checks run in the order settings, address, aqm, session; requiring a session without
		// requiring the address returns true right after the settings check, because the address
		// flag short-circuits first.
		if( catiSysVar == null )
			return false;
		
		if( catiSysVar.getqFixedCatiSettings() == null )
			return false;

		if( !isAddressRequired )
			return true;
		
		CATIAPIAddressFullInfoResult addressInfo = catiSysVar.getAddressInfo();
		
		if(addressInfo == null)
			return false;
		
		if(addressInfo.aqm == null)
			return false;
			
		if(!isSessionRequired)
			return true;

		if(addressInfo.currentSession == null)
			return false;

		return true;
		
	}
	
}
