package quabedex.base;

import de.jalvivan.q.webcati.model.CatiSysVariables;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import quabedex.html.server.SurveyServlet;

/**
 * This class provides access to the HttpServletRequest
 * while it is also possible to access the class when the interview
 * has started over the CATI head (original calling).
 * Thus, some information cannot be accessed and when the call comes
 * from elsewhere, those methods return null. e.g. userAgent and IP
 */
public class QServletRequest {

	private HttpServletRequest request;

	private String userAgent;

	private String ip;

	private String servername;

	private Map<String, String[]> parameterMap;

	private CatiSysVariables catiHeader;

	/**
	 * With a null request every field stays null, including the parameter map.
	 */
	public QServletRequest(HttpServletRequest request) {
		super();
		if (request == null) {
			return;
		}
		this.request = request;
		this.servername = request.getServerName();
		// User agent and IP are only available on this path; they stay null for interviews started
		// over the CATI head.
		this.userAgent = SurveyServlet.getUserAgent(request);
		this.ip = SurveyServlet.getIPAddress(request);
		this.parameterMap = request.getParameterMap();
	}

	/**
	 * Builds a request without a servlet request, so the request, user agent and IP stay null.
	 */
	public QServletRequest(String servername, RequestParams requestParams) {
		setServername(servername);
		parameterMap = new HashMap<String, String[]>();
		for (String key : requestParams.getParamNames()) {
			StringList keyList = requestParams.getValueList(key);
			// Keys without a value list are left out of the map.
			if (keyList != null) {
				parameterMap.put(key, keyList.getStrings());
			}
		}
	}

	public String getParameter(String name) {
		String[] strings = parameterMap.get(name);
		// Returns the first value; null when the name is absent or has no values.
		if (strings != null && strings.length > 0) {
			return strings[0];
		}
		return null;
	}

	public String[] getParameterValues(String name) {
		// Returns the stored array itself, or null for an unknown name.
		return parameterMap.get(name);
	}

	public Set<String> getParameterNames() {
		return parameterMap.keySet();
	}

	public String getServername() {
		return servername;
	}

	public void setServername(String servername) {
		this.servername = servername;
	}

	public CatiSysVariables getCatiHeader() {
		return catiHeader;
	}

	public void setCatiHeader(CatiSysVariables catiHeader) {
		this.catiHeader = catiHeader;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getIp() {
		return ip;
	}
}
