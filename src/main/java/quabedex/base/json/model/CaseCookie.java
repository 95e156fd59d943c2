package quabedex.base.json.model;

import java.util.Date;
import java.util.Objects;

import javax.servlet.http.Cookie;

/**
 * Temporary storage of the current case (survey, respondent id, case id).
 *
 */

public class CaseCookie {

	public String survey;
	public long timestamp;
	public long caseid;
	public String respid;
	/**
	 * Name the cookie is stored under; getInstance rejects cookies with any other name.
	 */
	public final static String NAME = "GESSQ_CASE_COOKIE";
	
	public CaseCookie (String survey, String respid, long caseid) {
		this.survey = survey;
		this.respid = respid;
		this.caseid = caseid;
		timestamp = new Date().getTime();
	}

	
	/**
	 * Create a case cookie from an existing raw cookie.
	 * 
	 * @param cookie	the raw cookie
	 * @return			the interpreted cookie
	 */
	public static CaseCookie getInstance (Cookie cookie) {
		// Returns null for any other cookie, and the cookie passed in must not be null.
		if (! cookie.getName().equals(NAME)) {
			return null;
		}
		
		var token = cookie.getValue();
		// The value must be exactly survey#respid#caseid#timestamp; a '#' inside survey or respid
		// gives more than four parts and the cookie is rejected.
		var tokens = token.split("#");
		if (tokens.length != 4) {
			return null;
		}
		
		var survey = tokens[0];
		var respid = tokens[1];
		long caseid;
		long timestamp;
		
		try {
			caseid = Long.parseLong(tokens[2]);
			timestamp = Long.parseLong(tokens[3]);
		} catch (NumberFormatException e) {
			return null;
		}
		
		var ccookie = new CaseCookie(survey, respid, caseid);
		// Keeps the stored timestamp instead of the creation time set by the constructor.
		ccookie.timestamp = timestamp;
		return ccookie;
	}
	
	
	/**
	 * Usual cookie settings.
	 * 
	 * @return	the cookie
	 */
	public Cookie toCookie() {
		// Same field order and separator that getInstance expects, e.g. "s1#r7#42#" followed by
		// the timestamp in milliseconds.
		var data = String.format("%s#%s#%d#%d", survey, respid, caseid, timestamp);
		
		var cookie = new Cookie(NAME, data);
		cookie.setMaxAge(86400); 				// live time in seconds: 24h
		cookie.setPath ("/"); 					// valid always
		cookie.setSecure(false); 				// true = send cookie only via https
		cookie.setHttpOnly(true); 				// cookie not accessible from JS
		
		return cookie;
	}
	
	
	/**
	 * The timestamp is ignored, so the same case saved at different times compares equal; hashCode
	 * uses the same three fields.
	 */
	@Override
	public boolean equals (Object o) {
		if (!(o instanceof CaseCookie)) {
			return false;
		}
		var other = (CaseCookie) o;
		
		if (caseid != other.caseid) {
			return false;
		}
		if (!respid.equals(other.respid)) {
			return false;
		}
		if (!survey.equals(other.survey)) {
			return false;
		}
		
		return true;
	}
	
	
	@Override
	public int hashCode() {
		return Objects.hash(survey, respid, caseid);
	}
}
