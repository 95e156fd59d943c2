/*
 * Handles the login form. It checks whether the user and company are blocked after failed
 * attempts, verifies the credentials while adding a session, and on success hands the same request
 * to AdminMain. Each failure is reported to LoginObserver. Blocked or invalid logins get an info
 * page with a back link to the login action for the survey, and checkBlocked and showBlocked turn
 * the observer's remaining block time into that page.
 */
package quabedex.html.server.commands.adminUI;

import quabedex.html.server.login.LoginObserver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import quabedex.base.Resources;
import quabedex.base.enums.MSG_TYPE;
import quabedex.base.enums.PAGE;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;

@Route("initiallogin")
public class InitialLogin extends ServletCommand {
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String company = request.getParameter("company");
		String user = request.getParameter("name");
		final String password = request.getParameter("password");
		
		LoginObserver loginObserver = server.getLoginObserver();
			
		String servletPath=server.getServletPath();
			
		String surveyname = request.getParameter("survey");
		
		// Checked before the password, so a blocked account gets the wait page without its
		// credentials being tested.
		if (checkBlocked(response, company, user, loginObserver, servletPath, surveyname)) return;

		LoginID login = LoginID.checkLoginAddingSession(company, user, password, request, server.getFileAccess());

		if (login == null) {
			loginObserver.addFailedLogin(user, company);

			// Checked again after the failure is recorded, so the attempt that triggers a block
			// already shows the wait time instead of the invalid-login page.
			if (!checkBlocked(response, company, user, loginObserver, servletPath, surveyname)) {
				server.adminInfoPage(Resources.getResourceString("MSG_INVALID_LOGIN") + "<br><br><a href=\"" + servletPath+"?survey="+ StringEscapeUtils.escapeHtml4(surveyname)
								+"&action=login\">" + Resources.getResourceString("BUTTON_BACK") + "</a>", response.getWriter(),
								PAGE.ADMINTEMPL, MSG_TYPE.ERROR);
			}
		} else {
			loginObserver.successfulLoginAttempt(user, company);
            ServletCommand command = new AdminMain();
            command.init(server);
            command.checkPermission(login);
            command.process(request, response);
        }
	}

    private boolean checkBlocked(HttpServletResponse response, String company, String user, LoginObserver loginObserver, String servletPath, String surveyname) throws IOException {
        long remainTime = loginObserver.getRemainingBlockedTimeForUser(user, company);
        // Zero means not blocked. Any other value is shown as a wait time, and showBlocked treats
        // it as milliseconds.
        boolean blocked = remainTime != 0;

        if (blocked) {
            showBlocked(response, servletPath, surveyname, remainTime);
        }
        return blocked;
    }

    private void showBlocked(HttpServletResponse response, String servletPath, String surveyname, long remainTime) throws IOException {
        // With 125000 ms, min is 2 and sec is (125000-120000)/1000 = 5, which padding turns into
        // 02:05. Minutes above 99 keep all their digits.
        long min = remainTime / 60000;
        long sec = (remainTime-min*1000*60)/1000;

        String minString = StringUtils.leftPad(String.valueOf(min), 2, "0");
        String secString = StringUtils.leftPad(String.valueOf(sec), 2, "0");
        String time = String.format("%s:%s",minString,secString);

        String message = Resources.getResourceString("LOGIN_MISTRIALS_TIME").replace("@TIME", time) +
                "<br><br><a href=\"" + servletPath+"?survey="+ StringEscapeUtils.escapeHtml4(surveyname) +"&action=login\">" +
                Resources.getResourceString("BUTTON_BACK") +
                "</a>";
        server.adminInfoPage(message, response.getWriter(), PAGE.ADMINTEMPL, MSG_TYPE.ERROR);
    }
}
