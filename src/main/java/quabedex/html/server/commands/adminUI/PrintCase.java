/*
 * Produces a screenshot of one case for users with the exportdata right. It needs survey and an
 * encrypted lfd, decrypts the lfd and checks it with checkReadOnlyLfd. It then has the file access
 * layer capture the case's read-only view from a URL that points back to this servlet. The capture
 * is streamed and then deleted; without it, the robot.log from the bin root or a generic download
 * error file is sent instead.
 */
package quabedex.html.server.commands.adminUI;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.enums.USERRIGHT;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.base.misc.Utils;
import quabedex.html.RequestUtils;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;

@Route("printcase")
public class PrintCase extends ServletCommand {
    @Override
    public boolean checkPermission(LoginID login) {
        if(login == null)
            return false;

        return login.hasRight(USERRIGHT.exportdata);
    }

    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String survey=request.getParameter("survey");
        String lfdEncrypted=request.getParameter("lfd");

        if (StringTools.anyNullOrEmpty(survey, lfdEncrypted)) {
            response.getWriter().write("Invalid request: Bad parameter survey, lfd or url.");
            return;
        }

        // The URL carries the encrypted lfd exactly as received, while the checks below work on
        // the decrypted value.
        String url = String.format("%s?action=startreadonly&survey=%s&lfd=%s",
                request.getRequestURL().toString(),
                survey,
                lfdEncrypted);
        String lfd=Utils.decryptLfd(lfdEncrypted);

        if (lfd==null) {
            response.getWriter().write("Invalid request: Bad lfd encryption.");
            return;
        }

        final List<String> messages = new LinkedList<>();
        // A null result means the case failed the check, and the collected messages become the
        // whole response.
        if (server.checkReadOnlyLfd(survey,lfd,messages)==null) {
            for (String line : messages)
                response.getWriter().write(line);
        }
        else {
            File tmpDLFile = server.getFileAccess().getDownloadTmpFile(String.format("_cap-%s-%s",survey,lfd));
            File logFile=new File(server.getBinRoot()+"/robot.log");

            File screenShot=server.getFileAccess().runScreenCapturer(url, tmpDLFile, 100, 1280);
            if (screenShot!=null && screenShot.exists()) {
                try {
                    RequestUtils.streamFileTo(response, screenShot, screenShot.getName());
                }
                finally {
                    // Deleting in finally removes the capture even when streaming throws.
                    FileTools.deleteRecursively(screenShot);
                }
            }
            else if (logFile.exists()) {
                RequestUtils.streamFileTo(response, logFile, logFile.getName());
            } else {
                server.sendDownloadErrorFile(response, server.getDocumentRoot());
            }
        }
    }
}
