/*
 * Renders the quota summary for one survey as an HTML fragment: a heading, the survey's active or
 * inactive status, and the table built by the inherited getQuotaTable. For users with the
 * viewreporting right, it narrows the table to the quotas that the survey's restriction list
 * assigns to them. Nothing is written when the survey parameter is absent.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.DOM_ELEMENT;
import quabedex.base.enums.USERRIGHT;
import quabedex.html.qview.HTMLTools;
import quabedex.html.server.commands.base.Route;
import quabedex.tokenizer.tokens.Token;

@Route("adminquota")
public class AdminQuota extends ShowQuota {
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String surveyname=request.getParameter("survey");

		if (surveyname != null) {
			// Stays null when the user lacks viewreporting or the survey has no restriction list.
			// Otherwise it holds only the quota names whose entry lists this user, which may be
			// none.
			Set<String> quotaNamesRestriction=null;

			StringList result=new StringList();
			result.add(HTMLTools.foreGrpBegin());
			result.add("<h1>"+ Resources.getResourceString("TITLE_QUOTA")+" ("+escapeHtml(surveyname)+")</h1>");

			String sstatus;
			if (server.getFileAccess().getSurveyStatusProperties(surveyname).status)
				sstatus = Resources.surroundWith(DOM_ELEMENT.SPAN, Resources.getResourceString("TXT_ACTIVE"), CSS_CLASS.ACTIVE);
			else
				sstatus = Resources.surroundWith(DOM_ELEMENT.SPAN, Resources.getResourceString("INACTIVE"), CSS_CLASS.INACTIVE);

			result.add(Resources.surroundWith(DOM_ELEMENT.DIV, Resources.getResourceString("TXT_STATUS") + ": " + sstatus, CSS_CLASS.NONE));

			if (login.hasRight(USERRIGHT.viewreporting)) {
				StringList restrict=server.getFileAccess().getQuotaRestrict(surveyname);
				if (restrict!=null) {
					String userID=login.getId();

					quotaNamesRestriction=new HashSet<>();
					restrict.reset();
					while (restrict.hasNext()) {
						// Each entry is read as a quota name followed by user IDs. For example,
						// the tokens q1, u7, u9 add q1 when the login ID is u7 or u9. Entries with
						// fewer than two tokens are skipped.
						Token[] splittedToken=Token.split(restrict.next());
						if (splittedToken.length>1) {
							final String quotaName=splittedToken[0].getText();
							for (int i=1; i<splittedToken.length;i++) {
								if (splittedToken[i].getText().equals(userID))
									quotaNamesRestriction.add(quotaName);
							}
						}
					}
				}
			}

			result.addStrings(getQuotaTable(login, false, false, "qsum", quotaNamesRestriction, surveyname));
			result.add(HTMLTools.foreGrpEnd());

			// Daten zurückgeben
			PrintWriter toJsp=response.getWriter();
			result.print(toJsp);
		}
	}
}
