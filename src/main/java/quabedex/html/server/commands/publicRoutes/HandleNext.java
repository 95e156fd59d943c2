/*
 * Handles a forward, back, cancel or language-change request for a running interview case. Under a
 * per-case session lock it finds the in-memory interview for survey and lfd, or rebuilds it from
 * saved data after ID, state, mixed-mode and password checks. Failed checks either go to
 * startSurvey with a result code or fall back to the parent process. With an interview in hand it
 * shows a pending manual screen or dispatches by direction, and the lock is released in finally on
 * every path, including the early returns.
 */
package quabedex.html.server.commands.publicRoutes;

import de.jalvivan.q.webcati.APIAccess;
import de.jalvivan.q.webcati.exceptions.CatiRequestFailedException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.StringTools;
import quabedex.html.RequestUtils;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.qview.HTMLProperties;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.SurveysManager;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.login.JavaSession;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.assertions.AssertionResultEntity;
import quabedex.interview.screens.QScreen;
import quabedex.tokenizer.tokens.Token;

@Route("next")
public class HandleNext extends StartSurvey {
  /**
   * Set by ChangeLanguage in init; when true, a loaded interview changes language instead of
   * moving by direction.
   */
  protected boolean changeLang = false;

  @Override
  @SneakyThrows
  public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    QServletRequest qReq = new QServletRequest(req);
    RequestParams params = new RequestParams(qReq);
    String survey = req.getParameter("survey");
    String respid = req.getParameter("respid");
    String lfd_s = req.getParameter("lfd");
    JavaSession hc = JavaSession.from(req);
    // Direction codes: 1 forward by default, 2 back when qback is non-empty, 3 cancel when qcancel
    // is non-empty; qback wins if both are sent.
    int iDirection = 1;
    if (StringTools.notNullOrEmpty(req.getParameter("qback"))) {
      iDirection = 2; //same as back
    } else if (StringTools.notNullOrEmpty(req.getParameter("qcancel"))) {
      iDirection = 3;
    }
    IResourceAccess access = server.getIdAccess(survey);
    IResourceAccess fileAccess = server.getFileAccess();
    HTMLMainFrame hp = null;
    PrintWriter out = resp.getWriter();
    try {
      // Serialises work on the same survey and lfd; the finally block unlocks it, so every return
      // below still releases the lock.
      server.lockSession(survey, lfd_s);
      SurveySettings settings = fileAccess.getSurveySettings(survey);
      boolean cookies = settings.getUsesCookies();
      hp = SurveysManager.findByLfdAndTouch(survey, lfd_s, hc);
      // In SINGLE id mode with cookies enabled, a loaded interview may only be continued by a
      // browser holding a case cookie that the server has registered.
      if (hp != null && cookies && hp.getInterviewDocument().getIdMode() == IDMODE.SINGLE) {
        CaseCookie caseCookie = RequestUtils.getCaseCookie(req);
        if (caseCookie == null || !server.caseCookies.contains(caseCookie)) {
          // permission denied to carry on work by cookie mechanism
          fileAccess.addSurveyLog(LOGLEVEL.INFO, hp.getInterviewDocument(), String.format("Case inuse; entering denied [%s]", respid));
          // Answers with the inuse result and lfd 0 instead of continuing the case.
          startSurvey(req, respid, "0", survey, out, params, hc, qReq, SURVEYSTARTRESULT.inuse);
          return;
        }
      }
      // Only reached with no loaded interview; the rebuild needs saved progress, otherwise hp
      // stays null and the parent process runs further down.
      if (hp == null) {
        // The respid test skips the ID lookup and the active and state checks.
        boolean bTest = respid.equals("test");
        // we have no interview object, try to open interview from database
        IDEntry entry = null;
        if (!bTest) {
          // Looks the ID up with true first, then with false; a hit from either call counts as the
          // start lock.
          entry = access.getId(survey, respid, true);
          if (entry == null) {
            entry = access.getId(survey, respid, false);
          }
          boolean hasStartLock = entry != null;
          // An inactive survey or an unknown ID defers to the parent process.
          if (!settings.getActive() || !hasStartLock) {
            //implicitly handles errors!
            super.process(req, resp);
            return;
          }
          //Do not start if this one has finished already
          if (!(entry.isMulti() || entry.getState() == IDSTATE.cancelled)) {
            //implicitly handles errors!
            super.process(req, resp);
            return;
          }
        }
        // Entries that are neither multi nor cancelled have already returned by now; this
        // mixed-mode check also applies to test runs.
        if (!SurveyServer.checkMixedMode(access, survey, respid)) {
          startSurvey(req, respid, "0", survey, out, params, hc, qReq, SURVEYSTARTRESULT.badmixedmode);
          return;
        }
        // A non-null result marks a password problem and is passed to startSurvey together with
        // the request's lfd.
        SURVEYSTARTRESULT startresult = checkPassword(req, access, survey, respid);
        if (startresult != null) {
          //some password issue
          startSurvey(req, respid, lfd_s, survey, out, params, hc, qReq, startresult);
          return;
        }
        //no errors so far -> is there any progress to continue with?
        InterviewDataObject interviewDataObject = fileAccess.getData(survey, respid, lfd_s, false, true, null);
        if (interviewDataObject != null) {
          // Splits the saved defines into tokens and keeps each token's text, giving the defines
          // array for createSurvey.
          Token[] array = Token.split(interviewDataObject.getDefines());
          int i;
          String[] did = new String[array.length];
          for (i = 0; i < array.length; i++) {
            did[i] = array[i].getText();
          }
          hp = server.createSurvey(req, resp, survey, respid, lfd_s, hc, did, interviewDataObject.getWhitelist());
          // A null frame means createSurvey could not build the interview; the method then returns
          // without writing anything further.
          if (hp == null) return;
          hp.load(interviewDataObject, params);

          InterviewDocument interviewDocument = hp.getInterviewDocument();
          interviewDocument.performStartup(qReq, true, true); // start but continue with last question
          server.getIdAccess(interviewDocument).idResume(survey, respid);
          //we may have a fresh language. update screen
          QScreen screen = interviewDocument.getScreen(hp.getCurrentQuestion());
          if (screen != null) screen.setNotFlt();
          if (cookies && interviewDocument.getIdMode() == IDMODE.SINGLE) {
            // make sure we remember this one!
            CaseCookie caseCookie = new CaseCookie(survey, respid, Long.parseLong(lfd_s));
            // Registering the cookie server-side is what lets the SINGLE-mode check at the top
            // accept later requests from this browser.
            server.caseCookies.add(caseCookie);
            resp.addCookie(caseCookie.toCookie());
          }
        }
      }

      if (hp != null) {
        // Resets the cancel system variable to 0 before any navigation; cancelInterview sets it
        // again when a cancel is made.
        hp.getInterviewDocument().setCancelSysVar(0);
        // A pending manual next screen is shown as it is, regardless of direction or language
        // change.
        if (hp.getInterviewDocument().getManualNextScreen() != null) {
          hp.showQ(out, params, qReq);
        } else {
          //check iDirection
          if (changeLang) {
            String file = req.getParameter("file");
            hp.changeLanguage(file, out);
          } else if (iDirection == 1) {
            hp.triggerNext(out, params, qReq);
          } else if (iDirection == 2) {
            hp.triggerBack(out, params, qReq);
          } else {
            cancelInterview(hp, req, out);
          }
        }
      } else {
        // no interview could be opened, fall back to starting the survey
        super.process(req, resp);
      }

    } catch (CatiRequestFailedException e) {
      // A CATI request failure writes an error response for the interview, records the message in
      // the interview's error log and hands the exception to APIAccess.logNoticeListCreate.
      final InterviewDocument interviewDocument = e.getInterview();
      server.getAppContext().toErrResponse(out, interviewDocument, e.getHtmlOutput());
      interviewDocument.writeErrorLog(e.getMessage());
      APIAccess.logNoticeListCreate(e);

    } catch (Exception any) {
      // Any other failure is logged to the survey log and the console; a 500 is sent only if the
      // response has not been committed yet.
      fileAccess.addSurveyLog(LOGLEVEL.ERROR,
          survey, "Unexpected exception occured during SurveyServer.handleNext(). See application server console logs for details.");
      System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
      any.printStackTrace();
      if (!resp.isCommitted()) {
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    } finally {
      server.unlockSession(survey, lfd_s);
    }
  }

  /**
   * Reads the exit mode from cancelmenu, defaulting to 1. Mode 99999 keeps the interview open and
   * posts the screen's cancel-menu error message as an invalid result on the current screen. Any
   * other value is stored as the cancel system variable, and the interview is then finished.
   */
  private void cancelInterview(HTMLMainFrame hp, HttpServletRequest req, final PrintWriter out) throws Exception {
    String sExitMode = req.getParameter("cancelmenu");
    int iExitmode = 1; //default is 1
    if (sExitMode != null) {
      iExitmode = ParserTools.parseInt(sExitMode);
    }

    if (iExitmode == 99999) {
      String scurrscr, errmsgQ;
      InterviewDocument interviewDocument = hp.getInterviewDocument();
      scurrscr = interviewDocument.getCurrentScreen();
      QScreen cscreen = interviewDocument.getScreen(scurrscr);
      AssertionResult result = new AssertionResult();
      // The result is marked invalid with exit false, and its single entity carries the
      // cancel-menu message owned by the current screen.
      result.setValid(false);
      result.exit = false;
      errmsgQ = ((HTMLProperties) interviewDocument.screenProperties()).getCancelMenuErrorMsg(cscreen.getPropertyVersion());
      result.entities.add(new AssertionResultEntity(errmsgQ, Assertion.OWNER_SCREEN, scurrscr));
      cscreen.postInvalidMessage(result, out);
    } else {
      hp.getInterviewDocument().setCancelSysVar(iExitmode);
      hp.finished(true, null, true, true, true, false, out);
    }
  }
}
