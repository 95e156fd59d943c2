/*
 * Resets a survey's quotas through the file access layer's resetQuota and then shows the quota
 * page. It uses AdminQuota when summary is qsum and ShowQuota otherwise.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.enums.USERRIGHT;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;

@Route("resetquota")
public class ResetQuota extends ServletCommand {
    /**
     * Stored by checkPermission so that process can pass it to resetQuota and to the page command.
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

        server.getFileAccess().resetQuota(login, surveyname);

        final String summary = request.getParameter("summary");
        if (summary!=null && summary.equals("qsum")) {
            // The follow-up command gets the server and this login before process, so it renders
            // for the same user.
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
