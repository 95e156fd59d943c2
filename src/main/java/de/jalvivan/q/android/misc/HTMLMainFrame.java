/*
 * Drives one survey interview in an HTML front end. The constructor loads the survey script
 * through the owner's file access, builds screen properties from the survey template and
 * languages, and creates an InterviewDocument that calls back into this object as its MainFrame.
 * Navigation calls look up the screen for currentQuestion and let it render to the given writer,
 * so currentQuestion must first be set by setCurrentQuestion or load. finished and timeout close
 * the interview: they set the exit and resume variables, write the data object and media through
 * the owner's file access when write allows it, and log the outcome.
 */
package de.jalvivan.q.android.misc;

import de.jalvivan.q.android.MainFrameCore;
import de.jalvivan.q.android.services.Licensing;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import quabedex.base.ApplicationContext;
import quabedex.base.MainFrame;
import quabedex.base.StringList;
import quabedex.base.colmap.Colmap;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.SurveySettings;
import quabedex.html.qview.HTMLProperties;
import quabedex.html.qview.HTMLQScreen;
import quabedex.html.qview.HTMLTemplate;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.JavaSession;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.helpers.QDate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.variables.named.NamedVariable;

/**
 * Bietet als Implementierung von <code>MainFrame</code> eine Schnittstelle zum Interviewobjekt, um z.B. Templates,
 * Screens und weitere benötigte Objekte (einmalig) zu laden.
 *
 */
public class HTMLMainFrame implements MainFrame {

    private ApplicationContext appContext;

    private InterviewDocument interview;

    private Server owner;

    private String surveyName;
    private String respid;
    private String lfd;
    private String currentQuestion;
    private HTMLProperties myScreenProperties;

    private QDate startDate;
    private QDate lastActionDate;

    /**
     * Milliseconds timestamp of the last touch call; it stays 0 until touch is first called.
     */
    private long touched;

    public HTMLMainFrame(Server owner, String surveyName, String respid, String lfd, ApplicationContext appContext, String jSessionId, String[] reasons) {
        this.owner = owner;
        this.appContext = appContext;
        this.surveyName = surveyName;
        this.respid = respid;
        this.lfd = lfd;
        // The reasons array goes both to the script reader and, through init, to the
        // InterviewDocument.
        IQdotScriptReader reader = owner.getFileAccess().getScriptReader(surveyName, appContext,reasons);
        init(reader, jSessionId, reasons);
    }

    private void init(IQdotScriptReader reader, String jSessionId, String[] reasons){
        // Without a script only the error is reported: interview, dates and screen properties stay
        // null, so the methods that use them need a reader here.
        if (reader == null) {
            appContext.syntaxErrorOnDebug("fatal skript parsing error");
            return;
        }
        startDate = new QDate();
        updateLastActionDate();
        IResourceAccess resAccess = owner.getFileAccess();
        SurveySettings surveySettings = resAccess.getSurveySettings(surveyName);
        HTMLTemplate template = new HTMLTemplate(resAccess.getTextResource(surveyName, "template.html"));
        // Missing survey settings give an empty language map rather than null.
        Map languages = surveySettings == null ? new LinkedHashMap<>() : surveySettings.getLanguages();
        myScreenProperties = new HTMLProperties(languages);
        myScreenProperties.setTemplate(template);
        // Passes this object as the MainFrame, so the interview calls back into the methods below.
        interview = new InterviewDocument(this, myScreenProperties, reasons, null, JavaSession.NotUsed, reader);
        interview.init(null, false);
    }

    public void startSurvey(PrintWriter out, RequestParams pars, QServletRequest request) throws Exception {
        updateLastActionDate();
        interview.setExtURLParams(pars);
        interview.startInterview(out, pars, request, false);
    }

    public IResourceAccess getIdAccess() {
        return getRessourceAccess();
    }

    @Override
    public IResourceAccess getIdAccess(SurveySettings prefs) {
        return getRessourceAccess();
    }


    public ApplicationContext getAppContext() {
        return appContext;
    }

    public void load(InterviewDataObject ido, RequestParams pars) throws Exception {
        // Data are loaded before notifyResume. The fields below are then taken from the stored
        // object, so logResume reports the restored lfd and respondent id.
        interview.loadData(ido, pars);
        interview.notifyResume();
        lfd = ido.getLfd();
        respid = ido.getRespID();
        startDate = new QDate(ido.getStartDate());
        currentQuestion = ido.getCurrentQuestion();
        updateLastActionDate();
        owner.logResume(surveyName, lfd, respid);
    }

    public QScreenProperties getScreenProperties() {
        return myScreenProperties ;
    }

    public void triggerNext(PrintWriter out, RequestParams pars, QServletRequest request) throws Exception {
        updateLastActionDate();
        // Before the screen acts, the last action time and the stored duration are refreshed;
        // triggerBack does the same.
        interview.updateDuration();
        QScreen screen = interview.findScreen(currentQuestion);
        screen.triggerNext(out, pars, request);
    }

    public void triggerBack(PrintWriter out, RequestParams pars, QServletRequest request) throws Exception {
        updateLastActionDate();
        interview.updateDuration();
        QScreen screen = interview.findScreen(currentQuestion);
        screen.triggerBack(out, pars, request);
    }

    public void showQ(PrintWriter out, RequestParams pars, QServletRequest request) throws Exception {
        QScreen screen = interview.findScreen(currentQuestion);
        // Rendering is left to the routing entry for the current question, which receives its
        // screen.
        interview.getRouting().find(currentQuestion).perform(out, screen, true, appContext, request);
    }

    public void setCurrentQuestion(String currentQuestion) {
        this.currentQuestion = currentQuestion;
    }

    public boolean write() {
        if (ConfigStuff.isLicenseMode()) {
            // In license mode data are written only for a licensed installation; otherwise always.
            return Licensing.INSTANCE.isLicensed();
        }
        return true;
    }

    public void finished(boolean completed, AssertionResult result, boolean doCompleteAction, boolean idTimeout, boolean showTkResultScreen, boolean scriptError, PrintWriter out) throws Exception {
        interview.setFinishDate();
        boolean writeMedia = true;
        int ret = 0;
        boolean hasResult = false;
        if (result != null) {
            if (result.hasEntities()) {
                ret = result.code;
                hasResult = true;
            }
        }
        int def = interview.getDefaultCmplExitCode();
        // A result with entities wins. Otherwise a completed interview gets the script's default
        // completion code and an incomplete one gets 0. Example: completed with result code 3
        // gives 3, completed without a result gives the default, and cancelled without a result
        // gives 0.
        int exitCondition = completed && (!hasResult) ? def : ret;

        // _resume is 0 for a completed interview and 1 otherwise; it is read back after the
        // completion action below.
        int resume = completed ? 0 : 1;
        NamedVariable var_resume = interview.getVariable("_resume");
        var_resume.getValueHolder().setValue(resume);
        NamedVariable var_finished = interview.getVariable("_finished");
        var_finished.getValueHolder().setValue(exitCondition);
        if (doCompleteAction)
            interview.performCmplAction();
        if (idTimeout) {
            interview.incBreakCount();
        }

        // the completion action may have changed _resume
        boolean interviewFinished = (int)Math.round(var_resume.getValueHolder().getValue()) != 1;
        if(completed) {
            interview.updateQuota();
        }
        if (write()) {
            // getDataObject calls notifyTerminate before building the object, so termination
            // happens before data and media are written.
            InterviewDataObject ido = getDataObject(interviewFinished);
            // Parsed as (writeData() || !interviewFinished) ? false : writeMedia. So writeData() always runs,
            // and media are kept only when it returns false for a finished interview.
            writeMedia = interview.writeData() || !interviewFinished ? false : writeMedia;                           

            owner.getFileAccess().writeInterview(ido, writeMedia);
            if (writeMedia) {
                owner.getFileAccess().capturedMediaFiles2NoData(surveyName, MEDIA_TYPE.all, lfd);
            }
        } else {
            // delete captured media files in case survey shall not be written
            // (e.g. unlicensed version)
            owner.getFileAccess().deleteCapturedMediaFiles(surveyName, MEDIA_TYPE.all, lfd);
        }
        // With scriptError true, as writeRescueData passes, both the respondent status update and
        // the logging are skipped.
        if (!scriptError) {
            owner.getFileAccess().idFinished(surveyName, getRespID(), interviewFinished);
            // The value logged is read from the variable, not exitCondition, so a value set by the
            // completion action is what gets logged.
            int finished = (int) Math.round(var_finished.getValueHolder().getValue());
            if (interviewFinished) {
                owner.logFinished(surveyName, lfd, respid, finished, currentQuestion);
            } else {
                owner.logCancelled(surveyName, lfd, respid, finished, currentQuestion);
            }
        }
        if (showTkResultScreen) {
            showFinishedScreen(out, result, var_finished.getValueHolder());
        }
    }

    @Override
    public SurveyServer getOwner() {
        return owner.getSurveyServer();
    }

    public boolean isLicensed() {
        return Licensing.INSTANCE.isLicensed();
    }

    @Override
    public UUID getUuid() {
        // A new random UUID on each call; no identifier is kept between calls.
        return UUID.randomUUID();
    }

    /**
     * Writes the current state as an unfinished interview, without logging and without showing a screen.
     */
    @Override
    public void writeRescueData() {
        if(write()) {
            try {
                // Not completed, no result, no completion action, no timeout, no result screen,
                // scriptError true. out may be null because showTkResultScreen is false.
                this.finished(false, null, false, false, false, true, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showFinishedScreen(PrintWriter out, AssertionResult ar, ValueHolder code) throws Exception {
        // The cast needs the screen properties to be HTMLProperties, which init sets.
        String fin = ((HTMLProperties) interview.screenProperties()).finishedScreen();
        if (fin != null) {
            HTMLQScreen scr = (HTMLQScreen) interview.findScreen(fin);
            // A finished screen that is named but cannot be found renders nothing, and the
            // appContext fallback is not used either.
            if (scr != null) {
                scr.showQ(out, ar, SCREENRENDERREASON.finished, code);
                // After the screen, a script calls finished() on the native JavaScript interface
                // when the page runs in a host that exposes it.
                out.print("\r\n<script type=\"text/javascript\">\r\n" +
                        "  if(window." + AndroidDefaults.JAVASCRIPT_INTERFACE_NAME + " != undefined){\r\n" +
                        "    window." + AndroidDefaults.JAVASCRIPT_INTERFACE_NAME + ".finished();\r\n" +
                        "  }\r\n" +
                        "</script>\r\n");
            }
        } else {
            appContext.showFinishedScreen(out, interview, ar, code);
        }
    }

    public void changeLanguage(PrintWriter out, String lang) throws Exception {
        // The language resource is rescanned before the current screen is rendered again, with the
        // changelanguage reason and no assertion result.
        interview.scanLanguageResource(lang);
        QScreen screen = interview.findScreen(currentQuestion);
        screen.showQ(out, null, SCREENRENDERREASON.changelanguage, null);
    }

    public void setSurveyName(String surveyName) {
        this.surveyName = surveyName;
    }

    @Override
    public String getRespID() {
        return respid;
    }

    @Override
    public String getSurveyName() {
        return surveyName;
    }

    @Override
    public String getLfd() {
        return lfd;
    }

    public void setLfd(String lfd) {
        this.lfd = lfd;
    }

    public InterviewDocument getInterviewDocument() {
        return interview;
    }

    public void touch(String reason) {
        // The reason argument is unused. Touching only stamps the time and resets the session id
        // to NotUsed.
        touched = System.currentTimeMillis();
        interview.setJSessionId(JavaSession.NotUsed);
    }

    public long touched() {
        return touched;
    }

    public InterviewDataObject getDataObject(boolean save) {
        String startdate = startDate.toString();
        String lastaction = lastActionDate.toString();
        // notifyTerminate runs on every call, with save passed both to it and into the data
        // object. The dates must have been set by init.
        interview.notifyTerminate(save);
        return new InterviewDataObject(interview, currentQuestion, startdate, lastaction, respid, save);
    }

    public void incBreak() {
        interview.incBreakCount();
    }

    public void alert(String s) {
    }

    public IResourceAccess getRessourceAccess() {
        return owner.getFileAccess();
    }

    public IResourceAccess getDatabaseAccess() {
        return owner.getDatabaseAccess();
    }

    /**
     * Script creation is not provided here: both variants return an empty list, getCore returns
     * null and the preset data directory is empty.
     */
    public StringList createScript(boolean dependOnFrame) {
        return new StringList();
    }

    public StringList createScript2(String lang, boolean dependOnFrame) {
        return new StringList();
    }

    public MainFrameCore getCore() {
        return null;
    }

    public Colmap createColmap() {
        return interview.createColmap();
    }

    public StringList createLrs(boolean ignoreOwner) {
        return interview.createLrs(ignoreOwner);
    }

    public void timeout() throws Exception {
        interview.performTimeoutAction();
        // The screen may be null, and that step is then skipped.
        QScreen screen = interview.getScreen(currentQuestion);
        if (screen != null) {
            screen.setTimeoutViewingTime();
        }
        // Closes the interview as incomplete with idTimeout set: this raises the break count,
        // writes data when write allows, and logs a cancellation without rendering anything.
        finished(false, null, false, true, false, false, null);
    }

    public void setPBar() {
        QScreen scr = interview.getScreen(currentQuestion);
        if (scr != null)
            scr.setPBar();
    }

    public String getPresetDataDir() {
        return "";
    }

    public QDate getStartDate() {
        return startDate;
    }

    public QDate getLastActionDate() {
        return lastActionDate;
    }

    public void updateLastActionDate() {
        lastActionDate = new QDate();
    }

    public String getCurrentQuestion() {
        return currentQuestion;
    }

    public void selectLanguage() {
    }

    /**
     * Reports success without sending anything.
     */
    public boolean sendDataFile(String massKey, String fullFileName) {
        return true;
    }

    public void showTransferSuccessMessage(boolean success) {
    }
}
