package quabedex.html.server.commands.publicRoutes;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.html.server.commands.base.Route;

/**
 * Revive a case. Nearly the same as {@link ReOpenCase} but in read-write-mode.
 * <p>
 * <tt>revive?survey=<name>&amp;lfd=<number></tt> + HTML-Output
 */
@Route("revive")
public class ReviveCase extends ReOpenCase {

    @Override
    public void process(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        reOpenCase(request, response.getWriter(), false);
    }

}
