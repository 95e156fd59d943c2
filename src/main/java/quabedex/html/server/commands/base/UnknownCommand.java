/*
 * Fallback command returned for unregistered or uninstantiable routes; its process writes nothing
 * to the response.
 */
package quabedex.html.server.commands.base;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UnknownCommand extends ServletCommand {

  @Override
  public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // nothing to do here
  }
}
