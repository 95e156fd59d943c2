/*
 * Handles the openfile route. It resolves a file from the survey, location and filename
 * parameters, asks PlatformSpecTools to open it with the default application, and then answers in
 * a form that depends on the location. process parses the location first, gets the path from
 * getFile, and stops with an error info page when the location or the file is missing. A failure
 * to open does not stop the request; it only becomes a message placed in the response.
 */
package quabedex.html.server.commands.adminUI;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.enums.LOCATION;
import quabedex.base.enums.MSG_TYPE;
import quabedex.base.enums.PAGE;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.misc.PlatformSpecTools;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;

@Route("openfile")
public class AdminOpenFile extends ServletCommand {
    @Override
    public boolean checkPermission(LoginID login) {
        if (login == null)
            return false;

        return login.hasRight(USERRIGHT.editsurvey);
    }

    @Override
    public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String surveyname = req.getParameter("survey");
        String filename = req.getParameter("filename");

        LOCATION location;
        try {
            // valueOf throws for a null or unknown name, so a missing location parameter also ends
            // on the error page.
            location = LOCATION.valueOf(req.getParameter("location"));
        } catch (Exception ex) {
            server.adminInfoPage(Resources.getResourceString("ERR_UNKNOWN"), resp.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
            return;
        }

        File fileObject = getFile(surveyname, filename, location);

        // getFile returns null for any location other than surveyroot, doc, text and gtc, so only
        // those four reach the switch below.
        if (fileObject == null || !fileObject.exists()) {
            server.adminInfoPage(Resources.getResourceString("ERR_UNKNOWN"), resp.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
            return;
        }

        String message;
        try {
            PlatformSpecTools.getInstance().openByDesktop(fileObject);
            // An empty message means the file was opened, and the surveyroot and text cases then
            // write an empty body.
            message = "";
        } catch (Exception ex) {
            message = Resources.getResourceString("MSG_DEFAULT_APP_FOR_FILETYPE");
        }

        switch (location) {
            case gtc:
                server.getJsonHandler().editReporting(resp, surveyname, message, false);
                break;
            case surveyroot:
            case text:
                resp.getWriter().write(message);
                break;
            case doc:
                server.getJsonHandler().doc(req, resp);
                break;
        }
    }

    private File getFile(String surveyname, String filename, LOCATION location) {
        File fileObject;
        switch (location) {
            case surveyroot:
                fileObject = FileAccess.getFileObject(server.getSurveyRoot(), surveyname, filename);
                break;
            case doc:
                fileObject = FileAccess.getFileObject(server.getDocRoot(), filename);
                break;
            case text:
            case gtc:
                // The enum name becomes a subfolder: gtc with survey s1 and file a.pdf resolves to
                // surveyRoot/s1/gtc/a.pdf.
                fileObject = FileAccess.getFileObject(server.getSurveyRoot(), surveyname, location.name(), filename);
                break;
            default:
                fileObject = null;
        }

        return fileObject;
    }
}
