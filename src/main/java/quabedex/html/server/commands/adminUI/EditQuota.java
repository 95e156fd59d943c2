/*
 * Serves the quota editing route. With an edit parameter it returns the filtered quota data as
 * JSON; otherwise it deletes the confirmed quotas and shows the quota page through ShowQuota.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.enums.USERRIGHT;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;

@Route("editquota")
public class EditQuota extends ServletCommand {
	/**
	 * Filled by checkPermission; process and the follow-up ShowQuota depend on it.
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
		final String surveyname=request.getParameter("survey");

		if (request.getParameter("edit")!=null) {
			server.getJsonHandler().writeFilteredQuotaResponse(request, response, login, surveyname);
		} else {
			final int qCount = ParserTools.parseInt(request.getParameter("num"));
			final String delete = request.getParameter("delete");
			final String confirm = request.getParameter("confirm");

			// Deletion needs both a delete parameter and confirm=yes; a missing confirm is
			// compared as an empty string and so fails.
			if (delete != null && (confirm == null ? "" : confirm).equals("yes")) {
				StringList quotaNames = new StringList();

				// Names come from var1 to varN, with N taken from num. Gaps are skipped, so num=3
				// with only var1 and var3 deletes two quotas.
				for (int i = 0; i < qCount; i++) {
					String var = request.getParameter("var" + (i + 1));
					if (var != null) {
						quotaNames.add(var);
					}
				}

				if (!quotaNames.isEmpty()) {
					server.getFileAccess().deleteQuota(login, surveyname, quotaNames);
				}
			}

            ServletCommand command = new ShowQuota();
			command.init(server);
			command.checkPermission(login);
			command.process(request, response);
		}
	}
}
