/*
 * Turns admin and translation requests from the survey server's web interface into JSON pages,
 * file downloads or, for a few actions, HTML views. Each public method reads its request
 * parameters, works through the file-based resourceAccess, the translation database or the owning
 * SurveyServer, fills a page model and writes it with writeAsJson. Validation failures write one
 * page with a message and return at once. Long operations register a Progress under the
 * client-supplied uuid through getProgress, so the client can poll it with progress() until the
 * entry is removed again. Download files are written to temporary files, streamed, and then
 * deleted in a finally block.
 */
package quabedex.html.server;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import de.jalvivan.q.gesstabs.GtcTablesPage;
import de.jalvivan.q.gesstabs.VarIncSettings;
import de.jalvivan.q.livetabs.LiveTabsRequest;
import de.jalvivan.q.translation.controller.TranslationDB;
import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.ORIGIN;
import de.jalvivan.q.translation.model.Project;
import de.jalvivan.q.translation.model.TargetLanguage;
import de.jalvivan.q.translation.model.Text;
import de.jalvivan.q.usage.License;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.PersistenceException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import quabedex.base.OpenMediaExportTag;
import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.SendInfomailResult;
import quabedex.base.StringList;
import quabedex.base.SurveyStatusProperties;
import quabedex.base.TextEntityPosition;
import quabedex.base.colmap.Colmap;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.datatransfer.android.usb.ADBRequest;
import quabedex.base.enums.DATAFILEFORMAT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.ID_SOURCE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.MSG_TYPE;
import quabedex.base.enums.PAGE;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.SYSVARS;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.enums.VARINC_TYPE;
import quabedex.base.exceptions.QException;
import quabedex.base.filesystem.DataIdentifier;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.filesystem.ZipTools;
import quabedex.base.filesystem.filefilter.GtcFileFilter;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.ChangeQuotaPage;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.DeleteCasePage;
import quabedex.base.json.model.DeleteCasesPage;
import quabedex.base.json.model.DocPage;
import quabedex.base.json.model.EditCasePage;
import quabedex.base.json.model.EditColmapPage;
import quabedex.base.json.model.EditDataPage;
import quabedex.base.json.model.EditDeletedDataPage;
import quabedex.base.json.model.EditNativeLangPage;
import quabedex.base.json.model.EditSurveyPage;
import quabedex.base.json.model.EditUserPage;
import quabedex.base.json.model.EditVarIncPage;
import quabedex.base.json.model.EntryChangeResult;
import quabedex.base.json.model.ErrorPage;
import quabedex.base.json.model.ExportDataPage;
import quabedex.base.json.model.FeedbackPage;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.IDUpload;
import quabedex.base.json.model.IDUploadResult;
import quabedex.base.json.model.IdsPage;
import quabedex.base.json.model.InfomailPage;
import quabedex.base.json.model.Language;
import quabedex.base.json.model.LicenseResultPage;
import quabedex.base.json.model.MainPage;
import quabedex.base.json.model.NewSurveyPage;
import quabedex.base.json.model.PayloadLogin;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.RecoverCasePage;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingSetupPage;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SaveVariablePage;
import quabedex.base.json.model.ServerInfo;
import quabedex.base.json.model.ServerLogPage;
import quabedex.base.json.model.ServerStatusData;
import quabedex.base.json.model.ServerStatusPage;
import quabedex.base.json.model.StartInterviewPage;
import quabedex.base.json.model.StartLiveTabsPage;
import quabedex.base.json.model.SurveyLogPage;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.model.TranslationMainPage;
import quabedex.base.json.model.TranslationPage;
import quabedex.base.json.model.TranslationSaved;
import quabedex.base.json.model.TranslationsSaved;
import quabedex.base.json.model.UserAssignPage;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.RequestUtils;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.login.LoginID;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.quotas.QuotaEntity;
import quabedex.interview.variables.named.SingleValueVariable;

public class JsonRequestHandler {

	private final SurveyServer server;
	/**
	 * Both accessors are fetched from the server once, in the constructor, and reused by every
	 * request; translation() handles a null translationDB by answering with a 'No database
	 * configured' page.
	 */
	private final IResourceAccess resourceAccess;
	private final TranslationDB translationDB;

	public JsonRequestHandler(SurveyServer server) {
		this.server = server;
		this.resourceAccess = server.getFileAccess();
		this.translationDB = server.getTranslationDatabaseAccess();
	}

	/**
	 * Every outcome of adding a target language, error or success, is reported through
	 * translation(), which rebuilds the whole translation main page around the message; the checks
	 * run in the order language name, project lookup, duplicate test, then insert.
	 */
	public void addLanguage(HttpServletRequest request, HttpServletResponse response, String survey, LoginID loginID) {
		LANGUAGE language;
		try {
			// LANGUAGE.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException when the parameter is absent; the broad catch turns both into
			// ERR_UNKNOWN_LANGUAGE.
			language = LANGUAGE.valueOf(request.getParameter("language"));
		} catch (Exception e) {
			translation(response, survey, loginID, Resources.getResourceString("ERR_UNKNOWN_LANGUAGE"), false);
			return;
		}
		Project project;
		try {
			project = translationDB.getProject(survey);
		} catch (PersistenceException e) {
			translation(response, survey, loginID, Resources.getResourceString("ERR_DB_ACCESS"), false);
			return;
		}
		// A null project skips the native-language test, so only the target list guards
		// duplicates; e.g. with native DE and targets [EN], a request for DE or for EN is refused
		// with ERR_LANG_ASSIGNED.
		if ((project != null && project.getNativeLanguage() == language) || translationDB.getTargetLanguages(survey).contains(language)) {
			translation(response, survey, loginID, Resources.getResourceString("ERR_LANG_ASSIGNED"), false);
			return;
		}
		try {
			translationDB.addLanguage(survey, language);
		} catch (PersistenceException e) {
			translation(response, survey, loginID, Resources.getResourceString("ERR_DB_ACCESS"), false);
			return;
		}
		translation(response, survey, loginID, Resources.getResourceString("MSG_LANGUAGE_ADDED")+" ["+language.name()+"]", true);
	}

	/**
	 * Each Android action obtains the ADBRequest bound to the server's ADB app, applies its action
	 * only when an instance exists, and then re-renders the Android admin menu as HTML through
	 * server.adminAndroidMenu; a missing instance skips the action and shows an empty message.
	 */
	public void androidClearOwner(HttpServletResponse response) throws IOException {
		ADBRequest adb=ADBRequest.getInstance(server.getAdbApp());
		if (adb!=null) adb.clearOwner();
		server.adminAndroidMenu(response.getWriter(), "");
	}

	/**
	 * makeOwner is a static call that reports failure through its boolean result; this is the only
	 * Android action here that can put an error text (ERR_DEVICE_OWNER) on the menu.
	 */
	public void androidMakeOwner(HttpServletResponse response) throws IOException {
		String msg="";
		if (ADBRequest.makeOwner(server.getAdbApp())==false)
			msg=Resources.getResourceString("ERR_DEVICE_OWNER");
		server.adminAndroidMenu(response.getWriter(), msg);
	}

	/**
	 * The started flag is passed straight through, so this one handler both enables and disables
	 * autostart of the app block.
	 */
	public void androidAutostartAppblock(HttpServletResponse response, boolean started) throws IOException {
		ADBRequest adb=ADBRequest.getInstance(server.getAdbApp());
		if (adb!=null) adb.setAutostartAppBlock(started);		
		server.adminAndroidMenu(response.getWriter(), "");
	}

	/**
	 * Same pattern as the app-block autostart handler, applied to the net block.
	 */
	public void androidAutostartNetblock(HttpServletResponse response, boolean started) throws IOException {
		ADBRequest adb=ADBRequest.getInstance(server.getAdbApp());
		if (adb!=null) adb.setAutostartNetBlock(started);		
		server.adminAndroidMenu(response.getWriter(), "");
	}

	public void androidStartAppblock(HttpServletResponse response) throws IOException {
		ADBRequest adb=ADBRequest.getInstance(server.getAdbApp());
		if (adb!=null) adb.startAppblock();
		server.adminAndroidMenu(response.getWriter(), "");
	}

	public void androidStartNetblock(HttpServletResponse response) throws IOException {
		ADBRequest adb=ADBRequest.getInstance(server.getAdbApp());
		if (adb!=null) adb.startNetblock();
		server.adminAndroidMenu(response.getWriter(), "");
	}

	public void androidStopAppblock(HttpServletResponse response) throws IOException {
		ADBRequest adb=ADBRequest.getInstance(server.getAdbApp());
		if (adb!=null) adb.stopAppblock();
		server.adminAndroidMenu(response.getWriter(), "");
	}

	public void androidStopNetblock(HttpServletResponse response) throws IOException {
		ADBRequest adb=ADBRequest.getInstance(server.getAdbApp());
		if (adb!=null) adb.stopNetblock();
		server.adminAndroidMenu(response.getWriter(), "");
	}

	/**
	 * Builds a quota page restricted to the quota names posted as var1 to varN, where N is the num
	 * parameter; the quotas are looked up in the list returned for this survey and the logged-in
	 * user's id.
	 */
	public void writeFilteredQuotaResponse(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey) {
		
		ChangeQuotaPage changeQuotaPage = new ChangeQuotaPage();
		changeQuotaPage.setSurvey(survey);
		
		String summary=request.getParameter("summary");
		// Only the exact value qsum marks the page as opened from the quota summary; any other
		// value or an absent parameter leaves the flag unset.
		if (summary!=null && summary.equals("qsum")) 
			changeQuotaPage.setFromSummary(true);

		// The parsed num bounds the loop; e.g. num=3 with var1=a and var3=c adds the entries for a
		// and c in that order and skips the absent var2.
		int quotavars=ParserTools.parseInt(request.getParameter("num"));
		
		List<QuotaEntity> quotalist = resourceAccess.getQuotaList(survey, loginID.getId());
		
		// Indexing by name resolves each requested var with one map lookup; if two quotas share a
		// name, the later one in the list replaces the earlier one.
		Map<String, QuotaEntity> emap=new HashMap<>();
		quotalist.forEach(x -> emap.put(x.getName(), x));
		
		for (int i = 0; i < quotavars; i++) {
			String var = request.getParameter("var" + (i+1));
			if (var!=null)
				changeQuotaPage.getQuotas().add(emap.get(var));
		}
		
		writeAsJson(response, changeQuotaPage);

	}

	/**
	 * Checks run in a fixed order (case number, survey, live interview, stored data) and the first
	 * failure writes a page carrying only its message. A case whose interview frame is still held
	 * by the server is refused for both delete and reset.
	 */
	public void deleteCase(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey) {
		DeleteCasePage deleteCasePage = new DeleteCasePage();
		String lfd = request.getParameter("lfd");
		if (StringTools.nullOrEmpty(lfd)){
			deleteCasePage.setMsg(Resources.getResourceString("MSG_INVALID_CASE"));
			writeAsJson(response, deleteCasePage);
			return;
		}
		if (StringTools.nullOrEmpty(survey)){
			deleteCasePage.setMsg(Resources.getResourceString("ERR_SURVEY_UNKNOWN"));
			writeAsJson(response, deleteCasePage);
			return;
		}	
		// A non-null frame for this survey and case number means the case is in use, so the
		// request ends with ERR_DELETE_ACTIVE_CASE before any data is loaded.
		if (server.getHtmlMainFrameByLfdAndTouch(survey, lfd, null) != null) {
			deleteCasePage.setMsg(Resources.getResourceString("ERR_DELETE_ACTIVE_CASE"));
			writeAsJson(response, deleteCasePage);
			return;		
		}
		
		InterviewDataObject interviewDataObject = resourceAccess.getData(survey, lfd);
		if (interviewDataObject == null){
			deleteCasePage.setMsg(Resources.getResourceString("MSG_INVALID_CASE"));
			writeAsJson(response, deleteCasePage);
			return;
		}
		
		// The mere presence of the reset parameter, whatever its value, switches from deleting to
		// resetting; both calls take the respondent id from the loaded data object.
		boolean reset = request.getParameter("reset") != null;
		if (reset)
			deleteCasePage.setSuccess(resourceAccess.resetData(survey, lfd, interviewDataObject.getRespID()));
		else 	
			deleteCasePage.setSuccess(resourceAccess.deleteData(survey, lfd, interviewDataObject.getRespID()));
		deleteCasePage.setLfd(lfd);
		if (!deleteCasePage.getSuccess()){
			deleteCasePage.setMsg(Resources.getResourceString("ERR_UNKNOWN"));
		}else {
			// The survey log line names the action taken and the id of the login that took it;
			// nothing is logged when the storage call reports failure.
			if (reset)
				resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, String.format("Case %s reset by %s", lfd, loginID.getId()));
			else	
				resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, String.format("Case %s deleted by %s", lfd, loginID.getId()));
			deleteCasePage.setMsg(Resources.getResourceString("REMOVED"));	
		}
				
		writeAsJson(response, deleteCasePage);	
	}

	/**
	 * Deletes several cases named in one whitespace-separated parameter. Every token is first
	 * checked to be all digits, so one malformed token aborts the whole batch before anything is
	 * removed; after that each case is handled on its own and sorted into the deleted, failed or
	 * unknown lists.
	 */
	public void deleteCases(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey) {
		DeleteCasesPage deleteCasesPage = new DeleteCasesPage();
		
		String rawCases = request.getParameter("cases");
		if (StringTools.anyNullOrEmpty(rawCases, survey)) {
			deleteCasesPage.setMsg(Resources.getResourceString("ERR_BAD_REQUEST"));
			writeAsJson(response, deleteCasesPage);
			return;
		}
		
		// e.g. cases='12 7' with a line break before '30' splits into [12, 7, 30]; leading
		// whitespace yields an empty first token, which fails the digit check and aborts the
		// batch.
		String[] lfds = rawCases.split("\\s+");
		for (String lfd : lfds) {
			if (!lfd.matches("\\d+")) {
				deleteCasesPage.addUnknown(lfd);
			}
		}
		if (!deleteCasesPage.getUnknown().isEmpty()) {
			deleteCasesPage.setMsg(Resources.getResourceString("ERR_CASE_NOT_FOUND"));
			writeAsJson(response, deleteCasesPage);
			return;
		}
		
		// Success is set once before the loop and stays true even when single cases fail; per-case
		// outcomes are carried by the failed and unknown lists.
		deleteCasesPage.setSuccess(true);
		
		Progress progress = getProgress(request, "Deleting cases...");
				
		for (int i = 0; i < lfds.length; i++) {
			String lfd = lfds[i];

			// The percentage is computed before case i is handled, so with 4 cases the reported
			// values are 0, 25, 50 and 75; the progress entry is removed after the loop.
			progress.setPercent((int) (i / (double) lfds.length * 100));
			
			// As in deleteCase, a case with a live interview frame is not deleted; here it is put
			// on the failed list and the loop continues with the next case.
			if (server.getHtmlMainFrameByLfdAndTouch(survey, lfd, null) != null) {
				deleteCasesPage.addFailed(lfd);
				continue;
			}
			
			InterviewDataObject interviewDataObject = resourceAccess.getData(survey, lfd);
			if (interviewDataObject == null) {
				deleteCasesPage.addUnknown(lfd);
			} else if (resourceAccess.deleteData(survey, lfd, interviewDataObject.getRespID())) {
				deleteCasesPage.addDeleted(lfd);
				resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, String.format("Case %s deleted by %s", lfd, loginID.getId()));
			} else {
				deleteCasesPage.addFailed(lfd);
			}
		}
		
		// ERR_DELETE_CASE is set only when the failed list is non-empty; cases that turn out
		// unknown inside the loop are listed without a message of their own.
		if (!deleteCasesPage.getFailed().isEmpty()) {
			deleteCasesPage.setMsg(Resources.getResourceString("ERR_DELETE_CASE"));
		}
		
		server.removeProgress(progress);
		writeAsJson(response, deleteCasesPage);
	}

	/**
	 * Restores a deleted case through resourceAccess.recoverData; unlike deleteCase it does not
	 * load the data object or look for a live interview, and it writes a survey log line only on
	 * success.
	 */
	public void recoverCase(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey){
		RecoverCasePage recoverCasePage = new RecoverCasePage();
		recoverCasePage.setSuccess(false);
		String lfd = request.getParameter("lfd");
		if (StringTools.nullOrEmpty(lfd)){
			recoverCasePage.setMsg(Resources.getResourceString("MSG_INVALID_CASE"));
			writeAsJson(response, recoverCasePage);
			return;
		}
		if (StringTools.nullOrEmpty(survey)){
			recoverCasePage.setMsg(Resources.getResourceString("ERR_SURVEY_UNKNOWN"));
			writeAsJson(response, recoverCasePage);
			return;
		}
		recoverCasePage.setSuccess(resourceAccess.recoverData(survey, lfd));
		recoverCasePage.setLfd(lfd);
		if (!recoverCasePage.isSuccess()){
			recoverCasePage.setMsg(Resources.getResourceString("ERR_UNKNOWN"));
		}else {
			resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, String.format("Case %s recovered by %s", lfd, loginID.getId()));
		}
		writeAsJson(response, recoverCasePage);
	}

	/**
	 * Lists the documentation files found under the server's doc root; the request itself is not
	 * read.
	 */
	public void doc(HttpServletRequest request, HttpServletResponse response) {
		DocPage docPage = new DocPage();
		docPage.addFiles(new File(server.getDocRoot()));
		writeAsJson(response, docPage);
	}

	/**
	 * Three outcomes: licensing is not allowed in this configuration, no key was given (the prompt
	 * text is returned), or the key is checked. The failure text is set first and only replaced
	 * when checkLicense accepts the key; then the usage service is started and the license is
	 * marked licensed before the result fields are filled.
	 */
	public void doLicense(HttpServletRequest request, HttpServletResponse response) {
		String licenseParam = request.getParameter("key");
		LicenseResultPage licenseResultPage = new LicenseResultPage();
		if (!ConfigStuff.isLicenseMode()) {
			licenseResultPage.setMsg(Resources.getResourceString("TXT_LICENSING_NOT_ALLOWED"));
			writeAsJson(response, licenseResultPage);
			return;
		}
		if (licenseParam == null) {
			licenseResultPage.setMsg(Resources.getResourceString("TXT_LICENSING"));
			writeAsJson(response, licenseResultPage);
			return;
		} else {
			licenseResultPage.setMsg(Resources.getResourceString("TXT_LICENSING_FAILED"));
			License license = server.getLicense();
			if (license.checkLicense(licenseParam)) {
				server.startUsageService();
				license.setLicensed(true);
				licenseResultPage.setSuccess(true);
				licenseResultPage.setLicensee(license.getLicensee());
				if (ConfigStuff.isLocalVersion()){
					// Local installations also return getLocalLfdRange divided by 1000000 with
					// integer division; e.g. 42000000 gives 42, and 42999999 gives 42 as well.
					licenseResultPage.setId(license.getLocalLfdRange()/1000000L);
				}
				licenseResultPage.setEnddate(SurveyServer.getLicenseEnd(license.getRemainingLicenseTime()));
				licenseResultPage.setMsg(Resources.getResourceString("TXT_LICENSING_SUCCESS"));
				licenseResultPage.setHasRightToLicense(true);
			}
			writeAsJson(response, licenseResultPage);
			return;
		}
	}
	/**
	 * Returns the texts to translate into one target language: the project's native texts that are
	 * active and have translatable content.
	 */
	public void doTranslation(HttpServletRequest request, HttpServletResponse response, String survey) {
		LANGUAGE language;
		try {
			language = LANGUAGE.valueOf(request.getParameter("language"));
		} catch (Exception e) {
			// An unparseable language still yields a page, built with a null language and success
			// set to false explicitly.
			TranslationPage translationPage = new TranslationPage(survey, null);
			translationPage.setMsg(Resources.getResourceString("ERR_UNKNOWN_LANGUAGE"));
			translationPage.setSuccess(false);
			writeAsJson(response, translationPage);
			return;
		}
		TranslationPage translationPage = new TranslationPage(survey, language);
		Project project = null;
		try {
			project = translationDB.getProject(survey);
		} catch (PersistenceException e) {
			translationPage.setMsg(Resources.getResourceString("ERR_DB_ACCESS"));
			writeAsJson(response, translationPage);
			return;
		}
		
		// A missing project and an empty text list produce the same ERR_NO_TRANSLATABLE_SOURCES
		// message.
		if (project == null){
			translationPage.setMsg(Resources.getResourceString("ERR_NO_TRANSLATABLE_SOURCES"));
			writeAsJson(response, translationPage);
			return;
		}

		List<NativeText> textlist = project.getTextlist();
		if (textlist == null || textlist.isEmpty()){
			translationPage.setMsg(Resources.getResourceString("ERR_NO_TRANSLATABLE_SOURCES"));
			writeAsJson(response, translationPage);
			return;
		}
		for (NativeText nText : textlist) {
			if (nText.isActive() && nText.hasTranslatableContent()){
				// Each selected text is detached from its project and its translation list is
				// cleared; the page is serialized only after the loop, so it carries neither the
				// project back-reference nor the other languages' translations.
				nText.setProject(null);
				translationPage.addText(nText);
				nText.getText().setTranslations(null);
			}
		}
		writeAsJson(response, translationPage);
		return;
	}
	/**
	 * Writes every quota's output string as one line of a UTF-8 temporary file named from
	 * quota.txt, streams it as an attachment, and deletes it in finally whether or not streaming
	 * succeeded; an IOException is only printed.
	 */
	public void downloadQuota(HttpServletRequest request, HttpServletResponse response, String survey) {
		List<QuotaEntity> quotaList = resourceAccess.getQuotaList(survey);
		StringList sl = new StringList();
		for (QuotaEntity entity : quotaList) {
			sl.add(entity.toOutputString());
		}
		File quotaFile = resourceAccess.getDownloadTmpFile("quota.txt");
		try {
			sl.writeToFile(quotaFile.getAbsolutePath(), "UTF-8");
			RequestUtils.streamFileTo(response, quotaFile, quotaFile.getName());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (quotaFile.exists())
				quotaFile.delete();
		}
	}

	/**
	 * Takes the client file name from the part's content-disposition header and strips any
	 * directory written with either slash. e.g. filename="C:\data\tab.gtc" yields tab.gtc; with no
	 * slash both lastIndexOf calls give -1, so the whole name is kept. Returns null when no
	 * segment starts with filename.
	 */
	private static String getFileName(final Part part) {
		for (String content : part.getHeader("content-disposition").split(";")) {
			if (content.trim().startsWith("filename")) {
				String name = content.substring(content.indexOf('=') + 1).trim().replace("\"", "");
				return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
			}
		}
		return null;
	}
	
	

	/**
	 * Lists every variable name and value of one stored case. The editable flag comes from the
	 * editdatasets right and is set before validation, so error pages carry it too.
	 */
	public void editCase(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey) {
		String lfd = request.getParameter("lfd");
		EditCasePage editCasePage = new EditCasePage(survey, lfd);
		editCasePage.setEditable(loginID.hasRight(USERRIGHT.editdatasets));
		if (StringTools.nullOrEmpty(lfd)){
			editCasePage.setMsg(Resources.getResourceString("MSG_INVALID_CASE"));
			editCasePage.setSuccess(false);
			writeAsJson(response, editCasePage);
			return;			
		}
		InterviewDataObject interviewDataObject = resourceAccess.getData(survey, lfd);
		if (interviewDataObject == null){
			editCasePage.setMsg(Resources.getResourceString("MSG_INVALID_CASE"));
			editCasePage.setSuccess(false);
			writeAsJson(response, editCasePage);
			return;
		}
		for (DataEntity de : interviewDataObject.getVariables2DataEntryMap()) {
			editCasePage.addVariable(de.getName(), de.getValue());
		}
		writeAsJson(response, editCasePage);
		return;
	}

	/**
	 * Each identifier from the deleted-data list of the survey becomes one row of the page.
	 */
	public void editDeletedData(HttpServletResponse response, String survey) {
		EditDeletedDataPage editDeletedDataPage = new EditDeletedDataPage(survey);
		for (DataIdentifier di : resourceAccess.getDeletedDIList(survey)) {
			editDeletedDataPage.addDataset(di);
		}
		writeAsJson(response, editDeletedDataPage);
	}

	/**
	 * Same row-per-identifier page as editDeletedData, but built from the current data
	 * identifiers.
	 */
	public void editnativedata(HttpServletResponse response, String survey) {
		EditDataPage editDataPage = new EditDataPage(survey);
		for (DataIdentifier di : resourceAccess.getDIList(survey)) {
			editDataPage.addDataset(di);
		}
		writeAsJson(response, editDataPage);
	}

	/**
	 * Dispatches the respondent-id actions. It first fills an IdsPage whose interviewer list
	 * starts with an empty entry followed by every interviewer assigned to the survey, then
	 * branches on the servlet action. The download and datatable branches write their own response
	 * and return, removerespid writes the page itself, and the other branches fall through to the
	 * single writeAsJson at the end.
	 */
	public void handleIds(SERVLET_ACTION servlet_action, HttpServletRequest request, HttpServletResponse response,
			String survey, LoginID loginID) throws JsonSyntaxException, JsonIOException, IOException {
		IdsPage idsPage = new IdsPage(survey);
		// multi comes from the presence of the multi parameter and selects multi or single ids for
		// removerespid and uploadids; the download branch overrides it from the action.
		boolean multi = request.getParameter("multi")!=null;
		// The id storage is obtained per survey from server.getIdAccess, while survey log lines
		// are still written through resourceAccess.
		IResourceAccess access=server.getIdAccess(survey);
		// An empty string is added ahead of the assigned interviewers, so the list on the page is
		// never empty and changeRespId finds the blank entry among the known names.
		idsPage.addInterviewer("");
		List<LoginID> iv_list = access.getAssignedUsers(survey, USERROLE.interviewer);
		for (LoginID iv:iv_list) 
			idsPage.addInterviewer(iv.getId());
			
		
		switch (servlet_action) {
		case changerespid:
			changeRespId(request, loginID, survey, idsPage, access);
			break;
		case clearid:
			// clearid requires the posted login payload to equal the current login before
			// clearRespID is called for the survey; a mismatch only sets ERR_LOGIN_INCORRECT and
			// success false.
			PayloadLogin payloadLogin = StringTools.fromJson(request.getReader(), PayloadLogin.class);
			if (payloadLogin.equals(loginID)) {
				access.clearRespID(survey);
			} else {
				idsPage.setMsg(Resources.getResourceString("ERR_LOGIN_INCORRECT"));
				idsPage.setSuccess(false);
			}
			break;
		case downloadmultis:
		case downloadsingles:

			String filename;	
			// downloadmultis yields respm.lst and downloadsingles respo.lst; the file on disk is
			// prefixed with the current millis and the attachment name with millis and survey,
			// e.g. TS_s1_respm.lst for survey s1.
			multi=(servlet_action==SERVLET_ACTION.downloadmultis);
			if (multi)
				filename="respm.lst";
			else
				filename="respo.lst";
			
			List<IDEntry> idList=access.getIdList(survey, multi);
			
			long ts=System.currentTimeMillis();
			File tmpfile=new File(server.getDocumentRoot()+"/"+ts+"_"+filename);
			try {
				StringList sl=new StringList();
				sl.addAll(idList.stream().map(IDEntry::toString).collect(Collectors.toList()));
				sl.writeToFile(tmpfile.getAbsolutePath(),"UTF-8");
				RequestUtils.streamFileTo(response, tmpfile, ts+"_"+survey+"_"+filename);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (tmpfile.exists())
					tmpfile.delete();
			}

			return; 

		case downloadlinks:
		
			// Each link is https, the request's Host header, the survey, then m or s for multi or
			// single and the respid, joined by slashes; single ids are listed first, then multi
			// ids.
			String reqhost=request.getHeader("Host");
			final String link="https://"+reqhost+"/"+survey;
			
			StringList sl=new StringList();
			List<IDEntry> all_ids=new ArrayList<>();
			all_ids.addAll(access.getIdList(survey, false));
			all_ids.addAll(access.getIdList(survey, true));
			all_ids.forEach(x -> sl.add(link+"/"+(x.isMulti()?"m":"s")+"/"+x.getRespid()));
			
			long log_ts=System.currentTimeMillis();
			File resfile=new File(server.getDocumentRoot()+"/"+log_ts+"_shortLinks.txt");
			try {
				sl.writeToFile(resfile.getAbsolutePath(),"UTF-8");
				// The file is written under a .txt name on disk but streamed under a .csv
				// attachment name.
				RequestUtils.streamFileTo(response, resfile, log_ts+"_"+survey+"_shortLinks.csv");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (resfile.exists())
					resfile.delete();
			}

			return; 

			
		case generateids:
			
			idsPage.setPreloadHeader(access.getPreloadHeader(survey));
			
			// Numeric generation needs amount, dist, from and to, alphanumeric generation needs
			// amount, dist and length. Integer.parseInt and Long.parseLong throw
			// NumberFormatException for malformed and for absent values, so any missing number
			// ends as ERR_BAD_REQUEST.
			boolean numeric=(request.getParameter("numeric")!=null);
			try {
				int number=Integer.parseInt(request.getParameter("amount"));
				int beautify = Integer.parseInt(request.getParameter("dist"));
				if (numeric) {
					long from=Long.parseLong(request.getParameter("from"));
					long to=Long.parseLong(request.getParameter("to"));
					IDUploadResult result=access.genNumericRespID(survey, number, from, to, beautify);
					idsPage.setMsg(getIdUploadMessage(result, number));
					// Success means exactly the requested amount was added; e.g. amount 100 with
					// 97 added is reported as failed, and getIdUploadMessage shows 97 of 100 with
					// 3 remaining.
					idsPage.setSuccess(result.getIdsAdded().size()==number);
				} else {
					int length=Integer.parseInt(request.getParameter("length"));
					IDUploadResult result=access.genAlphaRespID(survey, number, length, beautify);
					idsPage.setMsg(getIdUploadMessage(result, number));
					idsPage.setSuccess(result.getIdsAdded().size()==number);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				idsPage.setMsg(Resources.getResourceString("ERR_BAD_REQUEST"));
				idsPage.setSuccess(false);
			}
			
			break;
		case removerespid:
			// The removal result is written at once with the page built so far; a successful
			// removal is logged with the respid and the user id.
			String rid=request.getParameter("id");
			idsPage.setRemoved(access.removeID(survey,  rid, multi));
			if (idsPage.getRemoved()) {
				resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, String.format("Respid %s removed by %s", rid, loginID.getId()));
			}
			writeAsJson(response, idsPage);
			return;
		case showid:
			idsPage.setPreloadHeader(access.getPreloadHeader(survey));
			break;
		case uploadpreloads:
			
			// A non-multipart request breaks out to the common write at the end with only the
			// message set.
			if (!RequestUtils.isMultipart(request)) {
				idsPage.setMsg(Resources.getResourceString("ERR_BAD_REQUEST")+" (!multipart)");
				break; 
			}
			// Each uploaded part replaces the stored upload result, so with several files the page
			// shows the result of the last one; the two override flags are request parameters read
			// by presence.
			for (Part p : RequestUtils.getMultipartFiles(request)) {
				try {
					boolean overridesPassword = request.getParameter("overridepasswords") != null;
					boolean overridesMixedModes = request.getParameter("overridemodes") != null;
					InputStream inputStream = p.getInputStream();
					idsPage.setUploadResult(access.addPreloads(inputStream, survey, overridesPassword, overridesMixedModes));
				} catch (IOException e) {
					idsPage.setMsg(Resources.getResourceString("ERR_UNKNOWN"));
				}
			}
			// The preload header is fetched after the upload, so the page shows the header as it
			// stands once the preloads are stored.
			idsPage.setPreloadHeader(access.getPreloadHeader(survey));

			break;
		case idspagedatatable:
			idDataTable(request, response, survey, access);
			return;
		case uploadids:
			idsPage.setPreloadHeader(access.getPreloadHeader(survey));
			IDUpload idUploadWrapper = StringTools.fromJson(request.getReader(), IDUpload.class);
			String[] ids = idUploadWrapper.getIds();
			// notUploadedCount is the number of ids submitted and serves as the expected total in
			// the message; it is 0 when the payload has no ids array.
			int notUploadedCount = ids == null ? 0 : ids.length;
			List<IDEntry> idEntries = new LinkedList<>();
			if (ids != null) {
				for (String id : ids) {
					idEntries.add(new IDEntry(id));
				}
			}
			IDUploadResult idUploadResult = access.addRespID(idEntries, survey, multi);
			String msg = getIdUploadMessage(idUploadResult, notUploadedCount);
			idsPage.setMsg(msg);
			break;
		case validateids:
			// Validation recomputes each single id's state from evidence: fresh by default, active
			// when a live interview uses it, finished when stored data exists, or cancelled when
			// that identifier's isBrkDat flag is set. Ids whose recomputed state differs from
			// their stored state are added as error entries.
			idsPage.setValidate(true);
			Set<String> activeSingles = server.getActiveSingleIds(survey);
			if (activeSingles == null) {
				activeSingles = new HashSet<>();
			}
			Map<String, DataIdentifier> diMap = access.getDIMap(survey);
			// Only single ids are validated here; getIdList is asked for the non-multi list.
			for (IDEntry idEntry : access.getIdList(survey, false)) {
				idEntry.setStateByData(IDSTATE.fresh);
				int occurrences = 0;
				if (activeSingles.contains(idEntry.getRespid())) {
					idEntry.setStateByData(IDSTATE.active);
					occurrences++;
				}
				if (diMap.containsKey(idEntry.getRespid())) {
					DataIdentifier di = diMap.get(idEntry.getRespid());
					idEntry.setStateByData(IDSTATE.finished);
					if (di.isBrkDat) {
						idEntry.setStateByData(IDSTATE.cancelled);
					}
					occurrences++;
				}
				// e.g. an id with both a live interview and stored data counts two occurrences and
				// ends as undef, overriding the finished or cancelled state set just above.
				if (occurrences > 1) {
					idEntry.setStateByData(IDSTATE.undef);
				}
				if (idEntry.getStateByData() != idEntry.getState()) {
					idsPage.addErrEntry(idEntry);
				}
			}
			break;
		default:
			break;
		}
		writeAsJson(response, idsPage);
	}
	/**
	 * Serves one page of the id table. The DataTablesRequest parsed from the parameter map selects
	 * the ids, their preloads are fetched in one call keyed by respid and attached to the entries,
	 * and each entry is added as a row laid out by the preload header; the request object itself
	 * is then serialized as the response.
	 */
	private static void idDataTable(HttpServletRequest request, HttpServletResponse response, String survey, IResourceAccess access) {
		DataTablesRequest dataTablesRequest=new DataTablesRequest(request.getParameterMap());
		List<IDEntry> ids=access.getIds(survey, dataTablesRequest);
		// The set removes duplicate respids before the single preload lookup.
		Set<String> respIDs = new HashSet<>();
		for (IDEntry entry : ids) {
			respIDs.add(entry.getRespid());
		}
		Map<String, Map<String, String>> preloads = access.getPreloads(survey, respIDs);
		for (IDEntry entry : ids) {
			Map<String, String> preloadsOfRespId = preloads.get(entry.getRespid());
			// Entries without preloads in the result keep whatever preloads they already carried.
			if (preloadsOfRespId != null) {
				entry.setPreloads(preloadsOfRespId);
			}
		}
		String[] preloadHeader= access.getPreloadHeader(survey);
		for (IDEntry idEntry : ids) {
			dataTablesRequest.addEntry(preloadHeader,idEntry);
		}
		writeAsJson(response, dataTablesRequest);
	}
	/**
	 * Applies a combined edit of one respondent id: state, mixed mode, password and interviewer.
	 * All parameters are validated before anything changes, and the outcome goes into idsPage,
	 * which handleIds writes afterwards.
	 */
	private void changeRespId(HttpServletRequest request, LoginID loginID, String survey, IdsPage idsPage, IResourceAccess access) {
		idsPage.setPreloadHeader(access.getPreloadHeader(survey));
		String respid = request.getParameter("id");
		String mode = request.getParameter("mode");
		String interviewer = request.getParameter("interviewer");
		// A non-empty interviewer must be among the names handleIds already put on the page; an
		// empty or missing value skips the check.
		if (StringTools.notNullOrEmpty(interviewer)) {
			if (!idsPage.getInterviewer().contains(interviewer)){
				idsPage.setSuccess(false);
				idsPage.setMsg(Resources.getResourceString("UNKNOWN_INTERVIEWER"));
				return;
			}
		} 
		String password = request.getParameter("password");
		
		MIXEDMODE mm;
		IDSTATE id_state;
		
		try {
			// A missing or empty mode means MIXEDMODE.undef; any other unknown name is rejected
			// with an invalid-value message for TXT_MODE.
			if (StringTools.nullOrEmpty(mode))
				mm=MIXEDMODE.undef;
			else
				mm=MIXEDMODE.valueOf(mode);
		} catch (Exception e) {
			idsPage.setSuccess(false);
			idsPage.setMsg(Resources.invalidValueMsg("TXT_MODE"));
			return;
		}		
		
		try {
			// The state parameter is mandatory: a missing or unknown value makes valueOf throw and
			// the request is rejected with an invalid-value message for TXT_STATE.
			id_state=IDSTATE.valueOf(request.getParameter("state"));
		} catch (Exception e) {
			idsPage.setSuccess(false);
			idsPage.setMsg(Resources.invalidValueMsg("TXT_STATE"));
			return;
		}	
		// Timing out before changeID ends a running session for this respid whenever the id is
		// moved to any state other than active; a changed mixed mode triggers a second timeout
		// after the change.
		if (id_state != IDSTATE.active) {
			server.timeoutInterviewByRespId(survey, respid);
		}
		EntryChangeResult entryChangeResult = access.changeID(survey, respid, id_state, password, mm, interviewer);

		// A null change result records nothing: the page gets no changed entry and no log lines
		// are written.
		if (entryChangeResult != null) {
			idsPage.setChanged(entryChangeResult.getEntry());
			if (entryChangeResult.isMixedModeChanged()) {
				server.timeoutInterviewByRespId(survey, respid);
			}
			// For CAPI ids that are not fresh, a changed mode or interviewer removes the respid's
			// cases from the client-side data through removeFromCapiDataAtClient, passing the
			// newly requested interviewer; nothing is sent when the respid has no cases.
			if (mm == MIXEDMODE.CAPI && id_state != IDSTATE.fresh && (entryChangeResult.isMixedModeChanged() || entryChangeResult.isInterviewerChanged())) {
				List<String> casesByRespid = access.getCasesByRespid(survey, respid);
				if (!casesByRespid.isEmpty()) {
					access.removeFromCapiDataAtClient(loginID, survey, interviewer, casesByRespid.toArray(new String[0]));
				}
			}
			writeIdChangedLogs(loginID, entryChangeResult, survey, respid, mm, interviewer, password, id_state);
		}

	}
	/**
	 * Writes one survey log line per flag set in the change result, so a change of mode and state
	 * produces two lines; null arguments become empty strings in the text.
	 */
	private void writeIdChangedLogs(LoginID loginID, EntryChangeResult entryChangeResult, String survey, String respid, MIXEDMODE mm, String interviewer, String password, IDSTATE id_state) {
		if (entryChangeResult == null) {
			return;
		}
		String userId = "", mixedMode = "", interviewerId = "", passwordState = "", stateText = "";
		if (loginID != null) {
			userId = loginID.getId();
		}
		if (mm != null) {
			mixedMode = mm.name();
		}
		if (interviewer == null) {
			interviewerId = "";
		} else {
			interviewerId = interviewer;
		}
		// The wording depends only on the requested password: empty or missing logs 'cleared',
		// anything else 'changed', and the line is written only when isPasswordChanged is true.
		if (StringTools.nullOrEmpty(password)) {
			passwordState = "cleared";
		} else {
			passwordState = "changed";
		}
		if (id_state != null) {
			stateText = id_state.name();
		}

		if (entryChangeResult.isMixedModeChanged()) {
			resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, String.format("Respid %s: %s changed mixed mode to %s", respid, userId, mixedMode));
		}

		if (entryChangeResult.isInterviewerChanged()) {
			resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, String.format("Respid %s: %s changed interviewer to %s", respid, userId, interviewerId));
		}

		if (entryChangeResult.isPasswordChanged()) {
			resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, String.format("Respid %s: %s %s password", respid, userId, passwordState));
		}

		if (entryChangeResult.isStateChanged()) {
			resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, String.format("Respid %s: %s changed state to %s", respid, userId, stateText));
		}

	}

	/**
	 * Builds the HTML status text for id generation and uploads: an id summary against the
	 * expected count, an ignored count, a preload section when any preload count is non-zero, and
	 * the error log lines, all joined with <br>.
	 */
	private String getIdUploadMessage(IDUploadResult idUploadResult, int notUploadedCount) {
		int ignored = idUploadResult.getIdsIgnored().size();
		String msg = "";
		// e.g. expected 10 with 7 added gives the pattern '[IDs] Added: 7 of 10; Remaining IDs: 3'
		// with the resource texts in place of the words, while 10 or more added gives just the
		// added count followed by a period.
		if (idUploadResult.getIdsAdded().size() < notUploadedCount) {
			msg = String.format("[%s] %s: %d %s %d; %s IDs: %d", Resources.getResourceString("TXT_IDS"), Resources.getResourceString("TXT_ADDED"),
					idUploadResult.getIdsAdded().size(), Resources.getResourceString("TXT_OF"), notUploadedCount, Resources.getResourceString("TXT_REMAINING"),
					notUploadedCount - idUploadResult.getIdsAdded().size());
		} else {
			msg = String.format("[%s] %s: %d. ", Resources.getResourceString("TXT_IDS"), Resources.getResourceString("TXT_ADDED"), idUploadResult.getIdsAdded().size());
		}
		if (ignored > 0) {
			msg = msg.concat(String.format("%s: %d. ", Resources.getResourceString("TXT_IGNORED"), ignored));
		}
		int preloadsAdded = idUploadResult.getPreloadsAdded().size();
		int preloadsIgnored = idUploadResult.getPreloadsIgnored().size();
		int preloadsMerged = idUploadResult.getPreloadsMerged().size();
		// The preload section opens only when added, ignored or merged is non-zero and then lists
		// just the non-zero counts; e.g. 5 added and 2 merged give a <br>, the section header and
		// two entries.
		if (preloadsAdded + preloadsIgnored + preloadsMerged > 0) {
			msg = msg.concat(String.format("<br>[%s] ", Resources.getResourceString("TXT_PRELOADS")));
			if (preloadsAdded > 0) {
				msg = msg.concat(String.format("%s: %d. ", Resources.getResourceString("TXT_ADDED"), preloadsAdded));
			}
			if (preloadsIgnored > 0) {
				msg = msg.concat(String.format("%s: %d. ", Resources.getResourceString("TXT_IGNORED"), preloadsIgnored));
			}
			if (preloadsMerged > 0) {
				msg = msg.concat(String.format("%s: %d. ", Resources.getResourceString("TXT_MERGED"), preloadsMerged));
			}
		}
		// Each error log line is appended after two line breaks and followed by its own <br>.
		if (!idUploadResult.getErrLog().isEmpty()) {
			msg = msg.concat("<br><br>");
			for (String string : idUploadResult.getErrLog()) {
				msg = msg.concat(string + "<br>");
			}
		}
		return msg;
	}

	/**
	 * Computes tabulation results for the survey with the tab file assigned to the current user
	 * and collects problems in errLog, which is created here when the caller passes null.
	 */
	public void gtcTables(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey, List<String> errLog) {
		Progress progress = getProgress(request, Resources.getResourceString("TXT_PREPARING_DATA"));

		if (errLog == null) {
			errLog = new LinkedList<>();
		}

		GtcTablesPage gtcTablesPage = new GtcTablesPage(survey);

		// A blank survey answers with the page and ERR_SURVEY_UNKNOWN before any tab file is
		// looked up.
		if (StringTools.nullOrEmpty(survey)) {
			errLog.add(Resources.getResourceString("ERR_SURVEY_UNKNOWN"));
			gtcTablesPage.setErr(errLog);
			writeAsJson(response, gtcTablesPage);
			return;
		}

		// The tab file is looked up per login id, so two users of the same survey can be given
		// different tab files.
		File tabfile = resourceAccess.getAssignedTabFile(survey, loginID.getId());
		gtcTablesPage.setResults(resourceAccess.findGTCresults(survey, tabfile, progress, errLog));

		gtcTablesPage.setErr(errLog);

		writeAsJson(response, gtcTablesPage);
	}

	/**
	 * Refreshes the export data, and only when that logged no errors packs a live-tabs data zip
	 * under a fresh random UUID; the page then carries that UUID and the configured live-tabs URL,
	 * and livetabsData later serves the zip for the same UUID.
	 */
	public void liveTabs(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey) {
		StartLiveTabsPage page = new StartLiveTabsPage();
		Progress progress = getProgress(request, Resources.getResourceString("TXT_PREPARING_DATA"));
		List<String> errLog = new LinkedList<>();
		resourceAccess.refreshExportData(survey, progress, errLog);
		if (!errLog.isEmpty()) {
			page.setErr(errLog);
		} else {
			String uuid = UUID.randomUUID().toString();
			if (resourceAccess.createLiveTabsDataZip(uuid, survey, loginID.getId())) {
				page.setLiveTabsUrl(server.getLiveTabsUrl());
				page.setUuid(uuid);
			} else {
				page.addErr(Resources.getResourceString("ERR_LIVETABS_DATA_CREATE"));
			}
		}
		writeAsJson(response, page);
	}

	/**
	 * Serves the live-tabs zip to a JSON-posted request holding an api key and the UUID from
	 * liveTabs. Every answer is a zip named livetabs.zip: a malformed request, a key that does not
	 * resolve to an admin login, or an unknown UUID each stream an error zip built from a short
	 * message instead.
	 */
	public void livetabsData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LiveTabsRequest livetabsData = StringTools.fromJson(request.getReader(), LiveTabsRequest.class);
		if (livetabsData == null || StringTools.anyNullOrEmpty(livetabsData.getApikey(), livetabsData.getUuid())) {
			File liveTabsErrorDataZip = resourceAccess.getLiveTabsErrorDataZip("Bad request.");
			try {
				RequestUtils.streamFileTo(response, liveTabsErrorDataZip, "livetabs.zip");
			}
			finally {
				// Every streamed zip, error or data, is deleted in finally, and a failed deletion
				// only writes a server log entry.
				if (!liveTabsErrorDataZip.delete()) {
					resourceAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't delete " + liveTabsErrorDataZip.getAbsolutePath());
				}
			}
			return;
		}
		String apikey = livetabsData.getApikey();
		// The api key is checked like a login through checkLogin, and only admin logins may fetch
		// data.
		LoginID loginID = resourceAccess.checkLogin(apikey);
		if (loginID == null || !loginID.isAdmin()) {
			File liveTabsErrorDataZip = resourceAccess.getLiveTabsErrorDataZip("Bad authentication.");
			try {
				RequestUtils.streamFileTo(response, liveTabsErrorDataZip, "livetabs.zip");
			}
			finally {
				if (!liveTabsErrorDataZip.delete()) {
					resourceAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't delete " + liveTabsErrorDataZip.getAbsolutePath());
				}
			}
			return;
		}
		String uuid = livetabsData.getUuid();
		File liveTabsDataZip = resourceAccess.getLiveTabsDataZip(uuid);
		if (liveTabsDataZip == null) {
			File liveTabsErrorDataZip = resourceAccess.getLiveTabsErrorDataZip("Data not available.");
			try {
				RequestUtils.streamFileTo(response, liveTabsErrorDataZip, "livetabs.zip");
			}
			finally {
				if (!liveTabsErrorDataZip.delete()) {
					resourceAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't delete " + liveTabsErrorDataZip.getAbsolutePath());
				}
			}
			return;
		}
		try {
			RequestUtils.streamFileTo(response, liveTabsDataZip, "livetabs.zip");
		}
		finally {
			if (!liveTabsDataZip.delete()) {
				resourceAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't delete " + liveTabsDataZip.getAbsolutePath());
			}
		}
		// After a delivery the UUID's data directory is removed as well as the zip file itself.
		resourceAccess.deleteLiveTabsDataDir(uuid);
	}

	/**
	 * Stores each uploaded part as a tab file under the name from its content-disposition header.
	 * success is AND-ed across parts, so one failing part marks the whole upload failed while the
	 * remaining parts are still attempted; the reporting setup page is returned in every case.
	 */
	public void gtcFileUpload(HttpServletRequest request, HttpServletResponse response, String survey) {
		if (!RequestUtils.isMultipart(request)) {
			editReporting(response, survey, Resources.getResourceString("ERR_INVALID_REQUEST") + " (!multipart)", true);
			return;
		}

		boolean success = true;

		for (Part part : RequestUtils.getMultipartFiles(request)) {
			try {
				InputStream inputStream = part.getInputStream();
				success &= resourceAccess.addGtcFile(survey, inputStream, getFileName(part));
			} catch (IOException e) {
				success = false;
			}
		}

		if (!success) {
			editReporting(response, survey, Resources.getResourceString("ERR_UPLOAD"), true);
			return;
		}
		
		editReporting(response, survey, Resources.getResourceString("MSG_FILE_UPLOADED"), false);
	}

	/**
	 * Imports a survey package. The request must be multipart and the filename parameter must end
	 * in .qp in any letter case. The upload is saved in the config root's temp folder, the survey
	 * name is read from the package, and the import is refused when that name exists live or in
	 * the archive; otherwise the package is unpacked with progress and the importing user is
	 * written into the survey's access setting.
	 */
	public void importsurvey(HttpServletRequest request, HttpServletResponse response, LoginID loginID) throws IOException {
		
		final String filename = request.getParameter("filename");

		if (!RequestUtils.isMultipart(request) || filename == null || !filename.toLowerCase().endsWith(".qp")) {
			newSurvey(request, response, loginID, Resources.getResourceString("ERR_INVALID_REQUEST") + " (@Request 0)", false);
			return;
		}

		// getName keeps only the last path segment, e.g. a/b/x.qp becomes x.qp, so the temporary
		// file is placed directly in the temp folder.
		String tmpfilename = new File(filename).getName();

		File qpfile = FileAccess.getFileObject(server.getConfigRoot(), "temp", tmpfilename);
		// A failure to create the temp folder is only logged; the method carries on to the upload.
		if (!qpfile.getParentFile().exists() && !qpfile.getParentFile().mkdir()){
			resourceAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't create "+qpfile.getParentFile().getAbsolutePath());
		}
		
		Part filePart = RequestUtils.getMultipartFile(request);
		if (filePart == null) {
			newSurvey(request, response, loginID, Resources.getResourceString("ERR_INVALID_REQUEST") + " (@Request 1)", false);
			return;
		}

		InputStream istream = null;
		try {
			istream = filePart.getInputStream();
		} catch (IOException e) {
			// Should never occur
		}

		Progress progress = getProgress(request, Resources.getResourceString("TXT_IMPORT"));
		progress.setMessage(Resources.getResourceString("UNPACKING_QP"));
		progress.setPercent(0);
		
		// The tags @Request 0, 1 and 3 tell apart the validation, missing-part and write failures;
		// a null stream from a failed getInputStream also ends here.
		if (istream == null || !FileTools.writeToFile(qpfile, istream)) {
			server.removeProgress(progress);
			newSurvey(request, response, loginID, Resources.getResourceString("ERR_INVALID_REQUEST") + " (@Request 3)", false);
			return;
		}

		String resultingSurvey = ZipTools.getSurveynameByQP(qpfile);

		if (resultingSurvey == null || resourceAccess.surveyExists(resultingSurvey) || resourceAccess.surveyExistsInArchive(resultingSurvey)) {
			server.removeProgress(progress);
			newSurvey(request, response, loginID, Resources.getResourceString("ERR_SURVEY_EXISTS"), false);
			return;
		}

		if (!resourceAccess.unzipSurvey(progress, qpfile, resultingSurvey)) {
			server.removeProgress(progress);
			newSurvey(request, response, loginID, Resources.getResourceString("ERR_UNZIPPING_QP"), false);
			return;
		}
		// Every return after getProgress removes the progress entry before answering, and the
		// success path does the same here before the settings are updated.
		server.removeProgress(progress);
		
		SurveySettings ss = resourceAccess.getSurveySettings(resultingSurvey);
		if (ss !=null) {
			ss.setAccess(loginID.getId());
			resourceAccess.setSurveySettings(resultingSurvey, ss);
		}
		
		// Success renders an HTML info page into the content frame rather than a JSON page.
		server.adminInfoPage(Resources.getResourceString("MSG_SURVEY_IMPORTED"), response.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.INFO);
	}

	/**
	 * Returns the survey's column map. With downloadColmap it also writes the map to a download
	 * temporary file named from colmap.lst; the page carries only that file's name and the trigger
	 * flag.
	 */
	public void editcolmap(HttpServletRequest request, HttpServletResponse response, String survey, boolean downloadColmap) throws IOException {
		Colmap colmap = resourceAccess.getColmap(survey);
		EditColmapPage editColmapPage = new EditColmapPage(colmap);
		editColmapPage.setTriggerDownload(downloadColmap);
		if (downloadColmap) {
			File colmapFile = resourceAccess.getDownloadTmpFile("colmap.lst");
			colmap.getStringList().writeToFile(colmapFile.getAbsolutePath());
			editColmapPage.setDownloadTmpFile(colmapFile.getName());
		}
		writeAsJson(response, editColmapPage);
	}

	/**
	 * Saves one user's reporting visibility filter. Checkboxes are read by presence, so an
	 * unchecked box simply means the parameter is absent. On validation errors nothing is stored;
	 * the entered filter is put into the loaded reporting config and sent back with the
	 * visibility-error flag so the form shows what was entered.
	 */
	public void saveReportingVisibility(HttpServletRequest request, HttpServletResponse response, String survey) {
		final String emptyUser = "";
		String user = request.getParameter("user");

		// get posted data
		String rep_error = "";
		// A missing user parameter maps to the empty-string user key, which is then stored like
		// any other user id.
		if (user == null)
			user = emptyUser;
		boolean rep_overview = request.getParameter("overview") != null;
		boolean rep_stats = request.getParameter("stats") != null;
		boolean rep_tabs = request.getParameter("tables") != null;
		boolean rep_livetabs = request.getParameter("livetabs") != null;
		boolean rep_quotaall = request.getParameter("quotaall") != null;
		String rep_tabfile = request.getParameter("tabfile");
		if (rep_tabfile == null)
			rep_tabfile = "";
		String post_quota = request.getParameter("quota");
		// With quotaall the quota vars are null, which skips the quota-name check below; otherwise
		// the quota parameter is used, or an empty string when it is absent.
		String quotavars = rep_quotaall ? null : post_quota == null ? "" : post_quota;

		ReportingUserFilter ruf = new ReportingUserFilter();
		ruf.setOverview(rep_overview);
		ruf.setStats(rep_stats);
		ruf.setTables(rep_tabs);
		ruf.setLivetabs(rep_livetabs);
		ruf.setTabfile(rep_tabfile);
		ruf.setQuotavars(quotavars);

		// check for errors
		if (rep_tabfile.isEmpty())
			rep_error = Resources.getResourceString("ERR_MISSING_TABFILE");

		boolean err = false;
		if (ruf.getQuotavars() !=null) {
			Set<String>qset=new HashSet<>();
			List<QuotaEntity> qlist = resourceAccess.getQuotaList(survey);
			qlist.forEach(x -> qset.add(x.getName()));
			// Each listed name that is not a quota of the survey adds its own line; e.g. unknown
			// names q9 and q10 give two ERR_UNKNOWN_QUOTA lines joined by <br>, after any
			// missing-tab-file message.
			for (String qname: ruf.getQuotavars()) {
				if (!qset.contains(qname)) {
					if (!rep_error.isEmpty())
						rep_error = rep_error.concat("<br>");
					rep_error = rep_error.concat(String.format("%s: %s",Resources.getResourceString("ERR_UNKNOWN_QUOTA"),qname));
				}
			}
		}
		
		err = !rep_error.isEmpty();
		if (err) { // no save; send error
			
			ReportingConfig rc = resourceAccess.getReportingConfig(survey);
			if (rc!=null) // insert entered visibility into (cached) repconfig
				rc.getAccess().put(user, ruf);
			
			editReporting(response, survey, rep_error, err, true, rc);
			
		} else { // save and send confirmation

			boolean success = resourceAccess.setReportingUserFilter(survey, user, ruf);
			// A successful save answers with TXT_SETTINGS_SAVED and a failed write with
			// ERR_WRITE_FILE flagged as an error; both go through the shorter editReporting
			// overload, which re-reads the stored config.
			editReporting(response, survey, Resources.getResourceString(success ? "TXT_SETTINGS_SAVED" : "ERR_WRITE_FILE"), !success);

		}

	}

	/**
	 * Validates and saves the general reporting settings. The posted values are copied into the
	 * loaded config before validation ends, so an error response shows the entered values; the
	 * config is written only when no error text was collected.
	 */
	public void saveReporting(HttpServletRequest request, HttpServletResponse response, String survey) {
		ReportingConfig reportingConfig = resourceAccess.getReportingConfig(survey);
		if (reportingConfig == null) {
			editReporting(response, survey, String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), "reporting.json"), true, false, reportingConfig);
			return;
		}

		// ignoreids
		String ignoreids = request.getParameter("ignoreids");
		String total = request.getParameter("total");
		String current = request.getParameter("current");
		String cancelled = request.getParameter("cancelled");
		if (ignoreids == null)
			ignoreids = "";
		if (total == null)
			total = "";
		if (current == null)
			current = "";
		if (cancelled == null)
			cancelled = "";
		
		String rep_error1 = "";
		// ignoreids may hold only word characters and whitespace; e.g. 'A1 B2' passes and 'A1,B2'
		// fails. The ids are then split on single whitespace characters with empty pieces dropped,
		// so 'A1  B2' still gives [A1, B2].
		Pattern rep_pattern = Pattern.compile("^[\\w\\s]*$");
		if (!rep_pattern.matcher(ignoreids).matches()) {
			rep_error1 = rep_error1.concat(Resources.getResourceString("ERR_INP_IGNOREIDS"));
		}
		if (total.isEmpty()) {
			if (!rep_error1.isEmpty())
				rep_error1 = rep_error1.concat("<br>");
			rep_error1 = rep_error1.concat(Resources.getResourceString("ERR_INP_TOTAL"));
		}
		if (current.isEmpty()) {
			if (!rep_error1.isEmpty())
				rep_error1 = rep_error1.concat("<br>");
			rep_error1 = rep_error1.concat(Resources.getResourceString("ERR_INP_CURRENT"));
		}
		if (cancelled.isEmpty()) {
			if (!rep_error1.isEmpty())
				rep_error1 = rep_error1.concat("<br>");
			rep_error1 = rep_error1.concat(Resources.getResourceString("ERR_INP_CANCELLED"));
		}

		List<String> ignore = new LinkedList<>();
		String[] parts = ignoreids.trim().split("\\s");
		for (String s : parts) {
			if (!s.isEmpty())
				ignore.add(s);
		}

		reportingConfig.setIgnoreids(ignore);
		reportingConfig.setTotal(total);
		reportingConfig.setCurrent(current);
		reportingConfig.setCancelled(cancelled);

		String finished, values;
		LinkedHashMap<String, String> fin_map = new LinkedHashMap<>();
		// Finished categories are read as finished1, finished2 and so on up to the first missing
		// index, each paired with finishcodesN; with finished1 and finished3 but no finished2,
		// only the first is read. A repeated description overwrites the earlier entry in the
		// insertion-ordered map.
		for (int i = 1; (finished = request.getParameter("finished" + i)) != null; i++) {
			values = request.getParameter("finishcodes" + i);
			if (values == null)
				values = "";
			if (finished.isEmpty()) {
				if (!rep_error1.isEmpty())
					rep_error1 = rep_error1.concat("<br>");
				rep_error1 = rep_error1.concat(Resources.getResourceString("ERR_INP_MISS_DESC"));
			}
			// Empty codes or codes rejected by checkFinishedValuesSyntax add ERR_INVALID_VALUES
			// once per category, and the category is still put into the map.
			if (values.isEmpty() || !ReportingConfig.checkFinishedValuesSyntax(values)) {
				if (!rep_error1.isEmpty()) rep_error1 = rep_error1.concat("<br>");
				rep_error1 = rep_error1.concat(Resources.getResourceString("ERR_INVALID_VALUES"));
			}
			fin_map.put(finished, values);
		}
		
		reportingConfig.setFinished(fin_map);

		boolean errorsOccured = !rep_error1.isEmpty();
		
		if (!errorsOccured) {
			rep_error1 = Resources.getResourceString("TXT_SETTINGS_SAVED");
			resourceAccess.setReportingConfig(survey, reportingConfig);
		}

		editReporting(response, survey, rep_error1, errorsOccured, false, reportingConfig);
		
	}
	
	/**
	 * Optionally updates one feedback entry, then returns the full feedback list in every case. A
	 * non-empty fid triggers the edit with the done flag (by presence) and the comment; a
	 * non-numeric fid is caught by the broad catch and reported as ERR_UNKNOWN. Without fid the
	 * message is null and success stays true.
	 */
	public void editFeedback(HttpServletRequest request, HttpServletResponse response, String survey) {
		String msg, fid = request.getParameter("fid");
		boolean success=true;
		if (StringTools.notNullOrEmpty(fid)) {
			msg=Resources.getResourceString("TXT_FEEDBACK_SUCCESS");
			try {
				long id=Long.parseLong(fid);
				boolean done = request.getParameter("done") != null;
				String comment = request.getParameter("comment");
				if(!resourceAccess.editFeedback(survey, id, done, comment)) {
					success=false;
					msg=Resources.getResourceString("ERR_UNKNOWN");
				}
			} catch (Exception e){
				e.printStackTrace();
				success=false;
				msg=Resources.getResourceString("ERR_UNKNOWN");
			}
		} else {
			msg=null;
		}

		FeedbackPage page = new FeedbackPage(survey);
		page.setMsg(msg);
		page.setSuccess(success);
		page.setList(resourceAccess.getAllFeedback(survey));
		
		writeAsJson(response, page);
	}
		
	/**
	 * Plain view of the reporting setup: no message, no error flags, and the stored config.
	 */
	public void editReporting(HttpServletResponse response, String survey) {
		editReporting(response, survey, "", false, false, null);
	}

	/**
	 * Message variant used after saving or uploading; the stored config is re-read.
	 */
	public void editReporting(HttpServletResponse response, String survey, String msg, boolean error) {
		editReporting(response, survey, msg, error, false, null);
	}

	/**
	 * Builds the reporting setup page from optionalRc when one is given, otherwise from the stored
	 * config; a missing config answers only with a read error naming reporting.json. The page also
	 * lists the available tab files and every user filter's tab file that is neither a.tab nor an
	 * existing file; a filter with a null tab file is listed too.
	 */
	public void editReporting(HttpServletResponse response, String survey, String msg, boolean error, boolean repVisibilityError, ReportingConfig optionalRc) {
		ReportingSetupPage rep = new ReportingSetupPage();
		ReportingConfig cfg = optionalRc == null ? resourceAccess.getReportingConfig(survey) : optionalRc;
		
		if (cfg == null) {
			rep.setError(true);
			rep.setMsg(String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), "reporting.json"));
			writeAsJson(response, rep);
			return;
		}

		rep.setConfigs(cfg);
		rep.setError(error);
		rep.setVisibilitySaveError(repVisibilityError);
		// An empty message leaves the page's message unset instead of setting a blank one.
		if (StringTools.notNullOrEmpty(msg))
			rep.setMsg(msg);
		rep.addGtcFiles(resourceAccess.getGtcFiles(survey, new GtcFileFilter()));
		if (cfg != null && cfg.getAccess() != null) {
			for (ReportingUserFilter ufilter : cfg.getAccess().values()) {
				String tabfile = ufilter.getTabfile();
				if (tabfile != null && (tabfile.equals("a.tab") || resourceAccess.gtcFileExists(survey, tabfile)))
					continue;
				rep.addMissingTabFile(ufilter.getTabfile());
			}
		}

		writeAsJson(response, rep);
		
	}
	
	public void editSurvey(HttpServletResponse response, LoginID loginID, String survey, String msg) {
		editSurvey(response, loginID, survey, msg, false);
	}

	/**
	 * Shared by editSurvey and exportSurvey. It fills the settings page, adds the server list for
	 * admins, and offers archiving only when an archive path is configured and the survey is not
	 * archived yet. With export the survey is zipped into the download temp folder as a .qp file
	 * whose name goes on the page; any exception there replaces the message with
	 * ERR_EXPORT_SURVEY.
	 */
	private void editSurvey(HttpServletResponse response, LoginID loginID, String survey, String msg, boolean export) {
		EditSurveyPage page = new EditSurveyPage(survey);
		page.setMsg(msg);
		if (loginID.isAdmin()) {
			page.setAdmin(true);
			page.setServerList(resourceAccess.getServerList());
		}
		page.setSettings(resourceAccess.getSurveySettings(survey));
		page.setTriggerDownload(export);
		
		boolean offerArchive = server.getArchivePath() == null ? false : !resourceAccess.surveyExistsInArchive(survey);
		page.setOfferArchiving(offerArchive);
		
		if (export) {
			try {
				File qpfile=resourceAccess.zipSurvey(survey, resourceAccess.getDownloadTmpFolder().getAbsolutePath(), true, ".qp", true);
				page.setDownloadTmpFile(qpfile.getName());
			} catch (Exception e) {
				page.setMsg(Resources.getResourceString("ERR_EXPORT_SURVEY"));
			} 
		}
		writeAsJson(response, page);
	}

	
	public void editNativeLang(HttpServletResponse response, LoginID loginID, String survey, boolean export) throws IOException {
		editNativeLang(response, loginID, survey, export, null);
	}
	
	/**
	 * Returns the project's native-language texts sorted by key. With export, the active texts are
	 * also written as 'key text' lines to a UTF-8 file named from nativelang.lrs, whose name goes
	 * on the page. A database error falls back to the translation main page, and a missing project
	 * answers with a page built from a null list.
	 */
	public void editNativeLang(HttpServletResponse response, LoginID loginID, String survey, boolean export, String infoMessage) throws IOException {
		Project project;
		try {
			project = translationDB.getProject(survey);
		} catch (PersistenceException e) {
			translation(response, survey, loginID, Resources.getResourceString("ERR_DB_ACCESS"), false);
			return;
		}
		
		if (project == null){
			EditNativeLangPage translationPage = new EditNativeLangPage(null);
			writeAsJson(response, translationPage);
			return;
		}

		List<NativeText> textlist = project.getTextlist();
		// getTextlist is sorted in place; every text is detached from its project and stripped of
		// translations, while export lines are collected only when export is set.
		textlist.sort(Comparator.comparing(NativeText::getKey));
		StringList slrs = new StringList();
		for (NativeText nText : textlist) {
			nText.setProject(null);
			nText.getText().setTranslations(null);
			if (!export)
				continue;
			if (nText.isActive()) {
				slrs.add(nText.getKey() + " " + nText.getText().getText());
			}
		}
		EditNativeLangPage translationPage = new EditNativeLangPage(textlist);
		if (StringTools.notNullOrEmpty(infoMessage))
			translationPage.setInfoMessage(infoMessage);
		translationPage.setTriggerDownload(export);
		if (export) {
			File outSurveyLRSFile = resourceAccess.getDownloadTmpFile("nativelang.lrs");
			slrs.writeToFile(outSurveyLRSFile.getAbsolutePath(), "UTF-8");
			translationPage.setDownloadTmpFile(outSurveyLRSFile.getName());
		}
		writeAsJson(response, translationPage);
	}
	
	/**
	 * Returns the var inc lines and settings; with export the file named from var.inc is written
	 * only when a var inc list exists, but its name is put on the page either way.
	 */
	public void editVarInc(HttpServletResponse response, String survey, boolean export) throws IOException {
		StringList varIncList = resourceAccess.getVarInc(survey);
		String[] varInc=(varIncList==null)?null:varIncList.getStrings();
		EditVarIncPage varIncPage=new EditVarIncPage(varInc);
		varIncPage.setTriggerDownload(export);
		VarIncSettings varIncSettings=resourceAccess.getVarIncSettings(survey);
		varIncPage.setVarIncSettings(varIncSettings);
		if (export) {
			File outSurveyVarIncFile = resourceAccess.getDownloadTmpFile("var.inc");
			if (varIncList!=null)
				varIncList.writeToFile(outSurveyVarIncFile.getAbsolutePath(), "UTF-8");
			varIncPage.setDownloadTmpFile(outSurveyVarIncFile.getName());
		}
		writeAsJson(response, varIncPage);
	}

	/**
	 * Echoes the login's user data with the given message.
	 */
	public void editUser(HttpServletRequest request, HttpServletResponse response, LoginID login, String msg) {
		EditUserPage editUserPage = new EditUserPage(login);
		editUserPage.setMsg(msg);
		writeAsJson(response, editUserPage);	
	}

	/**
	 * Shorthand for an export of survey data with the database-table and log-file modes switched
	 * off.
	 */
	public void export_data(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey, boolean export, boolean rebuild) {
		export_data(request, response, loginID, survey, export, rebuild, false, false);
	}
	
	/**
	 * Prepares the export page and, with export, a download file. The file comes from a server
	 * database table (serverdb), a log file (logfile), or the survey data in the requested format.
	 * Export data is refreshed or rebuilt first only for the survey-data case and only when a
	 * non-empty column map exists; otherwise the progress entry is dropped at once.
	 */
	public void export_data(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey, boolean export, boolean rebuild, boolean serverdb, boolean logfile) {
				
		Progress progress = getProgress(request, Resources.getResourceString("TXT_PREPARING_DATA"));
		
		SurveyStatusProperties ssp = resourceAccess.getSurveyStatusProperties(survey);
		Colmap colmap = resourceAccess.getColmap(survey);
		
		// The dummy interview's document is used for the database-table export, for the id-source
		// check when choosing log-file access, and for the list of database tables on the page.
		HTMLMainFrame dummyInterview = server.getDummyInterview(request, survey, null, null, false);
		InterviewDocument idoc=dummyInterview.getInterviewDocument();
		List<String> errLog = new LinkedList<>();

		if (!serverdb && !logfile && colmap != null && !colmap.isEmpty()) {
			if (rebuild) {
				resourceAccess.rebuildExportData(survey, progress, errLog);
			} else {
				resourceAccess.refreshExportData(survey, progress, errLog);
			}
		} else {
			server.removeProgress(progress);
		}
		
		ExportDataPage page = new ExportDataPage(survey);
		page.setRights(loginID);
		page.setTriggerDownload(false);
		
		if (export) {
			File exportData=null;
			
			if (serverdb) {
				String tabname=request.getParameter("tabname");
				try {
					// A missing or non-numeric db parameter throws and adds ERR_REQ_INVALID,
					// leaving exportData null.
					Integer dblink=Integer.parseInt(request.getParameter("db"));
					exportData=resourceAccess.dbTable2CsvInFile(idoc, dblink, tabname, errLog);
				} catch (Exception e) {
					errLog.add(Resources.getResourceString("ERR_REQ_INVALID"));
				}
			} else if (logfile) {
				String lfile=request.getParameter("logfile");
				IResourceAccess access;
				// Log files come from the database access on the server version or when the
				// survey's id source is the database, otherwise from resourceAccess; the log file
				// list at the end of the page uses only the server-version check.
				if (ConfigStuff.isServerVersion() || idoc.getSettings().getIdSource()==ID_SOURCE.database)
					access=server.getDatabaseAccess();
				else
					access=resourceAccess;
				exportData=access.getLogfile(survey, lfile, errLog);
			}
			// exportData is null for the survey-data case and also when a database or log-file
			// export produced no file, so those cases continue with a regular data export.
			if (exportData==null) {
				// cmpl and addtag count only when exactly "1"; opnuserespid goes by presence.
				boolean complete = "1".equals(request.getParameter("cmpl"));
				boolean addTag = "1".equals(request.getParameter("addtag"));
				String description = request.getParameter("description");
				description = description == null ? "" : description;
				String[] additional = request.getParameterValues("additional");
				String[] exclusion = request.getParameterValues("exclusion");
				String delimiter = request.getParameter("delimiter");
	
				boolean opnUseRespId = request.getParameter("opnuserespid") != null;
	
				DATAFILEFORMAT type = Resources.getDatafileFormat(request.getParameter("type"));
				// A new interview frame with the fixed arguments "9999" and "99990001" supplies
				// the interview document that the formatted export is built from.
				HTMLMainFrame exportInterview = new HTMLMainFrame(request, server, server.getAppContext(), survey, "9999", "99990001");
				if (exportInterview.getInterviewDocument() != null) {
					exportData = resourceAccess.getDownloadTmpFile(exportInterview.getInterviewDocument(), type, complete, addTag, description, exclusion, additional, delimiter, opnUseRespId, errLog);
				} else {
					errLog.add(Resources.getResourceString("ERR_BROKEN_SCRIPT"));
				}
			}

			// The download is triggered only when the file actually exists on disk.
			if (exportData != null && exportData.exists()) {
				page.setDownloadTmpFile(exportData.getName());
				page.setTriggerDownload(true);
			}
		}
		// Case counts, column map and its modification time, var inc settings, ignored count and
		// export tags are filled whether or not an export took place.
		page.setNumCompleted(ssp.compl);
		page.setNumCancelled(ssp.cancelled);
		page.setNumDeleted(ssp.deleted);
		if (colmap != null)
			page.setColmap(colmap.getStringList());

		page.setColmapLastModified(resourceAccess.colmapLastModified(survey));
		VarIncSettings varIncSettings = resourceAccess.getVarIncSettings(survey);
		page.setVarIncSettings(varIncSettings);
		page.setNumIgnored(resourceAccess.getNoDataCount(survey));
		
		List<OpenMediaExportTag> omets = resourceAccess.getExportTags(survey);
		if (omets.size() > 0) {
			List<String> tags = new LinkedList<>();
			for (OpenMediaExportTag omet : omets) {
				tags.add(omet.getIdentifier());
			}
			page.setExportTags(tags);
		}
		
		page.setDbTables(dummyInterview.getInterviewDocument().getDbTables());
		page.setLogfiles((ConfigStuff.isServerVersion() ? server.getDatabaseAccess() : resourceAccess).getLogfiles(survey));
		page.setOfferSPSS(resourceAccess.gtcAppExists());
		page.setErrLog(errLog);

		writeAsJson(response, page);
	}

	/**
	 * Collects the lrs values, define values, whitelist and textreplacements flag and returns
	 * whatever server.exportJson builds from them.
	 */
	public void exportJson(HttpServletRequest request, HttpServletResponse response, String survey) {
		String[] manualDefines = request.getParameterValues("lrs");
		String[] autoDefines = request.getParameterValues("define");
		String conditionWhitelist = request.getParameter("whitelist");
		boolean externalTextReplacement = request.getParameter("textreplacements") != null;
		writeAsJson(response, server.exportJson(request, survey, manualDefines, autoDefines, conditionWhitelist, externalTextReplacement));
	}

	/**
	 * Single-message variant of the error page.
	 */
	public void errorpage(HttpServletResponse response, String errlog) {
		ErrorPage ep=new ErrorPage();
		ep.addLog(errlog);
		writeAsJson(response,ep);
	}

	public void errorpage(HttpServletResponse response, List<String> errlog) {
		ErrorPage ep=new ErrorPage();
		ep.addLog(errlog);
		writeAsJson(response,ep);
	}

	public void exportSurvey(HttpServletResponse response, LoginID loginID, String survey) {
		editSurvey(response, loginID, survey, null, true);
	}

	/**
	 * Resolves a respid to a case number. Multi ids are refused, a live interview frame wins over
	 * stored data, and stored data must map to exactly one case; e.g. two stored cases for one
	 * respid answer 'Respid not unique.'
	 */
	public void getCaseid(HttpServletRequest request, HttpServletResponse response, String survey) {
		String respid = request.getParameter("respid");
		if (StringTools.nullOrEmpty(respid)) {
			writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_BAD_REQUEST")));
			return;
		} 
		if (resourceAccess.getId(survey, respid, true)!=null) {
			writeAsJson(response, new ResponseFrame("It's a multi id."));
			return;
		}
		HTMLMainFrame mainFrameByRespId = server.getHtmlMainFrameByRespId(survey, respid);
		ResponseFrame responseFrame;
		if (mainFrameByRespId != null) {
			responseFrame = new ResponseFrame(true);
			responseFrame.setData(mainFrameByRespId.getLfd());
			writeAsJson(response, responseFrame);
			return;
		} 
		List<DataIdentifier> diList = resourceAccess.getDIList(survey, respid);
		if (diList.isEmpty()) {
			writeAsJson(response, new ResponseFrame("No such case."));
			return;
		}
		if (diList.size() == 1) {
			responseFrame = new ResponseFrame(true);
			responseFrame.setData(diList.get(0).getLfd());
		} else {
			responseFrame = new ResponseFrame("Respid not unique.");
		}
		writeAsJson(response, responseFrame);
	}

	/**
	 * Builds a dummy interview with the posted define values and returns its meta names as JSON.
	 */
	public void getMetanames(HttpServletRequest request, HttpServletResponse response, String survey) {
		String[] defines = request.getParameterValues("define");
		HTMLMainFrame dummyInterview = server.getDummyInterview(request, survey, defines, null, true);
		writeAsJson(response, dummyInterview.getInterviewDocument().getMetanames());
	}

	/**
	 * Writes the stored translations of one language to <LANGUAGE>.lrs in the survey folder: one
	 * 'key translation' line per active translatable text with a non-empty translation, sorted by
	 * key, then shows the translation page.
	 */
	public void lang2lrs(HttpServletRequest request, HttpServletResponse response, String survey, LoginID loginID) {
		LANGUAGE lang;
		try{
			lang=LANGUAGE.valueOf(request.getParameter("language"));
		} catch (Exception e){
			translation(response, survey, loginID, Resources.getResourceString("ERR_MISSING_LANG_PARAM"), false);
			return;
		}
		Project project;
		try {
			project = translationDB.getProject(survey);
		} catch (PersistenceException e) {
			translation(response, survey, loginID, Resources.getResourceString("ERR_DB_ACCESS"), false);
			return;
		}
		
		if (project == null){
			translation(response, survey, loginID, Resources.getResourceString("ERR_SURVEY_MISSING"), false);
			return;
		}
		
		StringList slrs = new StringList();
		List<NativeText> textlist = project.getTextlist();
		textlist.sort(Comparator.comparing(NativeText::getKey));
		for (NativeText text:textlist) {
			if (text.isActive() && text.hasTranslatableContent()) {
				Text dbTranslation=text.getText().getTranslation(lang);
				if (dbTranslation==null)	
					continue;
				// Every line break, CRLF, CR or LF, becomes one space so each entry stays on one
				// line; e.g. Hello, CRLF, World becomes 'Hello World'.
				String translation = dbTranslation.getText().replaceAll("\\r\\n|\\r|\\n", " ");
				if (translation.length()>0)
					slrs.add(text.getKey() + " " + translation);
			}
		}
		resourceAccess.writeTextFile(survey, lang.name() + ".lrs", slrs, "UTF-8");	
		translation(response, survey, loginID);
	}
	
	/**
	 * Builds the main menu for a login: records the survey in the user's survey order, lists the
	 * selectable surveys with title, active state and order value unless restricted, and sets the
	 * menu offers from the user's rights and roles and the license state.
	 */
	@Deprecated
	public void main(HttpServletRequest request, HttpServletResponse response, String survey, LoginID loginID) {
		if (loginID == null) 
			return;
		IResourceAccess access = server.getFileAccess();
		
		access.add2SurveyOrder(loginID.getId(), survey);
		
		MainPage page = new MainPage();
		page.setSurvey(survey);
		final String restr = "restricted";				
		String restricted = request.getParameter(restr);
		page.setRestricted(restricted!=null);
		String[] surveys = access.getSurveyList(loginID).getStrings();

		boolean nosurvey = false;
		// The membership test runs only in restricted mode with a named survey; e.g. restricted
		// with survey s2 and the list [s1] sets nosurvey and the page gets ERR_NO_ASSIGNMENT.
		if (surveys != null && StringTools.notNullOrEmpty(survey) && page.isRestricted()) {
			nosurvey = true;
			for (String s : surveys) {
				if (s.equals(survey)) {
					nosurvey = false;
					break;
				}
			}
		}
		if (surveys == null || surveys.length == 0 || nosurvey) {
			page.setNoSurvey(Resources.getResourceString("ERR_NO_ASSIGNMENT"));
		} else {
			if (!page.isRestricted()) {
				SurveyOrder order = access.getSurveyOrder();
				Map<String, Long> map = null;
				if (order != null) {
					map = order.get(loginID.getId());
				}
				for (String s:surveys){
					SurveySettings surveySettings = access.getSurveySettings(s);
					if (surveySettings == null) 
						continue;
					// num is the Long stored for this survey in the user's survey order, or null
					// when the user has no order entry.
					Long num=((map == null) ? null : map.get(s));
					page.addSelectableSurvey(s, surveySettings.getTitle(), surveySettings.getActive(), num);					
				}
			}
			page.setOfferEdit(loginID.hasRight(USERRIGHT.editsurvey));
			page.setOfferTranslation(loginID.hasRole(USERROLE.translator));
			page.setOfferExport(loginID.hasARight(USERRIGHT.exportdata, USERRIGHT.editdatasets));
		}
		
		// Reporting offers are read from the user's reporting filter only when the user may view
		// reporting and a survey is selected.
		if (loginID.hasRight(USERRIGHT.viewreporting) && StringTools.notNullOrEmpty(survey)) {
			ReportingUserFilter reportingUserFilter = access.getReportingUserFilter(survey, loginID.getId());
			page.setOfferRepOverview(reportingUserFilter.isOverview());
			page.setOfferRepQuota(reportingUserFilter.isQuota());
			page.setOfferRepStats(reportingUserFilter.isStats());
			page.setOfferRepTables(reportingUserFilter.isTables());
			page.setGtcAvailable(access.gtcAppExists());
			page.setOfferRepLiveTabs(reportingUserFilter.isLivetabs());
		}
		
		if (loginID.hasRight(USERRIGHT.editsurvey)) {
			page.setOfferMainOverview(true);
			page.setOfferMainAndroidManager(ConfigStuff.isLocalVersion() && server.adbAppExists());
		}
		page.setOfferMainSurveyManager(loginID.hasRight(USERRIGHT.createsurvey));
		page.setOfferMainUsers(loginID.hasRight(USERRIGHT.editusers));
		page.setOfferMainDoc(ConfigStuff.isLocalVersion());
		page.setOfferMainServerStatus(loginID.hasRight(USERRIGHT.viewserverstatus));
		page.setLicensed(server.getLicense().isLicensed());
		page.setLicenseInfo(server.getLicense().getLicenseInfo());
		page.setOfferLicensing(loginID.hasRight(USERRIGHT.license));
		writeAsJson(response, page);
	}

	/**
	 * Removes a target language; a database error or QException answers with the error page
	 * instead of the translation page.
	 */
	public void deleteTranslation(HttpServletRequest request, HttpServletResponse response, String survey, LoginID loginID) {
		LANGUAGE language;
		try{
			language=LANGUAGE.valueOf(request.getParameter("language"));
		} catch (Exception e){
			translation(response, survey, loginID, Resources.getResourceString("ERR_BAD_REQUEST")+"(!language)", false);
			return;
		}
		try {
			translationDB.deleteLanguage(survey, language);
		} catch (PersistenceException e) {
			errorpage(response, Resources.getResourceString("ERR_DB_ACCESS"));
			return;
		} catch (QException e) {
			errorpage(response, e.getQErrorMessage());
			return;
		}
		translation(response, survey, loginID, Resources.getResourceString("LANGUAGE_DELETED"), true);
	}

	/**
	 * Imports a language either from an uploaded file or from another database project. The
	 * database path is taken only when both dbproject and a valid dbprojectlang are given;
	 * otherwise a multipart file is required. overwriteassigned, by presence, controls
	 * overwriting, and the database path passes an origin strategy that stays null when
	 * dbimportstrategy is missing or unknown.
	 */
	public void importTranslation(HttpServletRequest request, HttpServletResponse response, String survey, LoginID loginID) {
		InputStream istream = null;
		boolean overwrite = request.getParameter("overwriteassigned") != null;
		LANGUAGE language;
		try{
			language=LANGUAGE.valueOf(request.getParameter("language"));
		} catch (Exception e){
			translation(response, survey, loginID, Resources.getResourceString("ERR_BAD_REQUEST")+"(!language)", false);
			return;
		}
		String projekt = request.getParameter("dbproject");
		LANGUAGE lang_db=null;
		try{
			lang_db=LANGUAGE.valueOf(request.getParameter("dbprojectlang"));
		} catch (Exception e){}
		if (lang_db==null||StringTools.nullOrEmpty(projekt)) {
			if (!RequestUtils.isMultipart(request)) {
				translation(response, survey, loginID, Resources.getResourceString("ERR_BAD_REQUEST")+"(!multipart)", false);
				return;
			}
			Part filePart = RequestUtils.getMultipartFile(request);
			if (filePart == null) {
				translation(response, survey, loginID, Resources.getResourceString("ERR_BAD_REQUEST")+"(!file)", false);
				return;
			}
	
			try {
				// A failed getInputStream leaves istream null, and importLanguage is called with
				// it.
				istream = filePart.getInputStream();
			} catch (IOException e) {
			}
			String msg;
			try {
				msg = translationDB.importLanguage(survey, istream, language, overwrite);
			} catch (PersistenceException e) {
				errorpage(response, Resources.getResourceString("ERR_DB_ACCESS"));
				return;
			} catch (QException e) {
				errorpage(response, e.getQErrorMessage());
				return;
			}
			translation(response, survey, loginID, msg, true);
		} else {
			ORIGIN strategy = null;
			try {
				strategy = ORIGIN.valueOf(request.getParameter("dbimportstrategy"));
			} catch (Exception e) {}
			String msg;
			try {
				msg = translationDB.importLanguage(survey, language, overwrite, projekt, lang_db, strategy);
			} catch (Exception e) {
				translation(response, survey, loginID, Resources.getResourceString("ERR_DB_ACCESS"), false);
				return;
			}
			translation(response, survey, loginID, msg, true);
		}
	}

	/**
	 * Exports one language as a CSV download: an optional header row, then for every active
	 * translatable text the key, its screen and question position from the dummy interview's text
	 * entities, the native text, the translation and its origin. Line breaks become spaces, and a
	 * missing translation gives empty text and origin fields.
	 */
	public void translation2lrs(HttpServletRequest request, HttpServletResponse response, String survey, LoginID loginID) {
		LANGUAGE language;
		try{
			language=LANGUAGE.valueOf(request.getParameter("language"));
		} catch (Exception e){
			translation(response, survey, loginID, Resources.getResourceString("ERR_MISSING_LANG_PARAM"), false);
			return;
		}
		Project project;
		try {
			project = translationDB.getProject(survey);
		} catch (PersistenceException e) {
			translation(response, survey, loginID, Resources.getResourceString("ERR_DB_ACCESS"), false);
			return;
		}
		
		if (project == null){
			translation(response, survey, loginID, Resources.getResourceString("ERR_SURVEY_MISSING"), false);
			return;
		}
		
		HTMLMainFrame dummyInterview = server.getDummyInterview(request, survey, null, null, true);
		Map<String, TextEntityPosition> textPositions = dummyInterview.getInterviewDocument().collectTextEntites();
		StringList slrs = new StringList();
		String header = Resources.getCsvLrsHeader(language);
		if (header!=null)
			slrs.add(header);
		List<NativeText> textlist = project.getTextlist();
		for (NativeText text:textlist) {
			String textKey = text.getKey();
			Text translation = text.getText().getTranslation(language);
			if (text.isActive() && text.hasTranslatableContent()){
				String screen, questionName, translationText, nativeText;
				String screenIndex, questionIndex, origin;
				screen = "";
				screenIndex = "";
				questionName = "";
				questionIndex = "";
				String transText = (translation == null) ? "" : translation.getText();
				ORIGIN translationOrigin = (translation == null) ? null : translation.getOrigin();
				nativeText = text.getText().getText().replaceAll("\\r\\n|\\r|\\n", " ");
				translationText = transText.replaceAll("\\r\\n|\\r|\\n", " ");
				origin = (translationOrigin == null) ? "" : translationOrigin.name();
				
				// Texts with no known position keep empty screen and question fields.
				if (textPositions.containsKey(textKey)) {
					TextEntityPosition textEntityPosition = textPositions.get(textKey);
					if (textEntityPosition != null) {
						screen = textEntityPosition.getScreen();
						screenIndex = textEntityPosition.screenIndex2String();
						questionName = textEntityPosition.getQuestion();
						questionIndex = textEntityPosition.questionIndex2String();
					}
				}
				String out = StringTools.toCSV(new String[]{textKey, screen, screenIndex, questionName, questionIndex, nativeText, translationText, origin});
				if (StringTools.notNullOrEmpty(out)) {
					slrs.add(out);
				}
			}
		}
		long ts = System.currentTimeMillis();
		// The temporary file name joins the login name and the current millis; it is deleted in
		// finally after streaming or after an IO error.
		File tmpfile=new File(server.getDocumentRoot()+"/"+loginID.getName()+ts+"_def_lang.csv");
		try {
			slrs.writeToFile(tmpfile.getAbsolutePath(), "UTF-8");
			RequestUtils.streamFileTo(response, tmpfile, language.name()+".csv");
		} catch (IOException e) {
			e.printStackTrace();
			translation(response, survey, loginID, Resources.getResourceString("ERR_UNKNOWN"), false);
			return;
		} finally {
			if (tmpfile.exists())
				tmpfile.delete();
		}
	}

	/**
	 * Shows whether the login is an admin and the maximum idle seconds taken from TimeOut's
	 * companion object.
	 */
	public void serverStatus(HttpServletResponse response, LoginID loginID) {
		ServerStatusPage page = new ServerStatusPage();
		page.setAdmin(loginID.isAdmin());
		page.setMaxIdleSeconds(TimeOut.Companion.getMaxIdleSeconds());
		writeAsJson(response, page);
	}
	
	public void serverInfo(HttpServletResponse response) {
		writeAsJson(response, new ResponseFrame(new ServerInfo(server)));
	}

	/**
	 * Lists the live interview frames for the surveys the login may access, sorted with
	 * HTMLMainFrame.compareTo, together with the global count of started cases; any exception
	 * answers with ERR_UNKNOWN.
	 */
	public void serverStatusData(HttpServletResponse response, LoginID loginID) {

		try {
			ServerStatusData serverStatusData = new ServerStatusData(server);
			serverStatusData.setCasesStarted(server.getGlobalStudiesCount());
			StringList accesList = resourceAccess.getSurveyList(loginID);
			List<HTMLMainFrame> allHtmlMainFrames = server.getAllHtmlMainFrames(accesList);
			allHtmlMainFrames.sort(HTMLMainFrame::compareTo);
			for (HTMLMainFrame htmlMainFrame : allHtmlMainFrames) {
				serverStatusData.add(htmlMainFrame);
			}
			writeAsJson(response, serverStatusData);
		} catch (Exception e) {
			e.printStackTrace();
			writeAsJson(response, new ResponseFrame(Resources.getResourceString("ERR_UNKNOWN")));
		}
	}
	
	public void newSurvey(HttpServletRequest request, HttpServletResponse response, LoginID loginID, boolean validateResult){
		newSurvey(request, response, loginID, null, validateResult);
	}
	
	/**
	 * Serves both the empty form and its submission. Admins also get archive and backup lists, and
	 * the first model is preselected. With validateResult the name must be non-blank word
	 * characters only, must not exist live or in the archive, and the model must be one of
	 * getSurveyModels before createSurvey runs; e.g. my_survey2 passes and my-survey fails with
	 * MSG_CHAR_RESTRICTION.
	 */
	public void newSurvey(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String msg, boolean validateResult){
		NewSurveyPage newSurveyPage = new NewSurveyPage();
		if (msg!=null)
			newSurveyPage.setMsg(msg);
		if (loginID.isAdmin()){
			newSurveyPage.setOfferArchives(server.getArchivePath()!=null);
			newSurveyPage.setOfferBackups(server.getBackupPath()!=null);
			newSurveyPage.setArchives(resourceAccess.getArchives());
			newSurveyPage.setBackups(resourceAccess.getBackups());
		}
		List<String> models = resourceAccess.getSurveyModels();
		newSurveyPage.addModels(models);
		if (!models.isEmpty())
			newSurveyPage.setModel(newSurveyPage.getModels().get(0));
		
		if (! validateResult){
			writeAsJson(response, newSurveyPage);
			return;
		}

		String surveyname = request.getParameter("name");
		String title = request.getParameter("title");
		String model = request.getParameter("model");
		if (surveyname==null)
			surveyname="";
		if (title==null)
			title="";
		if (model==null)
			model="";
		newSurveyPage.setName(surveyname);
		newSurveyPage.setTitle(title);
		newSurveyPage.setModel(model);
		if (surveyname.trim().isEmpty() || ! surveyname.matches("^[\\w]*$") ){
			newSurveyPage.setMsg(Resources.getResourceString("MSG_CHAR_RESTRICTION"));
			writeAsJson(response, newSurveyPage);
			return;
		}
		if (resourceAccess.surveyExists(surveyname) || resourceAccess.surveyExistsInArchive(surveyname)) {
			newSurveyPage.setMsg(Resources.getResourceString("ERR_SURVEY_EXISTS"));
			writeAsJson(response, newSurveyPage);
			return;
		}

		if (!resourceAccess.getSurveyModels().contains(model)) {
			newSurveyPage.setMsg(Resources.getResourceString("ERR_MODEL_MISSING"));
			writeAsJson(response, newSurveyPage);
			return;
		}
		boolean success = resourceAccess.createSurvey(surveyname, title, model, loginID);
		newSurveyPage.setSuccess(success);
		newSurveyPage.setMsg(Resources.getResourceString(newSurveyPage.isSuccess() ? "NEW_CREATE_SUCCESS" : "NEW_CREATE_ERROR"));
		writeAsJson(response, newSurveyPage);
	}

	/**
	 * The client polls with the uuid it passed to a long operation; an unknown or already removed
	 * uuid answers with Progress.getFinished().
	 */
	public void progress(HttpServletRequest request, HttpServletResponse response) {
		String uuid = request.getParameter("uuid");
		Progress progress = server.getProgress(uuid);
		writeAsJson(response, progress == null?Progress.getFinished():progress);
	}

	/**
	 * Creates a Progress with the message and registers it under the request's uuid; without a
	 * uuid it is returned unregistered, so updates still work but progress() cannot find it.
	 */
	private Progress getProgress(HttpServletRequest request, String msg) {
		String uuid = request.getParameter("uuid");
		Progress progress = new Progress(msg);
		if (StringTools.notNullOrEmpty(uuid)) {
			progress.setId(uuid);
			server.addProgress(progress);
		}
		return progress;
	}

	public void getServerLog(HttpServletRequest request, HttpServletResponse response) {
		ServerLogPage page = new ServerLogPage();
		page.setLogs(resourceAccess.getServerLogs());
		writeAsJson(response, page);
	}
	
	public void getSurveyLog(HttpServletRequest request, HttpServletResponse response, String survey) {
		SurveyLogPage page = new SurveyLogPage();
		page.setLogs(resourceAccess.getSurveyLogs(survey));
		writeAsJson(response, page);
	}

	/**
	 * Answers with the bare version number on success, otherwise with a ResponseFrame holding an
	 * English error text.
	 */
	public void getSurveyVersion(HttpServletRequest request, HttpServletResponse response, String survey) {
		if (StringTools.nullOrEmpty(survey)) {
			writeAsJson(response, new ResponseFrame("Missing request parameter 'survey'"));
			return;
		}
		if (!resourceAccess.surveyExists(survey)){
			writeAsJson(response, new ResponseFrame("Survey unknown '"+survey+"'"));
			return;
		}
		SurveySettings surveySettings = resourceAccess.getSurveySettings(survey);
		Long version = surveySettings == null ? null : surveySettings.getVersion();
		if (version == null) {
			writeAsJson(response, new ResponseFrame("Couldn't retrieve version number."));
			return;
		} else {
			writeAsJson(response, version);
		}
	}

	/**
	 * Regenerates the column map from a new interview frame, stores it, regenerates the var inc
	 * through server.createVarInc and rebuilds the export data with progress. An empty generated
	 * map or a failed store answers with the previous map and an error message.
	 */
	public void rebuildColmap(HttpServletRequest request, HttpServletResponse response, String survey) {
		Progress progress = getProgress(request, Resources.getResourceString("TXT_REBUILDING_DATA"));
		
		Colmap colmap = resourceAccess.getColmap(survey);
		// The page starts with the stored map, so error responses show the map as it was before
		// the rebuild.
		EditColmapPage editColmapPage = new EditColmapPage(colmap);

		List<String> errLog = new LinkedList<>();
		HTMLMainFrame dummyInterview = new HTMLMainFrame(request, server, server.getAppContext(), survey, "9999", "99990001");
		colmap = dummyInterview.createColmap();
		if (colmap.isEmpty()) {
			editColmapPage.setInfoMsgType(MSG_TYPE.ERROR);
			editColmapPage.setInfoMessage(Resources.getResourceString("ERR_CREATE_COLMAP"));
			writeAsJson(response, editColmapPage);
			server.removeProgress(progress);
			return;
		}
		StringList sl = colmap.getStringList();
		if (!resourceAccess.setColmap(sl, survey)) {
			editColmapPage.setInfoMsgType(MSG_TYPE.ERROR);
			editColmapPage.setInfoMessage(Resources.getResourceString("ERR_UNKNOWN"));
			writeAsJson(response, editColmapPage);
			server.removeProgress(progress);
			return;
		}
		
		editColmapPage.setColmap(colmap);
		editColmapPage.setInfoMessage(Resources.getResourceString("MSG_FILE_REFRESHED"));
		server.createVarInc(request, survey);
		resourceAccess.rebuildExportData(survey, progress, errLog);
		editColmapPage.setErrLog(errLog);
		
		writeAsJson(response, editColmapPage);
	}

	/**
	 * Regenerates the native language resource from the script through server.createLrs, writes it
	 * as <LANGUAGE>.lrs, merges it into the translation database and shows the native-language
	 * page; the language must not already be a target language.
	 */
	public void rebuildNativeLang(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey) throws IOException {
		LANGUAGE language;
		try{
			language=LANGUAGE.valueOf(request.getParameter("language"));
		} catch (Exception e){
			editNativeLang(response, loginID, survey, false, Resources.getResourceString("ERR_MISSING_LANG_PARAM"));
			return;
		}
		if (translationDB.getTargetLanguages(survey).contains(language)){
			editNativeLang(response, loginID, survey, false, Resources.getResourceString("ERR_LANG_ASSIGNED"));
			return;			
		}

		StringList stringList = server.createLrs(request, survey, false);
		if (stringList.isEmpty()){
			editNativeLang(response, loginID, survey, false, Resources.getResourceString("ERR_CREATE_LANG"));
			return;
		}
		resourceAccess.writeTextFile(survey, language.name() + ".lrs", stringList, "UTF-8");
		try {
			translationDB.mergeNativeLrs(survey, stringList, language);
		} catch (PersistenceException e) {
			translation(response, survey, loginID, Resources.getResourceString("ERR_DB_ACCESS"), false);
			return;
		}
		editNativeLang(response, loginID, survey, false);
	}

	public void rebuildvarinc(HttpServletRequest request, HttpServletResponse response, String survey) {
		String deleteHTML = request.getParameter("delete_html");
		// Each option counts only when its parameter equals its own name, e.g.
		// delete_html=delete_html; any other value leaves it false.
		boolean delete_html = deleteHTML != null && deleteHTML.equals("delete_html");
		String comments = request.getParameter("write_comments");
		boolean write_comments = comments != null && comments.equals("write_comments");
		String excludeMulti = request.getParameter("spssExcludeMulti");
		boolean spssExcludeMulti = excludeMulti != null && excludeMulti.equals("spssExcludeMulti");
		String excludeDicho = request.getParameter("spssExcludeDicho");
		boolean spssExcludeDicho = excludeDicho != null && excludeDicho.equals("spssExcludeDicho");
		String lrsfile = request.getParameter("lrsfile");
		VARINC_TYPE type = Resources.getVarIncType(request.getParameter("type"));
		String[] originalVarInc=null;
		// Choosing the entry whose text equals LABEL_ORIGINALSCRIPT means no language resource
		// file is used.
		if (lrsfile != null && lrsfile.equals(Resources.getResourceString("LABEL_ORIGINALSCRIPT"))) {
			lrsfile = null;
		}
		StringList varIncList = resourceAccess.getVarInc(survey);
		originalVarInc=(varIncList==null)?null:varIncList.getStrings();

		EditVarIncPage editVarIncPage=new EditVarIncPage(originalVarInc);
		VarIncSettings settings = new VarIncSettings();
		settings.setDeleteHTML(delete_html);
		settings.setLanguageRessourceFile(lrsfile);
		settings.setType(type);
		settings.setWriteComments(write_comments);
		settings.setSpssExcludeDicho(spssExcludeDicho);
		settings.setSpssExcludeMulti(spssExcludeMulti);
		// On failure the page keeps the var inc that was stored before; on success the var inc is
		// re-read, and if that gives null the original lines stay on the page.
		if (!server.createVarInc(request, survey, settings)) {
			editVarIncPage.setInfoMsgType(MSG_TYPE.ERROR);
			editVarIncPage.setInfoMessage(Resources.getResourceString("ERR_CREATE_VARINC"));
			writeAsJson(response, editVarIncPage);
			return;
		}
		varIncList = resourceAccess.getVarInc(survey);
		editVarIncPage.setVarInc(varIncList==null?originalVarInc:varIncList.getStrings());
		editVarIncPage.setInfoMessage(Resources.getResourceString("MSG_FILE_REFRESHED"));
		
		writeAsJson(response, editVarIncPage);
	}

	/**
	 * Saves one translation text for several keys posted as a JSON array body, or, with the
	 * timestamp flag, only refreshes the modified date of existing translations. The auto flag
	 * stores translations with origin DUPLICATE_AUTOFILL instead of TRANSLATE. After all keys, the
	 * target language's modified date is updated as well.
	 */
	public void saveTranslation(HttpServletRequest request, HttpServletResponse response, String survey) {
		LANGUAGE language;
		try{
			language=LANGUAGE.valueOf(request.getParameter("language"));
		} catch (Exception e){
			TranslationsSaved translationsSavedPage = new TranslationsSaved(survey, null);
			translationsSavedPage.setMsg(Resources.getResourceString("ERR_UNKNOWN_LANGUAGE"));
			
			writeAsJson(response, translationsSavedPage);
			return;
		}
		TranslationsSaved translationsSavedPage = new TranslationsSaved(survey, language);
		String autoParam = request.getParameter("auto");
		translationsSavedPage.setAutotranslation(autoParam != null);
		List<String> keys=new LinkedList<>();
		try {
			// A body that fails to parse is only printed and leaves keys as the empty list; a JSON
			// null gives null. Both are rejected by the check below.
			keys = StringTools.fromJson(request.getReader(), new TypeToken<List<String>>(){}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String translation = request.getParameter("text");
		boolean onlytimestmp = request.getParameter("timestamp")!=null;
		translationsSavedPage.setTimestampOnly(onlytimestmp);

		if (keys==null||keys.isEmpty()) {
			translationsSavedPage.setMsg(Resources.getResourceString("ERR_BAD_REQUEST"));
			writeAsJson(response, translationsSavedPage);
			return;
		}

		// In save mode every key must be non-empty and the text parameter present before anything
		// is saved, so one bad key stops the request without partial saves.
		if (!onlytimestmp)
			for (String key : keys) {
				if (StringTools.nullOrEmpty(key)||translation==null) {
					translationsSavedPage.setMsg(Resources.getResourceString("ERR_BAD_REQUEST"));
					writeAsJson(response, translationsSavedPage);
					return;
				}
			}
		for (final String key : keys) {
			NativeText nText = translationDB.getNativeText(survey, key);
			if (onlytimestmp) {
				// In timestamp mode keys without a translation in this language are skipped and
				// not listed as saved.
				Text existing = nText.getText().getTranslation(language);
				if (existing == null)
					continue;
				existing.setModified(new Date());
			} else {
				ORIGIN strategy = translationsSavedPage.isAutotranslation() ? ORIGIN.DUPLICATE_AUTOFILL : ORIGIN.TRANSLATE;
				nText.getText().addTranslation(new Text(translation, language, strategy));
			}
			translationDB.mergeNativeText(nText);
			// Detaching happens after the merge, and the translations are cleared only after the
			// TranslationSaved entry has been built from the text.
			nText.setProject(null);
			translationsSavedPage.addSavedTranslations(new TranslationSaved(nText, language));
			nText.getText().setTranslations(null);
		}
		TargetLanguage targetLanguage = translationDB.getTargetLanguage(survey, language);
		targetLanguage.setModified(new Date());
		translationDB.mergeTargetLanguage(targetLanguage);
		writeAsJson(response, translationsSavedPage);
	}

	/**
	 * Sets one variable of a stored case and stores the whole data object through updateData.
	 * _respid and _caseid are refused in any letter case; an empty newval is allowed, only a
	 * missing one is rejected.
	 */
	public void saveVariable(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey) {
		SaveVariablePage saveVariablePage = new SaveVariablePage();
		saveVariablePage.setSuccess(false);
		String lfd = request.getParameter("lfd");
		String var = request.getParameter("variable");
		String newval = request.getParameter("newval");
		if (newval == null) {
			saveVariablePage.setMsg(Resources.getResourceString("ERR_MISSING_CONTENT"));
			writeAsJson(response, saveVariablePage);
			return;
		}
		if (StringTools.nullOrEmpty(lfd)) {
			saveVariablePage.setMsg(Resources.getResourceString("MSG_INVALID_CASE"));
			writeAsJson(response, saveVariablePage);
			return;
		}

		if (StringTools.nullOrEmpty(var)) {
			saveVariablePage.setMsg(Resources.getResourceString("ERR_UNKNOWN_VARIABLE"));
			writeAsJson(response, saveVariablePage);
			return;
		}

		if (var.equalsIgnoreCase("_respid") || var.equalsIgnoreCase("_caseid")) {
			saveVariablePage.setMsg(Resources.getResourceString("ERR_IMMUTABLE_VARIABLE"));
			writeAsJson(response, saveVariablePage);
			return;
		}
		if (StringTools.nullOrEmpty(survey)) {
			saveVariablePage.setMsg(Resources.getResourceString("ERR_SURVEY_UNKNOWN"));
			writeAsJson(response, saveVariablePage);
			return;
		}
		InterviewDataObject interviewDataObject = resourceAccess.getData(survey, lfd);
		if (interviewDataObject == null){
			saveVariablePage.setMsg(Resources.getResourceString("MSG_INVALID_CASE"));
			writeAsJson(response, saveVariablePage);
			return;
		}
		DataEntity dataEntity = interviewDataObject.getVariable(var);
		if (dataEntity == null) {
			saveVariablePage.setMsg(Resources.getResourceString("ERR_UNKNOWN_VARIABLE"));
			writeAsJson(response, saveVariablePage);
			return;
		}
		dataEntity.setValue(newval);
		saveVariablePage.setSuccess(resourceAccess.updateData(interviewDataObject));
		saveVariablePage.setValue(newval);
		saveVariablePage.setVariable(var);
		if (!saveVariablePage.isSuccess()){
			saveVariablePage.setMsg(Resources.getResourceString("ERR_UNKNOWN"));
		}else {
			// The log line records the login id, variable, new value and case number.
			resourceAccess.addSurveyLog(LOGLEVEL.INFO, survey, String.format("%s changed variable %s to %s (Case %s)", loginID.getId(), var, newval, lfd));
		}
		
		writeAsJson(response, saveVariablePage);	
	}

	/**
	 * Each line must hold exactly two whitespace-separated tokens, the lrs name and its switch;
	 * e.g. 'EN.lrs en' is accepted, while a line with one token fails the whole input. An empty
	 * line in the middle also fails, but a trailing line break does not, because split drops
	 * trailing empty strings. The map then replaces the survey's language settings.
	 */
	public void setLanguageSwitches(HttpServletRequest request, HttpServletResponse response, String survey, LoginID loginID) {
		String switches = request.getParameter("switches");
		if (StringTools.nullOrEmpty(switches)) {
			translation(response, survey, loginID, Resources.getResourceString("ERR_LANGUAGE_SWITCH_SYNTAX"), false);
			return;
		}
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		boolean err = false;
		String[] split = switches.split("\\r?\\n");
		for (String line : split) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length != 2) {
				err = true;
			} else {
				map.put(parts[0], parts[1]);
			}
		}
		if (err) {
			translation(response, survey, loginID, Resources.getResourceString("ERR_LANGUAGE_SWITCH_SYNTAX"), false);
			return;
		}
		SurveySettings surveySettings = resourceAccess.getSurveySettings(survey);
		if (surveySettings == null ){
			translation(response, survey, loginID, String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), "config.json"), false);
			return;
		}
		surveySettings.setLanguages(map);
		resourceAccess.setSurveySettings(survey, surveySettings);
		translation(response, survey, loginID, Resources.getResourceString("TXT_SETTINGS_SAVED"), true);
	}

	/**
	 * Replaces the assigned translators of one language with the posted users that exist and hold
	 * the translate right; other users are dropped without a message, and posting no users clears
	 * the assignment.
	 */
	public void setTranslators(HttpServletRequest request, HttpServletResponse response, String survey, LoginID loginID) {
		List<String> usersToAdd = new LinkedList<>();
		LANGUAGE language;
		String[] users;
		try{
			language=LANGUAGE.valueOf(request.getParameter("language"));
			users=request.getParameterValues("users");
		} catch (Exception e){
			translation(response, survey, loginID, Resources.getResourceString("ERR_SET_TRANSLATORS"), false);
			return;
		}
		if (users != null) {
			for (String user : users) {
				LoginID login = resourceAccess.getLoginID(user);
				if (login != null && login.hasRight(USERRIGHT.translate)) {
					usersToAdd.add(user);
				}
			}
		}
		TargetLanguage targetLanguage = translationDB.getTargetLanguage(survey, language);
		targetLanguage.setAssignedTranslators(usersToAdd);
		translationDB.mergeTargetLanguage(targetLanguage);
		translation(response, survey, loginID, Resources.getResourceString("MSG_TRANSLATORS_SAVED"), true);
	}

	/**
	 * Shows the info mail content, subject and recipient stored in a case's _infomail variables,
	 * each empty when absent. With send it loads the case into a dummy interview, sends the mail,
	 * and on success writes the sent timestamp from _infomailsentts back into the case.
	 */
	public void infoMail(HttpServletRequest request, HttpServletResponse response, String survey, boolean send) {
		InfomailPage page = new InfomailPage(send);
		
		if (StringTools.nullOrEmpty(survey) || !resourceAccess.surveyExists(survey)) {
			page.setSuccess(false);
			page.setMsg(Resources.getResourceString("ERR_SURVEY_UNKNOWN"));
			writeAsJson(response, page);
			return;
		}
		
		String lfd = request.getParameter("lfd");
		InterviewDataObject data = resourceAccess.getData(survey, lfd);
		if (data == null) {
			page.setSuccess(false);
			page.setMsg(Resources.getResourceString("MSG_INVALID_CASE"));
			writeAsJson(response, page);
			return;
		}
		page.setLfd(lfd);
		DataEntity variable = data.getVariable("_infomail");
		DataEntity subjectVariable = data.getVariable("_infomailsubject");
		DataEntity recipientVariable = data.getVariable("_infomailrecipient");
		page.setContent(variable == null ? "" : variable.getValue());
		page.setSubject(subjectVariable == null ? "" : subjectVariable.getValue());
		page.setReceiver(recipientVariable == null ? "" : recipientVariable.getValue());
		
		if (send) {
			Progress progress = getProgress(request, Resources.getResourceString("TXT_SENDING_INFOMAIL"));
			HTMLMainFrame dummyInterview = server.getDummyInterview(request, survey, null, null, false);
			if (dummyInterview == null || dummyInterview.getInterviewDocument() == null) {
				page.setSuccess(false);
				page.setMsg(Resources.getResourceString("ERR_UNKNOWN"));
				server.removeProgress(progress);
				writeAsJson(response, page);
				return;
			} else {
				InterviewDocument interviewDocument = dummyInterview.getInterviewDocument();
				try {
					// A failed data load is only written to the interview's error log; sending
					// still proceeds.
					interviewDocument.loadData(data, null);
				} catch (Exception e) {
					interviewDocument.writeErrorLog("Couldn't load dataobject to send infomail manually");
				}
				progress.setPercent(50);
				SendInfomailResult sendInfomailResult = interviewDocument.sendInfomail();
				if (sendInfomailResult.isSuccess()) {
					SingleValueVariable infomailSentTs = (SingleValueVariable) interviewDocument.getVariableWithoutCheck(SYSVARS._infomailsentts.name());
					data.setInfomailSentTs(infomailSentTs.getValueString());
					resourceAccess.updateData(data);
				}
				progress.setPercent(100);
				page.setSuccess(sendInfomailResult.isSuccess());
				page.setMsg(sendInfomailResult.getMsg());
			}
			server.removeProgress(progress);
		}
		
		writeAsJson(response, page);
		return;
	}

	/**
	 * Returns the survey's URL parameter for starting an interview when its settings can be read.
	 */
	public void startInterview(HttpServletResponse response, String survey) {
		StartInterviewPage page = new StartInterviewPage(survey);
		SurveySettings surveySettings = resourceAccess.getSurveySettings(survey);
		if (surveySettings != null) {
			page.setIdparam(surveySettings.getUrlParameter());
		}
		writeAsJson(response, page);
		return;
	}
	public void translation(HttpServletResponse response, String survey, LoginID loginID){
		translation(response, survey, loginID, null, false);
	}
	
	/**
	 * Builds the translation main page. Non-translators also see the language switches from the
	 * survey settings and the survey's languages, sorted, and the assigned translators;
	 * translators see only the languages they are assigned to. Admins also get the languages of
	 * every database project.
	 */
	public void translation(HttpServletResponse response, String survey, LoginID loginID, String msg, boolean success){
		TranslationMainPage translationMainPage = new TranslationMainPage(survey);
		if (translationDB == null) {
			translationMainPage.setSuccess(false);
			translationMainPage.setMsg("No database configured");
			writeAsJson(response, translationMainPage);
			return;
		}
		if (StringTools.notNullOrEmpty(msg)) {
			translationMainPage.setMsg(msg);
			translationMainPage.setSuccess(success);
		}
		boolean translator = loginID.hasRole(USERROLE.translator);
		translationMainPage.setTranslator(translator);
		if (!translator) {
			SurveySettings surveySettings = resourceAccess.getSurveySettings(survey);
			Map<String, String> switchmap = (surveySettings == null) ? new LinkedHashMap<String, String>() : surveySettings.getLanguages();
			if (!switchmap.isEmpty()) {
				for (String lrs : switchmap.keySet()) {
					Language htmlPageSwitch = new Language();
					htmlPageSwitch.setLrs(lrs);
					htmlPageSwitch.setHtmlSwitch(switchmap.get(lrs));
					htmlPageSwitch.setModified(resourceAccess.textFileLastModified(survey, lrs));
					translationMainPage.addHtmlSwitch(htmlPageSwitch);
				}
			}
			resourceAccess.getLanguages(survey).forEach(translationMainPage::addHtmlSwitch);
			if (translationMainPage.getHtmlSwitch()!=null)
				Collections.sort(translationMainPage.getHtmlSwitch());
			resourceAccess.getAssignedUsers(survey, USERROLE.translator).forEach(translationMainPage::addTranslator);
		}
		
		if (loginID.isAdmin()) {
			translationDB.getProjects().forEach(translationMainPage::addDbLanguages);
		}
		
		Project project = null;
		try {
			project = translationDB.getProject(survey);
		} catch (PersistenceException e) {
			// A database error on the project lookup hides the menu, and the project section below
			// is skipped.
			translationMainPage.setShowMenu(false);
		}
		
		if (project!=null) {
			translationMainPage.setNativeLangLastModified(project.getModified());
			List<NativeText> textlist = project.getTextlist();
			// The native language is taken from the first text; with no texts it stays unset.
			if (!textlist.isEmpty()) {
				translationMainPage.setNativeLanguage(textlist.get(0).getText().getLanguage());
			}
			for (TargetLanguage targetLanguage:project.getTargetLanguages()) {
				LANGUAGE lang = targetLanguage.getLanguage();
				translationMainPage.addLanguageLastModified(lang, targetLanguage.getModified());
				translationMainPage.addLrsLastModified(lang, resourceAccess.textFileLastModified(survey, lang.name() + ".lrs"));
				List<String> assignedTranslators = translationDB.getAssignedTranslators(survey, lang);
				if (!translator || assignedTranslators.contains(loginID.getId())) {
					translationMainPage.addLanguage(lang);
				}
				if (!translator) {
					for (String assignedLoginId : assignedTranslators) {
						if (StringTools.notNullOrEmpty(assignedLoginId)) {
							LoginID translatorLogin = resourceAccess.getLoginID(assignedLoginId);
							if (translatorLogin != null && translatorLogin.hasRight(USERRIGHT.translate)) {
								// Non-translators see each assigned translator as company/name,
								// and only logins that still hold the translate right are listed.
								String translatorName = translatorLogin.getCompany() + "/" + translatorLogin.getName();
								translationMainPage.addLanguage(lang, translatorName);
							}
						}
					}
				}
			}
		}
		// a message passed in keeps its success flag
		if (StringTools.nullOrEmpty(msg))
			translationMainPage.setSuccess(true);
		writeAsJson(response, translationMainPage);
	}

	/**
	 * Replaces the column map with the uploaded file and rebuilds the export data with progress;
	 * the stored map is re-read afterwards, so the page shows what was saved.
	 */
	public void uploadcolmap(HttpServletRequest request, HttpServletResponse response, String survey) {
		Progress progress = getProgress(request, Resources.getResourceString("TXT_REBUILDING_DATA"));
		
		Colmap colmap = resourceAccess.getColmap(survey);
		EditColmapPage editColmapPage = new EditColmapPage(colmap);
		if (!RequestUtils.isMultipart(request)) {
			editColmapPage.setInfoMsgType(MSG_TYPE.ERROR);
			editColmapPage.setInfoMessage(Resources.getResourceString("ERR_BAD_REQUEST")+" (!multipart)");
			writeAsJson(response, editColmapPage);
			server.removeProgress(progress);
			return;
		}
		Part filePart = RequestUtils.getMultipartFile(request);
		if (filePart == null) {
			editColmapPage.setInfoMsgType(MSG_TYPE.ERROR);
			editColmapPage.setInfoMessage(Resources.getResourceString("ERR_BAD_REQUEST")+" (!file)");
			writeAsJson(response, editColmapPage);
			server.removeProgress(progress);
			return;
		}

		InputStream istream = null;
		try {
			istream = filePart.getInputStream();
		} catch (IOException e) {
		}

		boolean success = istream != null && resourceAccess.setColmap(survey, istream);
		if (!success) {
			editColmapPage.setInfoMsgType(MSG_TYPE.ERROR);
			editColmapPage.setInfoMessage(Resources.getResourceString("ERR_UNKNOWN"));
			writeAsJson(response, editColmapPage);
			server.removeProgress(progress);
			return;
		}
		LinkedList<String> errorList = new LinkedList<>();
		resourceAccess.rebuildExportData(survey, progress, errorList);
		editColmapPage.setColmap(resourceAccess.getColmap(survey));
		editColmapPage.setErrLog(errorList);
		editColmapPage.setInfoMessage(Resources.getResourceString("MSG_FILE_REFRESHED"));

		writeAsJson(response, editColmapPage);
	}

	/**
	 * Both interviewer and lfd are required before the case is removed from the client-side data
	 * for that interviewer.
	 */
	public void removeFromCapiCache(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String survey) {
		String interviewer = request.getParameter("interviewer");
		String lfd = request.getParameter("lfd");
		if (StringTools.nullOrEmpty(interviewer)) {
			writeAsJson(response, new ResponseFrame("Missing parameter 'interviewer'"));
			return;
		} 
		if (StringTools.nullOrEmpty(lfd)) {
			writeAsJson(response, new ResponseFrame("Missing parameter 'lfd'"));
			return;
		}
		resourceAccess.removeFromCapiDataAtClient(loginID, survey, interviewer, lfd);
		writeAsJson(response, new ResponseFrame(true));
	}

	/**
	 * Admins are always shown as assigned; other users are checked when their id is in the
	 * survey's access list, which is empty when the settings cannot be read.
	 */
	public void userAssign(HttpServletResponse response, String survey) {
		UserAssignPage page = new UserAssignPage(survey);
		LinkedList<LoginID> users = resourceAccess.getUserList();
		SurveySettings surveySettings = resourceAccess.getSurveySettings(survey);
		List<String> checked = surveySettings == null ? new LinkedList<>() : surveySettings.getAccess();
		for (LoginID user : users) {
			page.addUser(user, user.isAdmin() ? true : checked.contains(user.getId()));
		}
		writeAsJson(response, page);
	}

	/**
	 * Sets the JSON content type, then serializes the object to the response writer; an
	 * IOException from getWriter is only printed.
	 */
	public static void writeAsJson(HttpServletResponse response, Object object) {
		response.setContentType("application/json");
		try {
			StringTools.writeJson(object, response.getWriter());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes object.toString() as it is, without setting a content type.
	 */
	public static void writeAsHtml(HttpServletResponse response, Object object){
		try {
			response.getWriter().write(object.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Variant for callers that already hold a PrintWriter; no content type is set.
	 */
	public static void writeAsJson(PrintWriter printWriter, Object object) {
		StringTools.writeJson(object, printWriter);
	}

}
