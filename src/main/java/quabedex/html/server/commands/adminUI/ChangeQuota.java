/*
 * Applies edits from the quota form to a survey's quotas and then re-renders the quota view. For
 * each quota returned for the survey and user, request parameters named after the quota carry a
 * new target, a description (suffix _qd_desc) and a change to the current count (suffix
 * _qd_current). Only quotas that actually changed go to changeQuota, all in one call. The summary
 * parameter picks the page shown afterwards.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.ParserTools;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.misc.StringTools;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;
import quabedex.interview.quotas.QuotaEntity;

@Route("changequota")
public class ChangeQuota extends ServletCommand {
	/**
	 * Set by checkPermission and read by process, so checkPermission must run first on the same
	 * instance.
	 */
	private LoginID login;

	@Override
	public boolean checkPermission(LoginID login) {
		if (login==null)
			return false;

		this.login=login;
		return login.hasRight(USERRIGHT.editquota);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, QuotaEntity> modifyEntries=new HashMap<>();
		
		// erst mal alles abfragen, und current sowie target merken
		String surveyname=request.getParameter("survey");
		
		for (QuotaEntity quota : server.getFileAccess().getQuotaList(surveyname, login.getId())) {
			String target = request.getParameter(quota.getName());
			String desc = request.getParameter(quota.getName()+"_qd_desc");
			String current = request.getParameter(quota.getName()+"_qd_current");
			if (target!=null) {
				int iVal=ParserTools.parseInt(target);
				
				if (iVal!=quota.target) {
					quota.target=iVal;
					modifyEntries.put(quota.name, quota);
				}
			}
			
			if (desc!=null) {
				if (!desc.equals(quota.desc)) {
					quota.desc=desc;
					modifyEntries.put(quota.name, quota);
				}
			}
			
			if (StringTools.notNullOrEmpty(current)) {
				int iVal=ParserTools.parseInt(current);
				
				if (iVal!=0) {
					// The current field is an offset added to the stored count, not a new value. A
					// count of 40 becomes 45 with 5 and 37 with -3; 0 leaves the quota untouched.
					quota.current+=iVal;
					modifyEntries.put(quota.name, quota);
				}
			}
		}
		
		if (!modifyEntries.isEmpty()) {
			server.getFileAccess().changeQuota(login, surveyname, modifyEntries);
		}

		final String summary = request.getParameter("summary");
		
		// With summary=qsum the result is rendered by AdminQuota, otherwise by ShowQuota. Either
		// one gets the server and this login before process, so it renders for the same user.
		if (summary!=null && summary.equals("qsum")) {
            ServletCommand command = new AdminQuota();
			command.init(server);
			command.checkPermission(login);
			command.process(request, response);
		} else {
            ServletCommand command = new ShowQuota();
			command.init(server);
			command.checkPermission(login);
			command.process(request, response);
		}
	}
}
