/*
 * Wraps an HTTP request, or a parameter set built elsewhere, behind one parameter lookup keyed by
 * name with String array values. The servlet constructor copies the server name, user agent,
 * client address and parameter map from the request. The second constructor rebuilds the map from
 * a RequestParams and leaves request, user agent and address null. getParameter,
 * getParameterValues and getParameterNames all read that one map.
 */
package quabedex.html.server;

import de.jalvivan.q.webcati.model.CatiSysVariables;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import quabedex.base.StringList;
import quabedex.html.RequestUtils;

public class QServletRequest {
	private CatiSysVariables catiHeader;
	private Map<String, String[]> parameterMap;
	private HttpServletRequest request;
	private String servername;
	private String userAgent;
	private String ip;

	public QServletRequest(HttpServletRequest request) {
		// With a null request the constructor returns early, so every field, the parameter map
		// included, stays null.
		if (request == null) {
			return;
		} else {
			this.request = request;
		}
		servername = request.getServerName();
		userAgent = RequestUtils.getUserAgent(request);
		ip = RequestUtils.getIPAddress(request);
		parameterMap = request.getParameterMap();
	}

	public QServletRequest(String servername, RequestParams requestParams) {

		// Only this constructor goes through the setter; the servlet constructor assigns the field
		// directly.
		setServername(servername);

		parameterMap = new HashMap<>();
		for (String paramName : requestParams.getParamNames()) {
			StringList slValues = requestParams.getValueList(paramName);
			if (slValues != null) {
				parameterMap.put(paramName, slValues.getStrings());
			}
		}
	}

	public String getParameter(String name) {
		// Returns the first value only. A name present with an empty array yields null, just like
		// an absent name.
		String[] param = parameterMap.get(name);
		if (param != null && param.length > 0) {
			return param[0];
		}
		return null;
	}

	public String[] getParameterValues(String name) {
		return parameterMap.get(name);
	}

	public Set<String> getParameterNames() {
		return parameterMap.keySet();
	}

	/**
	 * @return the servername
	 */
	public String getServername() {
		return servername;
	}

	/**
	 * @param servername the servername to set
	 */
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
