/*
 * Serves the admin actions of a WebCATI client. handleRequest reads the "action" parameter and has
 * getRequestFrame parse the body into the frame type that action needs. It then checks that the
 * caller is an admin and hands off to one handler per action. Each handler validates its frame,
 * works through the shared IResourceAccess or SurveyServer, and writes a single ResponseFrame
 * carrying either data or an error text. The screen actions and postEdit share
 * fetchPostEditInterview, which finds the running interview for a survey and case id under the
 * server's session lock, or reopens the case from stored data in post-edit mode.
 */
package de.jalvivan.q.webcati;

import de.jalvivan.q.webcati.enums.WEBCATI_ACTION;
import de.jalvivan.q.webcati.model.ChangeQuotaRequestFrame;
import de.jalvivan.q.webcati.model.ConnectProjectsRequestFrame;
import de.jalvivan.q.webcati.model.DeleteCasesByRespidRequestFrame;
import de.jalvivan.q.webcati.model.DiscardAddressLabelsRequestFrame;
import de.jalvivan.q.webcati.model.GetQuotaRequestFrame;
import de.jalvivan.q.webcati.model.GetScreenRequestFrame;
import de.jalvivan.q.webcati.model.GetScreenlistRequestFrame;
import de.jalvivan.q.webcati.model.Interview;
import de.jalvivan.q.webcati.model.Quota;
import de.jalvivan.q.webcati.model.Screen;
import de.jalvivan.q.webcati.model.Survey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.USERROLE;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.CatiSettings;
import quabedex.base.json.model.DeleteCasesPage;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.model.http.RequestFrame;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.JsonRequestHandler;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.JavaSession;
import quabedex.html.server.login.LoginID;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.quotas.QuotaEntity;
import quabedex.interview.quotas.QuotaSortingDefinition;
import quabedex.interview.screens.QScreen;
import quabedex.tokenizer.tokens.Token;

/**
 * One instance holds no per-request state beyond the two final fields, so every request is served
 * only from its own arguments plus the server and resource access.
 */
public class WebCatiRequestHandler {
    private final SurveyServer server;
    /**
     * Taken from the server once in the constructor; quota, survey settings, case data and logging
     * calls all go through it.
     */
    private final IResourceAccess ressourceAccess;

    public WebCatiRequestHandler(SurveyServer surveyServer) {
		server = surveyServer;
		ressourceAccess = server.getFileAccess();
	}
    
    /**
     * Returns null when parsing throws or when a getscreen request has neither a body nor all
     * three query parameters, and handleRequest answers null with ERR_BAD_REQUEST. Only postedit
     * turns a missing body into an empty frame, because postEdit reads its inputs from request
     * parameters instead.
     */
    private static RequestFrame getRequestFrame(HttpServletRequest request, WEBCATI_ACTION action) {
        RequestFrame frame = null;
        String caseid = null, screenName = null;
        GetScreenRequestFrame getScreenFrame = null;
        try {
            switch (action) {
                case getcurrentinterviews:
                case getsurveylist:
                case getfinishcodes:
                    // These three actions carry at most a survey name, so the plain RequestFrame
                    // is enough.
                    frame = StringTools.fromJson(request.getReader(), RequestFrame.class);
                    break;
                case postedit:
                    // a missing or unreadable body is allowed here
                    try {
                        frame = StringTools.fromJson(request.getReader(), RequestFrame.class);
                    } catch (Exception e) {
                    }
                    if (frame == null) {
                        frame = new RequestFrame();
                    }
                    break;
                case getquota:
                    frame = StringTools.fromJson(request.getReader(), GetQuotaRequestFrame.class);
                    break;
                case changequota:
                    frame = StringTools.fromJson(request.getReader(), ChangeQuotaRequestFrame.class);
                    break;
                case connectprojects:
                    frame = StringTools.fromJson(request.getReader(), ConnectProjectsRequestFrame.class);
                    break;
                case deletecasesbyrespid:
                    frame = StringTools.fromJson(request.getReader(), DeleteCasesByRespidRequestFrame.class);
                    break;
                case discardaddresslabels:
                    frame = StringTools.fromJson(request.getReader(), DiscardAddressLabelsRequestFrame.class);
                    break;
                case getscreen:
                    frame = StringTools.fromJson(request.getReader(), GetScreenRequestFrame.class);
                    // A null result here means the body held no JSON object, as with a plain GET
                    // carrying only query parameters.
                    if (frame == null) {
                        // fall back to query parameters
                        String surveyName = request.getParameter("survey");
                        caseid = request.getParameter("caseid");
                        screenName = request.getParameter("screen");
                        // Leaving frame null makes handleRequest reject the request, so a partial
                        // set of parameters never reaches getScreen.
                        if (StringTools.anyNullOrEmpty(surveyName, caseid, screenName))
                            break;
                        getScreenFrame = new GetScreenRequestFrame(surveyName);
                        frame = getScreenFrame;
                        getScreenFrame.setScreen(screenName);
                        getScreenFrame.setCaseid(caseid);
                    }
                    break;
                case getscreenlist:
                    frame = StringTools.fromJson(request.getReader(), GetScreenlistRequestFrame.class);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frame;
    }

    /**
     * Order is action, frame, then login: an unknown action or unparsable body is answered with
     * ERR_BAD_REQUEST before the admin check runs. Each case casts the frame to the subtype that
     * getRequestFrame chose for the same action.
     */
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, LoginID loginID) {
        String paramAction = request.getParameter("action");
        WEBCATI_ACTION action = null;
        try {
            // A missing action parameter makes paramAction null, and the resulting exception takes
            // the same bad-request path as an unknown name. Matching ignores case because the name
            // is lowercased before the lookup.
            action = WEBCATI_ACTION.valueOf(paramAction.toLowerCase());
        } catch (Exception e) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
            return;
        }

        RequestFrame frame = getRequestFrame(request, action);
        if (frame == null) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
            return;
        }

        // A null loginID means no login at all; logged-in callers without admin rights get the
        // same reply.
        if (loginID == null || !loginID.isAdmin()) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_LOGIN_INCORRECT")));
            return;
        }

        switch (action) {
            case getcurrentinterviews:
                getRunningInterviews(response);
                break;
            case getsurveylist:
                getSurveylist(response);
                break;
            case getfinishcodes:
                getFinishCodes(request, response, frame);
                break;
            case postedit:
                postEdit(request, response);
                break;
            case getquota:
                getQuota(response, (GetQuotaRequestFrame)frame);
                break;
            case changequota:
                changeQuota(response, loginID, (ChangeQuotaRequestFrame)frame);
                break;
            case connectprojects:
                connectProjects(response, (ConnectProjectsRequestFrame)frame);
                break;
            case deletecasesbyrespid:
                deleteCasesByRespid(response, loginID, (DeleteCasesByRespidRequestFrame)frame);
                break;
            case discardaddresslabels:
                discardAddressLabels(response, (DiscardAddressLabelsRequestFrame)frame);
                break;
            case getscreen:
                getScreen(request, response, (GetScreenRequestFrame)frame);
                break;
            case getscreenlist:
                getScreenlist(request, response, (GetScreenlistRequestFrame)frame);
                break;
            default:
                JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
                break;
        }
    }

    /**
     * Changes in the frame are matched by quota name, so quotas not named in the frame stay
     * untouched. The current value takes a relative change, while target and desc take absolute
     * new values. Stored changes are written through changeQuota only when no error occurred, and
     * the reply lists the changed quotas.
     */
    public void changeQuota(HttpServletResponse response, LoginID loginID, ChangeQuotaRequestFrame frame) {
        String surveyName = frame.getSurvey();
        if (StringTools.nullOrEmpty(surveyName)) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
            return;
        }
        
        Map<String, QuotaEntity> changed = new HashMap<>();
        String err = null;
        boolean isErr = false;
        for (QuotaEntity quota : ressourceAccess.getQuotaList(surveyName)) {
            Quota quotaChanged;
            int currentChange, newTarget;
            String newDesc;
            // Relies on Quota equality by name, since the probe object is built from the name
            // alone.
            int idx = frame.getQuotas().indexOf(new Quota(quota.getName()));
            if (idx >= 0) {
                quotaChanged = frame.getQuotas().get(idx);
                currentChange = quotaChanged.getCurrent() != null ? quotaChanged.getCurrent().intValue() : 0;
                if (currentChange != 0) {
                    // Current is shifted by the delta, not replaced: current 10 with a change of
                    // -3 becomes 7, while a change of -12 gives -2 and reports ERR_RANGE_LOWER_0
                    // for that quota.
                    quota.current += currentChange;
                    if (quota.current < 0) {
                        err = String.format("%s [%s -> current]", Resources.getResourceString("ERR_RANGE_LOWER_0"), quota.getName());
                        isErr = true;
                    }
                    changed.put(quota.name, quota);
                }
                // A null target keeps the stored one, so the comparison below finds no change.
                newTarget = quotaChanged.getTarget() != null ? quotaChanged.getTarget().intValue() : quota.target;
                if (newTarget != quota.target) {
                    // The !isErr guard keeps the first error text when current already went
                    // negative for this quota.
                    if (!isErr && newTarget < 0) {
                        err = String.format("%s [%s -> target]", Resources.getResourceString("ERR_RANGE_LOWER_0"), quota.getName());
                        isErr = true;
                    }
                    quota.target = newTarget;
                    changed.put(quota.name, quota);
                }
                newDesc = quotaChanged.getDesc();
                // A null desc means "leave unchanged"; an empty string still replaces the stored
                // text.
                if (newDesc != null && (  quota.desc == null || !quota.desc.equals(newDesc))) {
                    quota.desc = newDesc;
                    changed.put(quota.name, quota);
                }
            }
            // Stops at the first quota with an error; entries already in changed are then not
            // written out.
            if (isErr) {
                break;
            }
        }
        if (isErr) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(err));
            return;
        }
        // Skipping the write when nothing differs avoids a store call for a request that changed
        // nothing.
        if (!changed.isEmpty()) {
            ressourceAccess.changeQuota(loginID, surveyName, changed);
        }
        ResponseFrame responseFrame = new ResponseFrame(changed.values());
        JsonRequestHandler.writeAsJson(response, responseFrame);
    }

    /**
     * Stores the CATI project link for a survey in its settings. All eight fields are required,
     * and an existing link is replaced only when the frame asks to overwrite.
     */
    public void connectProjects(HttpServletResponse response, ConnectProjectsRequestFrame frame) {
        Long customerGop = frame.getCustomerGop();
        String customerId = frame.getCustomerId();
        Boolean papi = frame.isPapi();
        String qServ = frame.getqServ();
        Long studyGop = frame.getStudyGop();
        String studyId = frame.getStudyId();
        String surveyName = frame.getSurvey();
        String url = frame.getUrl();

        // Boxed values are checked for null here, so the setters below never receive a missing gop
        // or papi flag.
        if (StringTools.anyNullOrEmpty( surveyName, customerId, qServ, studyId, url ) || studyGop == null || customerGop == null || papi == null) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
            return;
        }

        if (!ressourceAccess.surveyExists(surveyName)) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(String.format("%s [%s]", Resources.getResourceString("ERR_SURVEY_UNKNOWN"), surveyName)));
            return;
        }

        SurveySettings settings = ressourceAccess.getSurveySettings(surveyName);
        if (settings == null) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), "config.json")));
            return;
        }
        
        // Any existing CatiSettings counts as already assigned, whatever its contents.
        if (!frame.getOverwrite() && settings.getCatiSettings() != null) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(String.format("%s [%s]", Resources.getResourceString("ERR_ASSIGNED"), surveyName)));
            return;
        }

        CatiSettings catiSettings = new CatiSettings();
        catiSettings.setCustomerGop(customerGop);
        catiSettings.setCustomerId(customerId);
        catiSettings.setIsPapi(papi);
        catiSettings.setqServ(qServ);
        catiSettings.setStudyGop(studyGop);
        catiSettings.setStudyId(studyId);
        catiSettings.setUrl(url);

        // A false return from the store is reported as ERR_UNKNOWN with no further detail.
        if (!ressourceAccess.setCatiSettings(surveyName, catiSettings)) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_UNKNOWN")));
            return;
        }
        ResponseFrame responseFrame = new ResponseFrame(true);
        JsonRequestHandler.writeAsJson(response, responseFrame);
    }
    
    /**
     * The null check guards direct callers; handleRequest already rejects a null frame. Success
     * returns the whole result page, and failure returns only its message.
     */
    public void deleteCasesByRespid(HttpServletResponse response, LoginID loginID, DeleteCasesByRespidRequestFrame frame) {
        if (frame == null) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
            return;
        }

        DeleteCasesPage page = ressourceAccess.deleteCasesByRespid( loginID, frame.getSurvey(), frame.getRespids());

        JsonRequestHandler.writeAsJson(response, page.isSuccess() ? new ResponseFrame(page) : new ResponseFrame(page.getMsg()));
    }
    
    public void discardAddressLabels(HttpServletResponse response, DiscardAddressLabelsRequestFrame frame) {
        Long studyGop = frame.getStudyGop();
        
        if (studyGop == null) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
            return;
        }
        // Address label lists are keyed by study gop, so at most one list is dropped. A gop with
        // no list still counts as success.
        // the lists exist only in a WebCATI build; elsewhere there is nothing to discard
        AddressLabels removed = server.getAddressLabelLists() == null ? null : server.getAddressLabelLists().remove(studyGop);
        // Success is reported even when nothing was removed; only the text tells the two cases
        // apart.
        ResponseFrame responseFrame = new ResponseFrame(true);
        responseFrame.setData(String.format("Addresslabels from %s study discarded", removed == null ? "no": "1"));
        JsonRequestHandler.writeAsJson(response, responseFrame);
    }

    /**
     * Filters the survey's quotas by state and query, sorts them by the given keys, and returns
     * one page. The total in the reply counts every match before paging, so a client can work out
     * the page count.
     */
    public void getQuota(HttpServletResponse response, GetQuotaRequestFrame frame) {
        String surveyName = frame.getSurvey();
        String query = frame.getQuery();
        String state = frame.getState();
        Integer limit = frame.getLimit();
        Integer page = frame.getPage();
        QuotaSortingDefinition[] sort = frame.getSort();
        boolean openOnly = false;
        boolean closedOnly = false;
        // Any state other than "open" or "closed" leaves both flags false and applies no state
        // filter.
        if (state != null) {
            openOnly = state.equals("open");
            closedOnly = state.equals("closed");
        }

        // Page numbers start at 1, and a limit below 1 is refused here.
        if (StringTools.nullOrEmpty(surveyName) 
                || page == null 
                || limit == null 
                || page.intValue() < 1 
                || limit.intValue() < 1) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
            return;
        }
        
        LinkedList<QuotaEntity> allQuotas = ressourceAccess.getQuotaList(surveyName);
        List<QuotaEntity> selectedQuotas = new ArrayList<>();
        for (QuotaEntity q : allQuotas) {
            boolean match = true;
            if (openOnly && !q.isOpen()) {
                match = false;
            }
            if (closedOnly && q.isOpen()) {
                match = false;
            }
            if (query != null && !q.matches(query)) {
                match = false;
            }
            if (match) {
                selectedQuotas.add(q);
            }
        }
        int total = selectedQuotas.size();
        // Every key is checked before sorting, so a malformed key fails the request instead of the
        // sort.
        if (sort != null && sort.length > 0) {
            for (QuotaSortingDefinition def : sort) {
                if (def.getDirection() == null || def.getProperty() == null) {
                    JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
                    return;
                }
            }
            // Keys are applied in order; a later key decides only when all earlier ones compare
            // equal.
            selectedQuotas.sort((q1, q2) -> {
                int res = 0;
                for (QuotaSortingDefinition def : sort) {
                    res = q1.compare(q2, def);
                    if (res != 0) {
                        break;
                    }
                }
                return res;
            }
            );
        }
        if (limit.intValue() > 0) {
            // The slice spans [(page-1)*limit, page*limit). With 25 matches and limit 10, page 3
            // gives 20..30, cut to 20..25 for five items; page 4 gives a start of 30, past the end
            // of 25, so the list is emptied.
            int startIdx = (page.intValue() - 1) * limit.intValue();
            int endIdx = page.intValue() * limit.intValue();
            if (endIdx > selectedQuotas.size()) {
                endIdx = selectedQuotas.size();
            }
            if (startIdx > endIdx) {
                selectedQuotas.clear();
            } else {
                selectedQuotas = selectedQuotas.subList(startIdx, endIdx);
            }
        }
        ResponseFrame responseFrame = new ResponseFrame(selectedQuotas);
        responseFrame.setTotal(total);
        JsonRequestHandler.writeAsJson(response, responseFrame);
    }

    /**
     * Lists every survey that has readable settings, with title, active flag and CATI link. A
     * LoginID with the full role is built here, so the listing does not depend on the caller's own
     * login.
     */
    public void getSurveylist(HttpServletResponse response) {
        List<Survey> models = new ArrayList<>();
        LoginID id = new LoginID();
        id.setRole(USERROLE.full);
        for (String s : ressourceAccess.getSurveyList(id).getStrings()) {
            Survey survey = new Survey(s);
            SurveySettings settings = ressourceAccess.getSurveySettings(s);
            // Surveys whose settings cannot be read are left out of the reply rather than failing
            // it.
            if (settings == null) {
                continue;
            }
            String title = settings.getTitle();
            if (StringTools.notNullOrEmpty(title)) {
                survey.setTitle(title);
            }
            survey.setActive(settings.getActive());
            survey.setCatiStudy(settings.getCatiSettings());
            models.add(survey);
        }
        ResponseFrame responseFrame = new ResponseFrame(models);
        JsonRequestHandler.writeAsJson(response, responseFrame);
    }

    /**
     * Renders one named screen of the case as HTML. An unknown screen name gives a null QScreen,
     * which throws inside showScreen and is answered there with the generic error frame.
     */
    public void getScreen(HttpServletRequest request, HttpServletResponse response, GetScreenRequestFrame frame) {
        MainframeFetchResult res = fetchPostEditInterview(request, frame.getSurvey(), frame.getCaseid());
        // A null frame always comes with at least one message in err from the fetch path, and the
        // first one is shown.
        if (res.m == null) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(res.err.get(0)));
            return;
        }
        QScreen qScreen = res.m.getInterviewDocument().getScreen(frame.getScreen());
        showScreen(response, qScreen, null);
    }
    
    /**
     * Writes the screen's HTML straight into the response writer. A non-null AssertionResult
     * renders the screen with its validation result, as postEdit does after failed checks.
     */
    private void showScreen(HttpServletResponse response, QScreen qScreen, AssertionResult ar) {
        try {
            // Conditions are initialised before rendering so that showQ works on current answers.
            qScreen.initConditions();
            qScreen.showQ(response.getWriter(), ar, SCREENRENDERREASON.postedit, null);
        } catch (Exception e) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame("Unexpected exception."));
            return;
        }
    }

    /**
     * Lists the screens of the case in document order as name and question text. The visited and
     * tagged flags each narrow the list only when sent as true.
     */
    public void getScreenlist(HttpServletRequest request, HttpServletResponse response, GetScreenlistRequestFrame frame) {
        MainframeFetchResult res = fetchPostEditInterview(request, frame.getSurvey(), frame.getCaseid());
        if (res.m == null) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(res.err.get(0)));
            return;
        }

        boolean visitedOnly = Boolean.TRUE.equals(frame.getVisited());
        boolean taggedOnly = Boolean.TRUE.equals(frame.getTagged());
        
        List<Screen> screens = new LinkedList<>();
        
        for (QScreen s : res.m.getInterviewDocument().getOrderedScreenList().values()) {
            boolean match = true;
            if (match && visitedOnly && !s.isVisited()) {
                match = false;
            }
            // "Tagged" is tested as the screen being open to post-editing.
            if (match && taggedOnly && !s.isPostEditable()) {
                match = false;
            }
            if (match) {
                screens.add(new Screen(s.getName(), s.getQText()));
            }
        }
        
        ResponseFrame responseFrame = new ResponseFrame(screens);
        JsonRequestHandler.writeAsJson(response, responseFrame);
    }

    /**
     * Turns the survey's reporting config into a map from each finish status to the set parsed
     * from its value. Statuses with an empty value are dropped, and the LinkedHashMap keeps the
     * config's key order.
     */
    public void getFinishCodes(HttpServletRequest request, HttpServletResponse response, RequestFrame frame) {
        ReportingConfig reportingConfig = ressourceAccess.getReportingConfig(frame.getSurvey());
        if (reportingConfig == null) {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), "reporting.json")));
            return;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        Map<String, String> finished = reportingConfig.getFinished();
        for (String status : finished.keySet()) {
            String finishedStatus = finished.get(status);
            if (StringTools.notNullOrEmpty(finishedStatus)) {
                map.put(status, ReportingConfig.toHashSet(finishedStatus));
            }
        }
        ResponseFrame responseFrame = new ResponseFrame(map);
        JsonRequestHandler.writeAsJson(response, responseFrame);
    }

    /**
     * Reports every interview frame the server currently holds, one Interview model per frame.
     */
    public void getRunningInterviews(HttpServletResponse response) {
        List<Interview> models = new LinkedList<>();
        
        for (HTMLMainFrame frame : server.getAllHtmlMainFrames()) {
            models.add(new Interview(frame));
        }
        ResponseFrame res = new ResponseFrame(models);
        JsonRequestHandler.writeAsJson(response, res);
    }

    /**
     * Takes a submitted post-edit form: the case id comes from "lfd", the survey from "survey" and
     * the screen from the form field "qname". The answers are captured into the interview document
     * and the whole document is validated. An invalid result sends the screen back with its
     * messages, while a valid one sends true.
     */
    public void postEdit(HttpServletRequest request, HttpServletResponse response) {
        QServletRequest qServletRequest = new QServletRequest(request);
        RequestParams paramsFetched = new RequestParams(qServletRequest);

        String lfd = request.getParameter("lfd");
        String surveyName = request.getParameter("survey");
        String screenName = paramsFetched.getValue("qname");
        
        if (StringTools.anyNullOrEmpty(lfd, surveyName,screenName)) {
            sendResponse(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
            return;
        }
        
        MainframeFetchResult res = fetchPostEditInterview(request, surveyName,lfd);
        if (res.m == null) {
            sendResponse(response, new ResponseFrame(res.err.get(0)));
            return;
        }
        InterviewDocument iDoc = res.m.getInterviewDocument();
        QScreen qScreen = iDoc.getScreen(screenName);
        if (qScreen == null) {
            sendResponse(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
            return;
        }

        // The submit count and the CATI navigation event come before data capture, so they are
        // recorded even when validation then fails.
        qScreen.incSubmits();
        qScreen.sendCatiNavigationEvent(screenName, false);
        qScreen.getContent().captureData(paramsFetched, iDoc, true);
        AssertionResult ar = qScreen.getOwner().validate();
        // Clearing exit keeps the check result from ending the interview; the case stays open for
        // further edits.
        ar.exit = false;
        if (!ar.isValid()) {
            showScreen(response, qScreen, ar);
            return;
        }
        sendResponse(response, new ResponseFrame(true));
    }
    
    /**
     * Picks HTML or JSON output from the global configuration, so post-edit replies match the
     * client in use.
     */
    private void sendResponse(HttpServletResponse response, ResponseFrame responseFrame) {
        if (ConfigStuff.isHtmlVersion()) {
            JsonRequestHandler.writeAsHtml(response, responseFrame.toHtml());
        } else {
            JsonRequestHandler.writeAsJson(response, responseFrame);
        }
    }

    /**
     * Returns a result whose frame is set on success, or null with a message in err. The session
     * lock for survey and case is held during lookup or reopening, and the finally block releases
     * it even when an exception escapes.
     */
    private MainframeFetchResult fetchPostEditInterview(HttpServletRequest request, String surveyName, String lfd) {
        MainframeFetchResult res = new MainframeFetchResult();
        try {
            server.lockSession(surveyName, lfd);
            JavaSession jSession = JavaSession.from(request);
            res = new MainframeFetchResult();
            // Finding the frame also touches it; the dates and durations are updated so the
            // post-edit time is counted.
            res.m = server.getHtmlMainFrameByLfdAndTouch(surveyName, lfd, jSession);
            if (res.m != null) {
                res.m.updateLastActionDate();
                res.m.getInterviewDocument().updateDuration();
                res.m.getInterviewDocument().updateDurationPp();
            } else {
                // No live interview exists for this case, so it is rebuilt from stored data.
                res.m = openCase4pp(request, surveyName, lfd, res.err);
            }
        } catch (Exception e) {
            // The exception is logged to the survey log and the console, and the caller receives
            // only this message.
            res.err.add("Unexpected exception occured during WebCatiRequestHandler.fetchPostEditInterview(). See application server console logs for details."); 
            ressourceAccess.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Unexpected exception occured during WebCatiRequestHandler.fetchPostEditInterview(). See application server console logs for details.");
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
        } finally {
            server.unlockSession(surveyName, lfd);
        }
        return res;
    }
    
    /**
     * Rebuilds an interview for a stored case: it reads the case data, creates a survey frame with
     * the case's defines and whitelist, loads the data, and runs startup. Finally it switches the
     * document to post-edit mode. Any failure adds a message to err and returns null.
     */
    private HTMLMainFrame openCase4pp(HttpServletRequest request, String surveyName, String lfd, List<String> err) {
        JavaSession jSession = JavaSession.from(request);
        QServletRequest qServletRequest = new QServletRequest(request);
        RequestParams params = new RequestParams(qServletRequest);

        InterviewDataObject data = ressourceAccess.getData(surveyName, lfd);
        if (data == null) {
            err.add("Case doesn't exist.");
            return null;
        }
        String r = data.getRespID();
        // When the lookup with the fourth argument true yields nothing, it is repeated with false.
        if (ressourceAccess.getData(surveyName, r, lfd, true, false, null) == null) {
            ressourceAccess.getData(surveyName, r, lfd, false, false, null);
        }
        // The stored defines string is split into tokens, and only each token's text is passed to
        // createSurvey.
        Token[] tokens = Token.split(data.getDefines());
        String[] defines = new String[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            defines[i] = tokens[i].getText();
        }
        HTMLMainFrame m = server.createSurvey(request, surveyName, data.getRespID(), lfd, jSession, defines, data.getWhitelist(), false, true);
        try {
            m.load(data, params, true, false);
        } catch (Exception e) {
            err.add("Couldn't load case's datafile.");
            return null;
        }
        InterviewDocument iDoc = m.getInterviewDocument();
        // Startup runs only after loading, so it starts from the case's stored answers.
        iDoc.performStartup(qServletRequest, false, false);
        iDoc.setInPostEditMode(true);
        return m;
    }
}
