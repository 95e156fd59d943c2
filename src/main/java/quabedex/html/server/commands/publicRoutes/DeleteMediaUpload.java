/*
 * Deletes a stored media upload for one question of a case. When deletion succeeds, it also clears
 * the matching upload question in the interview, opening the interview from saved data if it is
 * not in memory. The JSON answer reports whether deletion succeeded.
 */
package quabedex.html.server.commands.publicRoutes;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.JsonRequestHandler;
import quabedex.html.server.commands.base.Route;
import quabedex.interview.questions.Question;
import quabedex.interview.questions.UploadQ;

@Route("deletemediaupload")
public class DeleteMediaUpload extends MediaUpload {

  @Override
  public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String survey = req.getParameter("survey"),
        lfd = req.getParameter("lfd"),
        openq = req.getParameter("openq");
    // Any missing parameter answers false without touching storage.
    if (StringTools.anyNullOrEmpty(survey, lfd, openq)) {
      JsonRequestHandler.writeAsJson(resp, false);
      return;
    }
    boolean deleted = server.getFileAccess().deleteMediaUpload(survey, lfd, openq);
    if (deleted) {
      // openInterview also needs respid, which is not checked here; without it frame is null, only
      // the in-memory clearing is skipped, and the answer stays true.
      HTMLMainFrame frame = openInterview(req, resp);
      Question question = (frame != null) ? frame.getInterviewDocument().getQuestion(openq) : null;
      if (question instanceof UploadQ) {
        ((UploadQ) question).clear();
      }
    }
    JsonRequestHandler.writeAsJson(resp, deleted);
  }
}
