/*
 * Carries the state of the survey editing page: the survey name, the admin flag, a message, the
 * server list, the SurveySettings, the download flags and the archiving offer, plus a large set of
 * label texts. The labels, the CATI flag and the CAPI option arrays are field initializers, so
 * they are evaluated for every new object after the Base constructor has run and before the
 * constructor body stores the survey name. Only a few fields have accessors; the rest keep the
 * values they got at construction.
 */
package quabedex.base.json.model;

import java.net.URL;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.CAPI_SYNC_MODE;
import quabedex.base.enums.UI_PAGE;

public class EditSurveyPage extends Base {

	private static final long serialVersionUID = -3912323304995331435L;
	
	/**
	 * False until setAdmin is called.
	 */
	private boolean isAdmin;
	private String msg;
	/**
	 * Null until setServerList is called; the list is stored as given, not copied.
	 */
	private List<URL> serverList;
	/**
	 * Null until setSettings is called, so code reading the page must allow for missing settings.
	 */
	private SurveySettings settings;
	/**
	 * Set only through its setter; this class offers no getter for it or for downloadTmpFile.
	 */
	private boolean triggerDownload;
	private String downloadTmpFile;
	
	private String mainHeader=Resources.getResourceString("TITLE_EDIT_SURVEY");
	
	/**
	 * Read from ConfigStuff once per object, so a later configuration change only affects pages
	 * built afterwards.
	 */
	private boolean isCATI=ConfigStuff.isWebCati();
	/**
	 * values() returns a new array on each call, so every page holds its own copy of all modes in
	 * declaration order; the sync modes below work the same way.
	 */
	private CAPI_INTERVIEW_MODE[] capiModes=CAPI_INTERVIEW_MODE.values();
	private CAPI_SYNC_MODE[] capiSyncModes=CAPI_SYNC_MODE.values();
	
	//strings
	private String txtAcceptUnknown=Resources.getResourceString("TXT_ACCEPT_UNKNOWN");
	private String txtActivate=Resources.getResourceString("TXT_ACTIVATE");
	private String txtArchive=Resources.getResourceString("TXT_ARCHIVE");
	private String txtArchiveInfo=Resources.getResourceString("INFO_ARCHIVE_SURVEY");
	private String txtArchiveSurvey=Resources.getResourceString("TXT_ARCHIVE_SURVEY");
	private String txtCancel=Resources.getResourceString("TXT_CANCEL"); 
	private String txtCapiSyncApiKey=Resources.getResourceString("TXT_CAPI_SYNC_API_KEY");
	private String txtCapiMode=Resources.getResourceString("TXT_CAPI_MODE");
	private String txtCapiSettings=Resources.getResourceString("TXT_CAPI_SETTINGS");
	private String txtCapiSyncMode=Resources.getResourceString("TXT_CAPI_SYNC_MODE");
	private String txtCaseHistory=Resources.getResourceString("TXT_CASE_HISTORY");
	private String txtCatiNoSurvey=Resources.getResourceString("TXT_CATI_NO_SURVEY");
	private String txtCatiSettings=Resources.getResourceString("TXT_CATI_SETTINGS");
	private String txtCompany=Resources.getResourceString("TXT_COMPANY");
	private String txtCreateBackup=Resources.getResourceString("TXT_CREATE_BACKUP");
	private String txtDeactivate=Resources.getResourceString("TXT_DEACTIVATE");
	private String txtDelete=Resources.getResourceString("BUTTON_DELETE");
	private String txtDeleteInfo=Resources.getResourceString("INFO_DELETE_SURVEY");
	private String txtDeleteSurvey=Resources.getResourceString("LABEL_DELETE_SURVEY");
	private String txtDownloads=Resources.getResourceString("TITLE_DOWNLOADS");
	private String txtExpandedScript=Resources.getResourceString("DL_SCRIPT_EXPAND");
	private String txtExport=Resources.getResourceString("TXT_EXPORT");
	private String txtExportInfo=Resources.getResourceString("INFO_EXPORT_SURVEY");
	private String txtExportSurvey=Resources.getResourceString("TXT_EXPORT_SURVEY");
	private String txtFeedback=Resources.getResourceString("TXT_FEEDBACK");
	private String txtFilesystem=Resources.getResourceString("OLD_FILESYSTEM");
	private String txtGeneralSettings=Resources.getResourceString("TXT_GENERAL_SETTINGS");
	private String txtIds=Resources.getResourceString("EDIT_ID");
	private String txtLanguages=Resources.getResourceString("TXT_LANGUAGES");
	private String txtLrs=Resources.getResourceString("DL_LRS");
	private String txtLrsFormat=Resources.getResourceString("DL_LRS_FORMAT");
	private String txtName=Resources.getResourceString("TXT_NAME");
	private String txtNotSelected=Resources.getResourceString("TXT_NOT_SELECTED");
	private String txtOk=Resources.getResourceString("TXT_OK");
	private String txtPassword=Resources.getResourceString("TXT_PASSWORD");
	private String txtPrint=Resources.getResourceString("TXT_PRINT");
	private String txtPrintParams=Resources.getResourceString("INFO_PRINTPARAMS");
	private String txtPrintParamsEx=Resources.getResourceString("INFO_PRINTPARAMS_EX");
	private String txtQuota=Resources.getResourceString("EDIT_QUOTA");
	private String txtReporting=Resources.getResourceString("EDIT_REPORTING");
	private String txtReset=Resources.getResourceString("BUTTON_RESET");
	private String txtResetInfo=Resources.getResourceString("INFO_RESET_SURVEY");
	private String txtResetSurvey=Resources.getResourceString("LABEL_RESET_SURVEY");
	private String txtSave=Resources.getResourceString("BUTTON_SAVE");
	private String txtServer=Resources.getResourceString("TXT_SERVER");
	private String txtServerNone=Resources.getResourceString("TXT_SERVER_NONE");
	private String txtServerSelect=Resources.getResourceString("TXT_SERVER_SELECT");
	private String txtScriptCheck=Resources.getResourceString("EDIT_SCRIPT_CHECK");
	private String txtStatus=Resources.getResourceString("TXT_STATUS");
	private String txtSure=Resources.getResourceString("TXT_YES_SURE");
	private String txtSurveyAccess=Resources.getResourceString("TXT_ACCESS_SETTINGS");
	private String txtSurveyLog=Resources.getResourceString("TXT_SURVEY_LOG");
	private String txtTags=Resources.getResourceString("TXT_TAGS");
	private String txtTestmodeEnabled=Resources.getResourceString("TXT_TESTMODE_ENABLED");
	private String txtTitle=Resources.getResourceString("TXT_TITLE");
	private String txtUrlParam=Resources.getResourceString("TXT_URLNAME");
	private String txtUserAssign=Resources.getResourceString("EDIT_USER_ASSIGN");
	private String txtUseCookies=Resources.getResourceString("TXT_USE_COOKIES");
	private String txtVersion=Resources.getResourceString("TXT_VERSION");
	
	/**
	 * False until setOfferArchiving is called.
	 */
	private boolean offerArchiving;
	private String survey;
	/**
	 * Set to true by the constructor; this class has no setter that changes it.
	 */
	private boolean success;
	
	
	/**
	 * The name is stored as given and may be null.
	 */
	public EditSurveyPage(String name){
		super(UI_PAGE.editsurvey);
		this.survey=name;
		success=true;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public boolean isOfferArchiving() {
		return offerArchiving;
	}

	public void setOfferArchiving(boolean offerArchiving) {
		this.offerArchiving = offerArchiving;
	}

	public void setTriggerDownload(boolean triggerDownload) {
		this.triggerDownload = triggerDownload;
	}

	public void setDownloadTmpFile(String downloadTmpFile) {
		this.downloadTmpFile = downloadTmpFile;
	}

	public SurveySettings getSettings() {
		return settings;
	}

	public void setSettings(SurveySettings settings) {
		this.settings = settings;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public List<URL> getServerList() {
		return serverList;
	}

	public void setServerList(List<URL> serverList) {
		this.serverList = serverList;
	}
}
