/*
 * Receives a multipart file for an upload question of a case and stores it under a generated media
 * filename. The request must be multipart, contain a file part, and carry survey, lfd, respid,
 * openq and filename. openInterview then supplies the interview, loading it from saved data if
 * needed, so that the question's allowed extensions and size limit can be applied. On success the
 * question's text becomes the client filename, and each outcome is answered through writeAsHtml
 * with true or false.
 */
package quabedex.html.server.commands.publicRoutes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import lombok.SneakyThrows;
import quabedex.base.Resources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.RequestUtils;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.JsonRequestHandler;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.html.server.SurveysManager;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.JavaSession;
import quabedex.html.server.login.LoginID;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.questions.Question;
import quabedex.interview.questions.UploadQ;
import quabedex.interview.screens.QScreen;
import quabedex.tokenizer.tokens.Token;

@Route("capturemediaupload")
public class MediaUpload extends ServletCommand {

  @Override
  public boolean checkPermission(LoginID loginID) {
    // Keeps the base rule, which grants permission to every login.
    return super.checkPermission(loginID);
  }

  @Override
  public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    if (!RequestUtils.isMultipart(req)) {
      JsonRequestHandler.writeAsHtml(resp, false);
      return;
    }
    Part part = RequestUtils.getMultipartFile(req);
    if (part == null) {
      JsonRequestHandler.writeAsHtml(resp, false);
      return;
    }
    String survey = req.getParameter("survey"),
        lfd = req.getParameter("lfd"),
        respID = req.getParameter("respid"),
        openq = req.getParameter("openq"),
        filename = req.getParameter("filename");
    if (StringTools.anyNullOrEmpty(survey, lfd, respID, openq, filename)) {
      JsonRequestHandler.writeAsHtml(resp, false);
      return;
    }
    // The extension comes from the client-supplied filename, not from the part's content.
    String extension = FileTools.getExtension(filename);    
    HTMLMainFrame frame = openInterview(req, resp);
    InputStream is = null;
    Question question = (frame != null) ? frame.getInterviewDocument().getQuestion(openq) : null;
    // Also covers a missing interview, since question is null in that case.
    if (!(question instanceof UploadQ)) {
      JsonRequestHandler.writeAsHtml(resp, false);
      return;
    }
    boolean extensionValid = true;
    UploadQ uploadQ = ((UploadQ) question);
    List<String> extensions = uploadQ.getExtensions();
    // An empty extension list accepts any extension; otherwise the extension must equal one entry
    // exactly, and the comparison is case-sensitive.
    if (!extensions.isEmpty()) {
      extensionValid = false;
      for (String s : extensions) {
        if (s.equals(extension)) {
          extensionValid = true;
          break;
        }
      }
    }
    if (!extensionValid) {
      JsonRequestHandler.writeAsHtml(resp, false);
      return;
    }
    // The stored name is derived from media type misc, respid, lfd and openq, with the client's
    // extension appended; the client filename itself is kept only as question text.
    String validFilename = FileTools.getMediaFilename(MEDIA_TYPE.misc, respID, lfd, openq) + extension;
    // If opening the stream fails, the stack trace is printed and null is passed on to
    // captureMediaUpload.
    try {
      is = part.getInputStream();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // File access receives the question's maximum file size along with the stream and the target
    // name.
    boolean uploaded = server.getFileAccess().captureMediaUpload(is, survey, lfd, openq, validFilename, uploadQ.getMaxfilesize());
    if (uploaded) {
      uploadQ.setText(filename);
    }
    JsonRequestHandler.writeAsHtml(resp, uploaded);
  }

  /**
   * Returns the in-memory interview for survey and lfd, or rebuilds it from saved data the way
   * HandleNext does, without its ID, password or cookie checks. It returns null when a parameter
   * is missing, no saved data exists or createSurvey fails. An exception is logged and swallowed,
   * the method returns whatever frame was set before it, and the session lock is always released.
   */
  @SneakyThrows
  HTMLMainFrame openInterview(HttpServletRequest req, HttpServletResponse resp) {
    JavaSession session = JavaSession.from(req);
    String survey = req.getParameter("survey"),
        respID = req.getParameter("respid"),
        lfd = req.getParameter("lfd");
    if (StringTools.anyNullOrEmpty(survey, respID, lfd)) {
      return null;
    }
    IResourceAccess access = server.getFileAccess();
    HTMLMainFrame frame = null;
    try {
      // Uses the same lockSession key for the case as HandleNext.
      server.lockSession(survey, lfd);
      QServletRequest qReq = new QServletRequest(req);
      RequestParams params = new RequestParams(qReq);
      frame = SurveysManager.findByLfdAndTouch(survey, lfd, session);
      if (frame == null) {
        InterviewDataObject data =
            access.getData(survey, respID, lfd, false, true, null);
        if (data != null) {
          Token[] array = Token.split(data.getDefines());
          String[] did = new String[array.length];
          for (int i = 0; i < array.length; i++) {
            did[i] = array[i].getText();
          }
          frame = server.createSurvey(req, resp, survey, respID, lfd, session, did, data.getWhitelist());
          if (frame == null) return null;
          frame.load(data, params);
          InterviewDocument interviewDocument = frame.getInterviewDocument();
          interviewDocument.performStartup(qReq, true, true);
          // Unlike HandleNext, resumes with the frame's respid rather than the request parameter.
          server.getIdAccess(interviewDocument).idResume(survey, frame.getRespID());
          //we may have a fresh language. update screen
          QScreen screen = interviewDocument.getScreen(frame.getCurrentQuestion());
          if (screen != null) screen.setNotFlt();
        }
      }
    } catch (Exception any) {
      access.addSurveyLog(LOGLEVEL.ERROR,
          survey, "Unexpected exception occured during SurveyServer.openInterview(). See application server console logs for details.");
      System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
      any.printStackTrace();
    } finally {
      server.unlockSession(survey, lfd);
    }
    return frame;
  }
}
