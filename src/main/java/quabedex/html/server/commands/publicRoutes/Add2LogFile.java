/*
 * Appends a JSON log request read from the request body to a log, through database access in
 * server builds and through file access otherwise.
 */
package quabedex.html.server.commands.publicRoutes;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.configurations.ConfigStuff;
import quabedex.base.json.model.LogRequest;
import quabedex.base.misc.StringTools;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;

@Route("add2logfile")
public class Add2LogFile extends ServletCommand {

  @Override
  public void process(HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    // An unlicensed server skips the write entirely, but the response still prints true.
    if (server.getLicense().isLicensed()) {
      LogRequest logRequest = StringTools.fromJson(req.getReader(), LogRequest.class);
      // A body that parses to null, or a filename that fails validation, is dropped without any
      // error.
      if (Objects.nonNull(logRequest) && StringTools.validateFilename(logRequest.getFilename())) {
        if (ConfigStuff.isServerVersion()) {
          server.getDatabaseAccess().add2Logfile(logRequest);
        } else {
          server.getFileAccess().add2Logfile(logRequest);
        }
      }
    }
    // Prints true on every path, so the client cannot tell whether anything was written.
    resp.getWriter().print(true);
  }
}
