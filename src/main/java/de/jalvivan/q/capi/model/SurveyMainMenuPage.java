/*
 * Data object for the main menu of one survey, tagged with the capisurveymainmenu page type. It
 * bundles the menu's label texts, looked up from the resource strings when an instance is built,
 * with state a caller fills in through the setters. That state covers survey and title, a message
 * and success flag, the next case number, counts of completed interviews and of audio, photo and
 * video files, license and test-mode flags, the interview mode, a version and the list of
 * cancelled interviews. The constructor sets only the log, an empty cancelled list and success as
 * true; every other field starts at its Java default.
 */
package de.jalvivan.q.capi.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

/**
 * main menu for one specific survey
 */
public class SurveyMainMenuPage extends Base {

    private static final long serialVersionUID = 2973266807509780252L;
    // texts
    private final String txt_title = Resources.getResourceString("TXT_SURVEY_MAIN_MENU");
    private final String txt_cancel = Resources.getResourceString("TXT_CANCEL");
    private final String txt_cancelled = Resources.getResourceString("TXT_CANCELLED_INTERVIEWS");
    private final String txt_completed = Resources.getResourceString("TXT_COMPLETED_INTERVIEWS");
    private final String txt_delete = Resources.getResourceString("TXT_DELETE");
    private final String txt_delete_case = Resources.getResourceString("TXT_DELETE_CASE");
    private final String txt_delete_info = Resources.getResourceString("MSG_DELETE_CASE_SHORT");
    private final String txt_enter_password = Resources.getResourceString("MSG_ENTER_PASSWORD");
    private final String txt_license_info = Resources.getResourceString("TXT_NO_LICENSE_INFO");
    private final String txt_mediafiles = Resources.getResourceString("TXT_MEDIAFILES_AVP");
    private final String txt_next_case = Resources.getResourceString("TXT_NEXT_CASE");
    private final String txt_no_data_for_upload = Resources.getResourceString("TXT_NO_DATA_FOR_UPLOAD");
    private final String txt_ok = Resources.getResourceString("TXT_OK");
    private final String txt_resume = Resources.getResourceString("TXT_RESUME");
    private final String txt_start_interview = Resources.getResourceString("TITLE_START_INTERVIEW");
    private final String txt_start_interviews = Resources.getResourceString("TXT_START_INTERVIEWS");
    private final String txt_testmode = Resources.getResourceString("TXT_TESTMODE");
    private final String txt_testmode_info = Resources.getResourceString("TXT_TESTMODE_INFO");
    private final String txt_upload = Resources.getResourceString("TXT_UPLOAD");
    private final String txt_upload_data = Resources.getResourceString("TXT_UPLOAD_DATA");
    private final String txt_version = Resources.getResourceString("TXT_VERSION");
    // normal attributes
    private List<String> log;
    private List<String> cancelled;                      // Liste der abgebrochenen Interviews
    private String msg;                                  // message to user
    private String survey;                              // current survey
    private boolean success;                            // marker for success
    private String title;
    /**
     * Primitive, so it is 0 until setNextCase is called.
     */
    private long nextCase;
    private int numAudio;
    private int numCompleted;
    private int numPhoto;
    private int numVideo;
    private boolean isLicensed;
    private CAPI_INTERVIEW_MODE capiMode;
    private boolean offerTestmode;
    /**
     * Boxed, so it stays null until set, unlike the primitive counters, which start at 0.
     */
    private Long version;

    public SurveyMainMenuPage(List<String> log) {
        super(UI_PAGE.capisurveymainmenu);
        // A fresh mutable list, so addCancelled works without a prior setCancelled.
        this.cancelled = new LinkedList<>();
        this.success = true;
        this.log = log;
    }

    public SurveyMainMenuPage() {
        // Delegates so that both constructors share one setup, here with no log.
        this(null);
    }

    public String getSurvey() {
        return survey;
    }

    public void setSurvey(String survey) {
        this.survey = survey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getNextCase() {
        return nextCase;
    }

    public void setNextCase(long nextCase) {
        this.nextCase = nextCase;
    }

    /**
     * Returns the live list, so changes made by the caller show in this page.
     */
    public List<String> getCancelled() {
        return cancelled;
    }

    public void setCancelled(List<String> cancelled) {
        // Stores the reference, not a copy, so later addCancelled calls change the caller's list.
        this.cancelled = cancelled;
    }

    public void addCancelled(String item) {
        cancelled.add(item);
    }

    public int getNumAudio() {
        return numAudio;
    }

    public void setNumAudio(int numAudio) {
        this.numAudio = numAudio;
    }

    public int getNumCompleted() {
        return numCompleted;
    }

    public void setNumCompleted(int numCompleted) {
        this.numCompleted = numCompleted;
    }

    public int getNumPhoto() {
        return numPhoto;
    }

    public void setNumPhoto(int numPhoto) {
        this.numPhoto = numPhoto;
    }

    public int getNumVideo() {
        return numVideo;
    }

    public void setNumVideo(int numVideo) {
        this.numVideo = numVideo;
    }

    public boolean isLicensed() {
        return isLicensed;
    }

    /**
     * isLicensed starts false, so a page counts as unlicensed until setLicensed(true) is called.
     */
    public void setLicensed(boolean isLicensed) {
        this.isLicensed = isLicensed;
    }

    public CAPI_INTERVIEW_MODE getCapiMode() {
        return capiMode;
    }

    public void setCapiMode(CAPI_INTERVIEW_MODE capiMode) {
        this.capiMode = capiMode;
    }

    public boolean isOfferTestmode() {
        return offerTestmode;
    }

    public void setOfferTestmode(boolean offer_testmode) {
        this.offerTestmode = offer_testmode;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

}
