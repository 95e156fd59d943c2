/*
 * Liveness check: every request on the ping route gets the plain text success, with no permission
 * check and no server access.
 */
package quabedex.html.server.commands.publicRoutes;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;

@Route("ping")
public class Ping extends ServletCommand {
  @Override
  public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.getWriter().write("success");
  }
}
