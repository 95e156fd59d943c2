/*
 * Answers JSON requests for two actions: returning the states of given ids in one survey, or
 * listing the caller's surveys. The action query parameter decides how the body is parsed. The
 * credentials in the body are then checked, and only after that is any survey data read. Each
 * failure writes one JSON error frame and stops. The server's file access is fetched once in the
 * constructor and shared by every call.
 */
package de.jalvivan.q.maildispatcher;

import de.jalvivan.q.webcati.model.Survey;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.USERROLE;
import quabedex.base.filesystem.DataIdentifier;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.model.http.RequestFrame;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.StringTools;
import quabedex.html.server.JsonRequestHandler;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.LoginID;

public class MailDispatcherRequestHandler {
    private final SurveyServer server;
    private final IResourceAccess ressourceAccess;

    public MailDispatcherRequestHandler(SurveyServer server) {
        this.server = server;
        this.ressourceAccess = server.getFileAccess();

    }

    /**
     * Parses the body into the type the action needs. getidstates must yield a
     * GetIdStatesRequestFrame so that handleRequest can cast it later. Any parse error is printed
     * and gives null, which the caller answers as a bad request.
     */
    private static RequestFrame getRequestFrame(HttpServletRequest request, MAILDISPATCHER_ACTION action) {
        RequestFrame frame = null;
        try {
            switch (action) {
                case getidstates:
                    frame = StringTools.fromJson(request.getReader(), GetIdStatesRequestFrame.class);
                    break;
                case getsurveylist:
                    frame = StringTools.fromJson(request.getReader(), RequestFrame.class);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frame;
    }

    public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
        String action = request.getParameter("action");
        MAILDISPATCHER_ACTION mailDispatcherAction;
        try {
            // A missing parameter throws on toLowerCase and an unknown name throws in valueOf, and
            // both are answered as bad request. Lower-casing lets "GetIdStates" match getidstates.
            mailDispatcherAction = MAILDISPATCHER_ACTION.valueOf(action.toLowerCase());
        } catch (Exception e) {
            respondErrBadRequest(response);
            return;
        }
        RequestFrame frame = getRequestFrame(request,mailDispatcherAction);
        if (frame == null) {
            respondErrBadRequest(response);
            return;
        }

        LoginID id = LoginID.checkLogin(frame.getCompany(), frame.getName(), frame.getPassword(), ressourceAccess);
        // The login is logged before the rights check, so a user rejected below for lacking rights
        // still appears in the log.
        if (id != null)
            ressourceAccess.addServerLog(LOGLEVEL.INFO, String.format("%s/%s logged in through Q. Mailer", id.getCompany(), id.getName()));
        // Only admins and users with the reduced role pass. An unknown login gets reason
        // "missing", and a known one without rights gets "!rights".
        if (id == null || (!id.isAdmin() && !id.hasRole(USERROLE.reduced))) {
            String reason = id == null ? "missing" : "!rights";
            JsonRequestHandler.writeAsJson(response, new ResponseFrame(String.format("%s (%s)", Resources.getResourceString("ERR_LOGIN_INCORRECT"), reason)));
            return;
        }
        switch (mailDispatcherAction) {
            case getidstates:
                // The requested survey must be among those listed for this login, otherwise the
                // reply is a bad request.
                if (!hasSurvey(id, ((GetIdStatesRequestFrame) frame).getSurvey())) {
                    respondErrBadRequest(response);
                    break;
                }
                getIdStates(response, (GetIdStatesRequestFrame) frame);
                break;
            case getsurveylist:
                getSurveylist(response, id);
                break;
            default:
                respondErrBadRequest(response);
        }
    }

    private boolean hasSurvey(LoginID id, String survey) {
        for (String surveyId : ressourceAccess.getSurveyList(id).getStrings()) {
            if (surveyId.equals(survey))
                return true;
        }
        return false;
    }

    private static void respondErrBadRequest(HttpServletResponse response) {
        JsonRequestHandler.writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
    }

    /**
     * An id found in both lists ends with its multi entry, because that one is put second. An id
     * found in neither list is left out of the reply map.
     */
    public void getIdStates(HttpServletResponse response, GetIdStatesRequestFrame requestFrame) {
        String survey = requestFrame.getSurvey();
        Map<String, IdStateResponse> stateRespMap = new HashMap<>();

        Map<String, IDEntry> singleIdMap = new HashMap<>();
        // Keyed by respid so each requested id is looked up directly. A later entry with the same
        // respid replaces an earlier one.
        for (IDEntry idEntry : server.getIdAccess(survey).getIdList(survey, false)) {
            singleIdMap.put(idEntry.getRespid(), idEntry);
        }
        Map<String, IDEntry> multiIdMap = new HashMap<>();
        for (IDEntry idEntry : server.getIdAccess(survey).getIdList(survey, true)) {
            multiIdMap.put(idEntry.getRespid(), idEntry);
        }

        for (String id : requestFrame.getIds()) {
            if (singleIdMap.containsKey(id))
                stateRespMap.put(id, new IdStateResponse(id, singleIdMap.get(id).getState()));
            if (multiIdMap.containsKey(id)) {
                IdStateResponse stateResp = new IdStateResponse(id, true);
                stateResp.setMulti(true);
                int numBrk = 0, numCmpl = 0;
                // Each dataset counts once. For example, datasets marked break, complete, complete
                // give numBrk 1 and numCmpl 2.
                for (DataIdentifier di : server.getIdAccess(survey).getDIList(survey, id)) {
                    if (di.isBrkDat) numBrk++;
                    else numCmpl++;
                }
                stateResp.setNumBrk(numBrk);
                stateResp.setNumCmpl(numCmpl);
                stateRespMap.put(id, stateResp);
            }
        }
        JsonRequestHandler.writeAsJson(response, new ResponseFrame(stateRespMap));
    }

    /**
     * Surveys whose settings are null are skipped. A title is set only when it is non-empty, so
     * otherwise the Survey keeps whatever title its constructor gives.
     */
    public void getSurveylist(HttpServletResponse response, LoginID id) {
        List<Survey> resultList = new LinkedList<>();

        for (String surveyId : ressourceAccess.getSurveyList(id).getStrings()) {
            SurveySettings settings = ressourceAccess.getSurveySettings(surveyId);
            if (settings != null) {
                Survey survey = new Survey(surveyId);
                String title = settings.getTitle();
                if (StringTools.notNullOrEmpty(title))
                    survey.setTitle(title);
                survey.setActive(settings.getActive());
                resultList.add(survey);
            }
        }
        JsonRequestHandler.writeAsJson(response, new ResponseFrame(resultList));
    }
}
