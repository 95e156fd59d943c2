package quabedex.html.server.commands.publicRoutes;

import de.jalvivan.q.usage.License;
import de.jalvivan.q.webcati.APIAccess;
import de.jalvivan.q.webcati.exceptions.CatiRequestFailedException;
import de.jalvivan.q.webcati.model.CatiSysVariables;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kotlin.Pair;

import quabedex.base.ApplicationContext;
import quabedex.base.IDRequest;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.PasswordForm;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.EncryptUtils;
import quabedex.base.misc.StringTools;
import quabedex.base.misc.Utils;
import quabedex.html.RequestUtils;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.SurveysManager;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.JavaSession;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.InterviewTextEntities;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.TokenConductor;

/**
 * HttpServlet for starting or resuming surveys.
 */
@Route("startsurvey")
public class StartSurvey extends ServletCommand {

    /**
     * Process the startsurvey request. Checks for the different idmodes and answers accordingly.
     */
    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        IResourceAccess access = server.getFileAccess();
        ApplicationContext context = server.getAppContext();
        PrintWriter out = response.getWriter();

        try {
            String surveyName = request.getParameter("survey");
            String lfdParam = request.getParameter("lfd");

            SurveySettings settings = access.getSurveySettings(surveyName);
            if ((settings == null) || !access.surveyExists(surveyName)) {
                context.toErrResponse(out, null, Resources.getResourceString("ERR_SURVEY_NEXISTS"));
                return;
            }

            String respId = request.getParameter(settings.getUrlParameter());
            QServletRequest qRequest = new QServletRequest(request);

            if (ConfigStuff.isWebCati()) {
                setCatiHeader(qRequest);
            }

            RequestParams params = new RequestParams(qRequest);

            if (ConfigStuff.isCapi()) {
                params.add("define", "capi");
            }

            JavaSession session = JavaSession.from(request);
            boolean cookies = settings.getUsesCookies();
            IDMODE idmode = getIdmode(request);
            boolean inactive;

            // Renaming only touches params. respId and idmode were already read from the raw
            // request above, so a rename in urlreplace.lst does not change them.
            urlReplace(access, surveyName, params);

            License lic = server.getLicense();
            if (!lic.isLicensed()) {
                params.add("define", "demoversion");
            }

            if (!settings.getActive()) {
                inactive = true;
            } else {
                inactive = false;
            }

            boolean haveTestmode;
            if ((idmode == IDMODE.TEST) && settings.hasTestmode()) {
                haveTestmode = true;
            } else {
                haveTestmode = false;
            }

            // An unknown idmode, or a closed survey outside test mode, still builds an interview
            // so the message can come from its text entities. It uses lfd "0", and the placeholder
            // id "test" when no respId was given.
            if ((idmode == IDMODE.UNKNONWN) || (inactive && !haveTestmode)) {
                SURVEYSTARTRESULT result;

                if (inactive) {
                    result = SURVEYSTARTRESULT.surveyclosed;
                } else {
                    result = SURVEYSTARTRESULT.brokenlink;
                }

                if (StringTools.nullOrEmpty(respId)) {
                    startSurvey(request, "test", "0", surveyName, out, params, session, qRequest, result);
                } else {
                    startSurvey(request, respId, "0", surveyName, out, params, session, qRequest, result);
                }

                return;
            }

            boolean localVersion = ConfigStuff.isLocalVersion();

            if (localVersion && ConfigStuff.isLicenseMode() && lic.isLicensed()) {
                long localLfd = access.getCurrentLfd(surveyName);

                // The counter is kept inside a window of 999999 values that starts at the
                // licence's local range. With a range start of 2000000, a current value below
                // 2000000 or at or above 2999999 is reset to 2000000. Values inside the window are
                // left unchanged.
                if ((localLfd < lic.getLocalLfdRange()) || (localLfd >= (lic.getLocalLfdRange() + 999999L))) {
                    access.setCurrentLfd(surveyName, lic.getLocalLfdRange());
                }
            }

            SURVEYSTARTRESULT preStartState;  // defines in which status the to be started interview is
            IDRequest idRequest;
            String idToCheckAgainstProfiles;
            IResourceAccess idAccess;
            CaseCookie caseCookie;

            // The test mode with no respId first tries an lfd resume. Otherwise it takes a fresh
            // id from getTestLfd, and null there means none could be given out.
            if ((idmode == IDMODE.TEST) && StringTools.nullOrEmpty(respId)) {
                params.add("define", "testmode");

                // LFD check
                if (resumeByLfd(surveyName, lfdParam, "test", session, request, response, qRequest, out, params)) {
                    return;
                }

                respId = access.getTestLfd(surveyName, settings);

                if (respId == null) {
                    showErrorPage(request, params, out, surveyName, "test", session, RequestUtils.getStartDefines(params), SURVEYSTARTRESULT.idinvalid);
                } else {
                    startSurvey(request, "test", respId, surveyName, out, params, session, qRequest, SURVEYSTARTRESULT.success);
                }

                return;
            }

            if (StringTools.nullOrEmpty(respId)) {
                showErrorPage(request, params, out, surveyName, respId, session, RequestUtils.getStartDefines(params), SURVEYSTARTRESULT.brokenlink);
                return;
            }

            // An ID that does not match PATTERN_RESPID is refused before any ID storage is
            // touched.
            if (!Resources.PATTERN_RESPID.matcher(respId).matches()) {
                showErrorPage(request, params, out, surveyName, respId, session, RequestUtils.getStartDefines(params), SURVEYSTARTRESULT.idinvalid);
                return;
            }

            // ID creation or resuming
            idRequest = createIdRequest(respId, idmode);
            idAccess = server.getIdAccess(settings);

            // Mode 1 is set only for SINGLE by createIdRequest, so the interviewer and mixed mode
            // checks run only for single IDs.
            if (idRequest.mode == IDRequest.ID_ONCE) {
                // Check of the interviewer id
                if (ConfigStuff.isCapi() && (settings.getCapiMode() == CAPI_INTERVIEW_MODE.sample)) {
                    idToCheckAgainstProfiles = idAccess.getIdInterviewer(surveyName, respId);

                    // The check fails only when an interviewer is recorded for the ID and differs
                    // from the device's interviewer.
                    if (StringTools.notNullOrEmpty(idToCheckAgainstProfiles) && !idToCheckAgainstProfiles.equals(access.getCapiSettings().getInterviewer())) {
                        startSurvey(request, respId, "0", surveyName, out, params, session, qRequest, SURVEYSTARTRESULT.badinterviewer);
                        return;
                    }
                }

                if (!SurveyServer.checkMixedMode(idAccess, surveyName, respId)) {
                    startSurvey(request, respId, "0", surveyName, out, params, session, qRequest, SURVEYSTARTRESULT.badmixedmode);
                    return;
                }
            }

            if (idRequest.mode == IDRequest.ID_MULTI) {
                // LFD check
                if (resumeByLfd(surveyName, lfdParam, respId, session, request, response, qRequest, out, params)) {
                    return;
                }
            }

            // This call fills valid, state and lfd of idRequest, and every branch below depends on
            // those fields.
            idAccess.startSurvey(surveyName, idRequest);

            if (!idRequest.valid) {
                // An undefined state means the ID is unknown. Any other invalid state is reported
                // as closed.
                preStartState = idRequest.state == IDSTATE.undef ? SURVEYSTARTRESULT.idinvalid : SURVEYSTARTRESULT.idclosed;
                startSurvey(request, respId, "0", surveyName, out, params, session, qRequest, preStartState);
                return;
            }

            if (idRequest.state == IDSTATE.fresh) {
                preStartState = checkPassword(request, idAccess, surveyName, respId);

                if (preStartState != null) {
                    startSurvey(request, respId, idRequest.lfd + "", surveyName, out, params, session, qRequest, preStartState);
                    // The password page is sent first and the ID is then written back to fresh. A
                    // retry that carries the password therefore comes into this branch again.
                    idAccess.changeIDState(surveyName, respId, IDSTATE.fresh);
                    return;
                }

                if ((idmode == IDMODE.SINGLE) && cookies) {
                    // Init
                    caseCookie = new CaseCookie(surveyName, respId, idRequest.lfd);
                    // Add to list and the cookie to the response
                    server.caseCookies.add(caseCookie);
                    response.addCookie(caseCookie.toCookie());
                }

                // From here on out regular start
                startSurvey(request, respId, idRequest.lfd + "", surveyName, out, params, session, qRequest, SURVEYSTARTRESULT.success);
                return;
            }

            // From here on the ID is not fresh. TEST and MULTI IDs are refused here; they can only
            // be reentered through a matching lfd parameter, which resumeByLfd handled above.
            if ((idmode == IDMODE.TEST) || (idmode == IDMODE.MULTI)) {
                preStartState = SURVEYSTARTRESULT.idinvalid;
                startSurvey(request, respId, "0", surveyName, out, params, session, qRequest, preStartState);
                return;
            }

            if (idRequest.state == IDSTATE.active) {
                List<HTMLMainFrame> interviews = SurveysManager.getInterviews(surveyName, respId, session);

                if (!interviews.isEmpty()) {
                    HTMLMainFrame frame = interviews.get(0);

                    if (cookies) {
                        caseCookie = RequestUtils.getCaseCookie(request);

                        // Cookie doesn't check
                        if (!((caseCookie != null) && server.caseCookies.contains(caseCookie))) {
                            InterviewDocument interview = frame.getInterviewDocument();

                            access.addSurveyLog(LOGLEVEL.INFO, interview, String.format("Case inuse; entering denied [%s]", respId));

                            showErrorPage(request, params, out, surveyName, respId, session, RequestUtils.getStartDefines(params), SURVEYSTARTRESULT.inuse);

                            return;
                        }
                    }

                    frame.showQ(out, params, qRequest);
                    return;
                }

                // An active ID with no interview in memory is treated as cancelled, so the branch
                // below resumes it from the saved data.
                idRequest.state = IDSTATE.cancelled;
            }

            if (idRequest.state == IDSTATE.cancelled) {
                // Unlicensed installations never resume cancelled cases.
                if (!server.getLicense().isLicensed()) {
                    access.addSurveyLog(LOGLEVEL.INFO, surveyName, String.format("Resuming case [%s-%s] rejected due to demoversion", respId, idRequest.lfd + ""));
                    showErrorPage(request, params, out, surveyName, respId, session, RequestUtils.getStartDefines(params), SURVEYSTARTRESULT.demoversion);
                    return;
                }

                // Get the last saved interview
                Pair<String, String> idData = access.getCancelledList(surveyName, respId);

                // An empty first value means no saved lfd exists. The case then falls through to
                // the invalid state page.
                if (!idData.getFirst().isEmpty()) {
                    String lfd = idData.getFirst();

                    preStartState = checkPassword(request, idAccess, surveyName, respId);

                    if (preStartState != null) {
                        startSurvey(request, respId, lfd, surveyName, out, params, session, qRequest, preStartState);
                        // The ID is written back to cancelled after the password page, so a retry
                        // that carries the password reaches this resume branch again.
                        idAccess.changeIDState(surveyName, respId, IDSTATE.cancelled);
                        return;
                    }

                    if (cookies) {
                        // Init
                        caseCookie = new CaseCookie(surveyName, respId, Long.parseLong(lfd));
                        // Add to list and the cookie to the response
                        server.caseCookies.add(caseCookie);
                        response.addCookie(caseCookie.toCookie());
                    }

                    // The ID is marked resumed before the interview is rebuilt and shown.
                    idAccess.idResume(surveyName, respId);
                    resumeOnce(request, response, surveyName, respId, idData, out, params, session, qRequest);
                    return;
                }
            }

            // Some kind of idstate which rejects further processing is present
            showErrorPage(request, params, out, surveyName, respId, session, RequestUtils.getStartDefines(params), SURVEYSTARTRESULT.idinvalidstate);
        } catch (CatiRequestFailedException e) {
            InterviewDocument interview = e.getInterview();

            context.toErrResponse(out, interview, e.getHtmlOutput());
            interview.writeErrorLog(e.getMessage());
            APIAccess.logNoticeListCreate(e);
        } catch (Exception e) {
            context.syntaxErrorOnDebug(e.toString());
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
            context.toErrResponse(out, null, "Couldn't start or resume the interview.");
        }
    }

    /**
     * Start an interview.
     *
     * @param request      The incoming request
     * @param respId       The current respId
     * @param lfd          LFD of the interview
     * @param surveyName   The current survey name
     * @param out          The writer to print the data to
     * @param params       The current request parameters
     * @param session      The session data
     * @param qRequest     The QServlet request
     * @param startResult  Result of the current request wrt this interview
     * @return The new HTMLMainFrame value
     * @exception Exception if something goes wrong
     */
    protected HTMLMainFrame startSurvey(HttpServletRequest request,
            String respId, String lfd, String surveyName, PrintWriter out,
            RequestParams params, JavaSession session,
            QServletRequest qRequest, SURVEYSTARTRESULT startResult)
            throws Exception {
        // Only accept success for existing interviews
        if (startResult == SURVEYSTARTRESULT.success) {
            // Only a success result is downgraded here. Other results already lead to an error
            // page.
            if (ConfigStuff.isWebCati() && qRequest.getCatiHeader() == null) {
                startResult = SURVEYSTARTRESULT.catiheadermissing;
            }

            if (surveyName == null) {
                startResult = SURVEYSTARTRESULT.brokenlink;
            }
        }

        HTMLMainFrame mframe =
            server.createSurvey(
                request, out, surveyName, respId, lfd, session,
                RequestUtils.getStartDefines(params), params.getValue("whitelist"));

        // When no interview can be created, this method writes nothing and returns null.
        if (mframe == null) {
            return null;
        }

        RequestUtils.readDataFile(params, mframe, server.getPresetDataDir());

        // For a password prompt the saved data of this lfd is loaded, so the form is shown within
        // the interview. The preset file is read again after loading, so preset values are applied
        // on top of the stored data.
        if ((startResult == SURVEYSTARTRESULT.enterpassword) ||
            (startResult == SURVEYSTARTRESULT.badpassword)) {
            // if the interview should be resumed, read its data here
            InterviewDataObject data = server.getFileAccess().getData(surveyName, lfd);

            if (data != null) {
                mframe.load(data, params, false, false);
            }

            RequestUtils.readDataFile(params, mframe, server.getPresetDataDir());
            mframe.getInterviewDocument().setExtURLParams(params);
            // _caseid is set to "0" for the interview that shows the password form.
            mframe.getInterviewDocument().getVariableWithoutCheck("_caseid").setText("0");
        }

        // Only a successful start is logged. Every other result still starts the interview in its
        // error mode and then replaces the output with the message.
        if (startResult == SURVEYSTARTRESULT.success) {
            server.logStart(surveyName, lfd, respId);
            mframe.startSurvey(out, params, qRequest, false);
        } else {
            mframe.startSurvey(out, params, qRequest, true);
            abortStart(params, mframe, out, startResult);
        }

        return mframe;
    }

    /**
     * Stop the entering procedure with the correct message
     * @param params           Provided parameters
     * @param mframe           The current interview
     * @param out              The writer to print the information to
     * @param startsurvey_res  The error result when starting the survey
     */
    private void abortStart(RequestParams params, HTMLMainFrame mframe, PrintWriter out, SURVEYSTARTRESULT startsurvey_res) {
        InterviewDocument idoc = mframe.getInterviewDocument();
        InterviewTextEntities ientitities = idoc.getTextEntities();
        String msg = ientitities.getInvalidIdMsg().toString();

        // The invalid ID message is the fallback for every result without its own case, such as
        // idinvalid or brokenlink.
        switch (startsurvey_res) {
            case badinterviewer:
                msg = ientitities.getInvalidInterviewerMsg().toString();
                break;
            case badmixedmode:
                msg = ientitities.getMixedModeMsg().toString();
                break;
            case demoversion:
                msg = ientitities.getDemoversionMsg().toString();
                break;
            case catiheadermissing:
                msg = "Couldn't start cati interview due to missing header information.";
                break;
            case badpassword:
            case enterpassword:
                // The password form is built on the client from the JSON form data and placed into
                // the password-input div.
                msg = "<div id='password-input'></div><script type='text/javascript'>"
                      + "QDot.createPasswordForm("
                      + StringTools.toJson(new PasswordForm(idoc, startsurvey_res, params)) + ", $('#password-input'));"
                      + "</script>";
                break;

            case idclosed:
                msg = ientitities.getIdClosedMsg().toString();
                break;

            case idinvalidstate:
                idoc.writeErrorLog(String.format("RespId in invalid state [%s]", mframe.getRespID()));
                msg = ientitities.getInvalidStateMsg().toString();
                break;

            case inuse:
                msg = ientitities.getInUseMsg().toString();
                break;

            case surveyclosed:
                msg = ientitities.getSurveyClosedMsg().toString();
                break;

            default:
                break;
        }

        server.getAppContext().toErrResponse(out, idoc, msg);
        // The interview exists only to render the message and is removed from memory once the
        // response is written.
        server.removeFromMemory(mframe);
    }

    /**
     * Change to the start page with the selected error message.
     *
     * @param request          The actual request
     * @param params           Encapsulated request parameter
     * @param out              Printwriter to print its information to
     * @param surveyName       The _current_ survey name
     * @param respId           The _current_ respId
     * @param session          The session data
     * @param startDefines     The defines for the current interview
     * @param startsurvey_res  The error code for the result
     */
    private void showErrorPage(HttpServletRequest request, RequestParams params, PrintWriter out, String surveyName,
                               String respId, JavaSession session, String[] startDefines, SURVEYSTARTRESULT startsurvey_res) {
        // Error pages always use lfd "0" and an empty whitelist.
        HTMLMainFrame main = server.createSurvey(request, surveyName, respId, "0", session, startDefines, "", true, false);

        abortStart(params, main, out, startsurvey_res);
    }

    /**
     * Crude method for creating the idRequest object.
     * @param respId  The requested respId
     * @param mode    The provided QCS idmode
     * @return  The idrequest object
     */
    private static IDRequest createIdRequest(String respId, IDMODE mode) {
        IDRequest idRequest = new IDRequest();

        idRequest.id = respId;

        // Any other mode leaves mode as IDRequest sets it, so neither mode branch in process runs
        // for it.
        switch (mode) {
            case MULTI:
            case TEST:
                idRequest.mode = IDRequest.ID_MULTI;
                break;
            case SINGLE:
                idRequest.mode = IDRequest.ID_ONCE;
                break;
            default:
                break;
        }

        return idRequest;
    }

    /**
     * Try to check for the idmode.
     * @param request    The given request
     * @return           In case of an error treated as UNKNONWN
     * @see              IDMODE
     */
    private static IDMODE getIdmode(HttpServletRequest request) {
        try {
            // Any exception from IDMODE.find is mapped to UNKNONWN, which leads to the broken link
            // page.
            return IDMODE.find(request.getParameter("idmode"));
        } catch (Exception idmodeException) {
            return IDMODE.UNKNONWN;
        }
    }

    /**
     * Set the Header object for webcati
     * @param qRequest  The servlet request
     */
    private static void setCatiHeader(QServletRequest qRequest) {
        try {
            String catiHeaderJson = qRequest.getParameter("catiHeader");

            // A missing or empty parameter leaves the header unset. Unparsable JSON is logged and
            // swallowed, so a WebCati start later ends as catiheadermissing.
            if (StringTools.notNullOrEmpty(catiHeaderJson)) {
                qRequest.setCatiHeader(StringTools.fromJson(catiHeaderJson, CatiSysVariables.class));
            }
        } catch (Exception e) {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
        }
    }

    /**
     * urlreplace.lst action: renames query parameters, one pair of old and new key per line
     * @param access      The current access to the ressources
     * @param surveyName  The _current_ survey name
     * @param params      Incoming request parameters
     */
    private static void urlReplace(IResourceAccess access, String surveyName, RequestParams params) {
        try {
            StringList lines = access.getTextResource(surveyName, "urlreplace.lst");

            if (lines != null) {
                for (String line : lines) {
                    Token[] tokens = new TokenConductor(line, null).getTokenArray();

                    // Only lines of exactly two tokens rename a key. Other lines are skipped.
                    if (tokens.length == 2) {
                        params.changeKey(tokens[0].getText(), tokens[1].getText());
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
        }
    }

    /**
     * Try to resume an interview by its encrypted lfd.
     * @return true if the request has been answered
     * @throws Exception if something goes wrong
     */
    private boolean resumeByLfd(
            String surveyName, String lfdParam, String respId, JavaSession session, HttpServletRequest request, HttpServletResponse response, QServletRequest qRequest, PrintWriter out, RequestParams params)
            throws Exception {
        // With no lfd parameter the normal ID handling continues.
        if (StringTools.nullOrEmpty(lfdParam)) {
            return false;
        }

        // 1. decrypt lfd
        String lfd = Utils.decryptLfd(lfdParam);

        if (StringTools.nullOrEmpty(lfd)) {
            // An lfd that cannot be decrypted still answers the request, with the invalid state
            // page.
            startSurvey(request, respId, "0", surveyName, out, params, session, qRequest, SURVEYSTARTRESULT.idinvalidstate);
            return true;
        }

        // 2. find in active interviews
        for (HTMLMainFrame frame : SurveysManager.getInterviews()) {
            // A running interview is reattached only when both lfd and respId match.
            if (frame.getLfd().equals(lfd) && frame.getRespID().equals(respId)) {
                frame.showQ(out, params, qRequest);
                return true;
            }
        }

        // 3. find in db
        Pair<String, String> idData = server.getFileAccess().getCancelledList(surveyName, respId);

        // Correct lfd provided?
        if (!idData.getFirst().equals(lfd)) {
            // An lfd that differs from the saved lfd of this respId is refused with the invalid
            // state page.
            startSurvey(request, respId, lfd, surveyName, out, params, session, qRequest, SURVEYSTARTRESULT.idinvalidstate);
            return true;
        }

        // Resume
        resumeOnce(request, response, surveyName, respId, idData, out, params, session, qRequest);

        return true;
    }

    /**
     * Interview resuming logic. Could be from a link or also case resuming in single mode. Will load the survey data
     * and start from that point. When an error occurs, stop the resuming.
     *
     * @param request          The incoming request
     * @param response         The outgoing response
     * @param surveyName       The _current_ survey name
     * @param respId           The current respId
     * @param idData           The registered lfd and the interview data to load
     * @param out              The writer to print the data to
     * @param params           The request parameters
     * @param session          The session information
     * @param qRequest         The QServlet request
     * @exception Exception    if something ungood happens
     */
    private void resumeOnce(
        HttpServletRequest request, HttpServletResponse response, String surveyName, String respId, Pair<String, String> idData,
        PrintWriter out, RequestParams params, JavaSession session, QServletRequest qRequest)
        throws Exception {
        try {
            HTMLMainFrame mframe =
                server.createSurvey(
                    request, response, surveyName, respId, idData.getFirst(),
                    session, RequestUtils.getStartDefines(params),
                    params.getValue("whitelist"));

            if (mframe == null) {
                return;
            }

            // The stored lfd and the second value of the pair select which saved data is loaded.
            InterviewDataObject data = server.getFileAccess().getData(surveyName, respId, idData.getFirst(), false, true, idData.getSecond());

            mframe.load(data, params);
            RequestUtils.readDataFile(params, mframe, server.getPresetDataDir());
            mframe.getInterviewDocument().setExtURLParams(params);
            // Startup runs after the data, preset file and URL parameters are in place.
            mframe.getInterviewDocument().performStartup(qRequest, true, true);
            mframe.setPBar();
            mframe.showQ(out, params, qRequest);
        } catch (CatiRequestFailedException e) {
            InterviewDocument interview = e.getInterview();
            server.getAppContext().toErrResponse(out, interview, e.getHtmlOutput());
            interview.writeErrorLog(e.getMessage());
            APIAccess.logNoticeListCreate(e);
        }
    }

    /**
     * Compare the password constraints with the password given as a request parameter, if needed.
     *
     * @param request    The incoming request
     * @param idAccess   The access object to use
     * @param surveyName The _current_ survey name
     * @param respId     The given respId
     * @return The new SURVEYSTARTRESULT value
     */
    public static SURVEYSTARTRESULT checkPassword(
        HttpServletRequest request, IResourceAccess idAccess,
        String surveyName, String respId) {
        String givenPw = request.getParameter("password");

        // Passwords are only checked in CAWI mode
        if (ConfigStuff.getMixedMode() == MIXEDMODE.CAWI) {
            String surveyPw = idAccess.getIdPassword(surveyName, respId);

            // No stored password means no check. Otherwise the stored value is compared with the
            // hash of the given one.
            if (StringTools.notNullOrEmpty(surveyPw) &&
                !surveyPw.equals(EncryptUtils.getPwHash(givenPw))) {
                // With no password parameter the user is asked to enter one. A wrong password
                // gives badpassword.
                return givenPw != null ? SURVEYSTARTRESULT.badpassword
                                       : SURVEYSTARTRESULT.enterpassword;
            }
        }

        // null means the start may go on without a password page.
        return null;
    }

}
