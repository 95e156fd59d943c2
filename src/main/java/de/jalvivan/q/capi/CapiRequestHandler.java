/*
 * Serves the CAPI (offline interviewing) actions of a survey server: it answers each request by
 * building a page model and writing it as JSON. handleRequest dispatches an action to a handler.
 * The handlers read and write settings, cases and files through the resource access taken from the
 * server at construction. Syncing has a fixed order: pending cases are uploaded to each survey's
 * origin URL first, then the survey's version is compared with the server's and a newer package is
 * downloaded and unzipped into the survey root. After a download, local case states are
 * recomputed, and the login page reports whether uploads or updates are still pending.
 */
package de.jalvivan.q.capi;

import de.jalvivan.q.capi.model.AdminMenuPage;
import de.jalvivan.q.capi.model.CapiSettings;
import de.jalvivan.q.capi.model.DownloadSurveyPage;
import de.jalvivan.q.capi.model.LoginPage;
import de.jalvivan.q.capi.model.ServerSurveyListPage;
import de.jalvivan.q.capi.model.SurveyListPage;
import de.jalvivan.q.capi.model.SurveyMainMenuPage;
import de.jalvivan.q.capi.model.UploadEntry;
import de.jalvivan.q.usage.License;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.QDataInfo;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.datatransfer.requests.ClientRequest;
import quabedex.base.datatransfer.requests.FileTransferRequest;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.GetAndroidSurveyZipRequest;
import quabedex.base.datatransfer.requests.admin.SurveyListRequest;
import quabedex.base.datatransfer.requests.admin.SurveyVersionRequest;
import quabedex.base.enums.CAPI_SYNC_MODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.USERROLE;
import quabedex.base.filesystem.DataIdentifier;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.filesystem.FileDataManager;
import quabedex.base.filesystem.ZipTools;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.DatafileDescriptor;
import quabedex.base.json.model.DefaultResponse;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.InternetTools;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.JsonRequestHandler;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.LoginID;

public class CapiRequestHandler {

	private final SurveyServer server;
	/**
	 * Obtained once from server.getFileAccess() and used for all settings, survey and case file
	 * access, except case state changes, which go through the per-survey access from
	 * server.getIdAccess.
	 */
	private final IResourceAccess resourceAccess;

	public CapiRequestHandler(SurveyServer server) {
		this.server = server;
		this.resourceAccess = server.getFileAccess();
	}

	/**
	 * Returns true when the action belongs to this handler and a response has been written.
	 * Returns false for any other action so the caller can route it elsewhere. The license and
	 * progress actions are passed on to the server's JSON handler.
	 */
	public boolean handleRequest(SERVLET_ACTION actionEnum, HttpServletRequest request, HttpServletResponse response) {
		switch (actionEnum) {
		case capiserverlogin:
			capiServerLogin(response);
			return true;
		case capisaveserversettings:
			saveSettings(request, response);
			return true;
		case capisurveymainmenu:
			capiSurveyMainMenu(request, response);
			return true;
		case capigetserversurveylist:
			getServerSurveyList(request, response);
			return true;
		case capilogin:
			capiLogin(request, response);
			return true;
		case capiinterviewerlogin:
			capiInterviewerLogin(response);
			return true;
		case capisaveinterviewer:
			saveInterviewer(request, response);
			return true;
		case capidelete:
			delete(request, response);
			return true;
		case capidownloadsurvey:
			downloadSurvey(request, response);
			return true;
		case capiuploaddata:
			capiUpload(request, response);
			return true;
		case dolicense:
			server.getJsonHandler().doLicense(request, response);
			return true;
		case progress:
			server.getJsonHandler().progress(request, response);
			return true;
		default:
			return false;
		}
	}

	private void capiLogin(HttpServletRequest request, HttpServletResponse response) {
		capiLogin(request, response, false, false);
	}

	/**
	 * justDeleted means the interviewer was just cleared: it skips the interviewer check on the
	 * page and suppresses the early return below. firstRun forces both a sync and a manual sync of
	 * every survey, and forces a download even when versions match.
	 */
	private void capiLogin(HttpServletRequest request, HttpServletResponse response, boolean justDeleted, boolean firstRun) {
		final LoginPage loginPage = new LoginPage();
		loginPage.setSkipIntCheck(justDeleted);

		final CapiSettings capiSetting = resourceAccess.getCapiSettings();
		final String interviewer = capiSetting.getInterviewer();
		loginPage.setInterviewer(interviewer);
		// With no interviewer stored, the page is sent with only the empty interviewer, with no
		// license info and no sync, so the client can ask for one.
		if (!justDeleted && StringTools.nullOrEmpty(interviewer)) {
			JsonRequestHandler.writeAsJson(response, loginPage);
			return;
		}

		final License license = server.getLicense();
		if (license.isLicensed()) {
			loginPage.setLicensed(true);
			loginPage.licenseState = Resources.getResourceString("TXT_VERSION_FULL");
			loginPage.licensee = license.getLicensee();
			// The local lfd range is reported in millions, e.g. a range of 3_000_000 is shown as
			// 3.
			loginPage.lfd = license.getLocalLfdRange() / 1_000_000;
			loginPage.licenseEnd = license.getLicenseEnd();
		}

		final boolean sync = request.getParameter("sync") != null || firstRun;
		// The progress exists whenever sync is true, so the uses of progress inside the sync
		// branch cannot see null.
		final Progress progress = sync ? getProgress(request, Resources.getResourceString("TXT_SYNCHRONIZING")) : null;
		// A manual sync covers every survey regardless of its sync mode. Otherwise only surveys in
		// auto mode are synced.
		final boolean manualsync = request.getParameter("manualsync") != null || firstRun;

		// A login id without an interviewer has the full role, so this lists every local survey.
		final String[] surveys = resourceAccess.getSurveyList(getIntLoginID(null), false).getStrings();
		if (sync) {
			for (final String survey : surveys) {
				final String originUrl = getSurveyOriginUrl(survey);
				// URLs already marked connectable are not pinged again. Surveys sharing an origin
				// URL cost at most one successful ping.
				if (!loginPage.isConnectable(originUrl)) {
					loginPage.setConnectable(originUrl, InternetTools.isReachable(originUrl + "?action=ping", server.getProxy()));
				}

				final SurveySettings surveySettings = resourceAccess.getSurveySettings(survey);
				if (surveySettings == null) {
					continue;
				}

				final CAPI_SYNC_MODE syncMode = surveySettings.getCapiSyncMode();
				if (syncMode == CAPI_SYNC_MODE.auto || manualsync) {
					progress.setMessage(String.format("%s %s", Resources.getResourceString("CAPI_SYNC_UPLOADING"), survey));
					final List<String> syncLog = new LinkedList<>();

					if (StringTools.nullOrEmpty(originUrl)) {
						loginPage.setSyncError(true);
						syncLog.add(Resources.getResourceString("ERR_SYNC_URL_MISSING"));
					} else {
						// Cases are uploaded before the update so data collected under the current
						// version reaches the server before the survey files are replaced.
						syncLog.addAll(uploadCases(survey, progress));

						progress.setPercent(0);
						progress.setMessage(String.format("%s %s", Resources.getResourceString("CAPI_SYNC_UPDATING"), survey));

						final long localVersion = surveySettings.getVersion();
						final long serverVersion = getVersionResponse(new SurveyVersionRequest(originUrl, surveySettings.getCapiSyncApiKey(), survey), server.getProxy());

						if (serverVersion > localVersion || firstRun) {
							final boolean success = downloadSurvey(originUrl, surveySettings.getCapiSyncApiKey(), survey, interviewer);
							if (success) {
								// Inserted at index 0 so the update result comes before the upload
								// messages in the survey's log.
								syncLog.add(0, Resources.getResourceString("CAPI_SYNC_UPDATE_SUCCEED"));
							} else {
								loginPage.setSyncError(true);
								syncLog.add(0, Resources.getResourceString("CAPI_SYNC_UPDATE_FAILED"));
							}
						}
					}

					loginPage.addSyncLogs(survey, syncLog);
				}
			}
		} else {
			// Check connectivity without syncing
			for (final String survey : surveys) {
				final String originUrl = getSurveyOriginUrl(survey);
				if (!loginPage.isConnectable(originUrl)) {
					loginPage.setConnectable(originUrl, InternetTools.isReachable(originUrl + "?action=ping", server.getProxy()));
				}

				final SurveySettings surveySettings = resourceAccess.getSurveySettings(survey);
				if (surveySettings == null) {
					continue;
				}

				final CAPI_SYNC_MODE syncMode = surveySettings.getCapiSyncMode();
				if (syncMode == CAPI_SYNC_MODE.auto) {
					loginPage.setAutoSyncables(true);
				}

			}
		}

		if (progress != null) {
			progress.setPercent(50);
			progress.setMessage(String.format("%s 1/2", Resources.getResourceString("FINISHING")));
		}

		// Both checks run after any sync, so they reflect what is still pending once uploads and
		// downloads are done.
		loginPage.setUploadable(hasUploadables());

		if (progress != null) {
			progress.setPercent(50);
			progress.setMessage(String.format("%s 2/2", Resources.getResourceString("FINISHING")));
		}
		// hasUpdatables sends a version request to every survey's origin, so this step costs one
		// request per survey.
		loginPage.setUpdatable(hasUpdatables());

		JsonRequestHandler.writeAsJson(response, loginPage);

		if (progress != null) {
			// Removed only after the JSON is written. A progress created without a uuid was never
			// added, and its removal is still requested here.
			server.removeProgress(progress);
		}
	}

	/**
	 * A null or empty interviewer gives a placeholder id with the full role. Otherwise the id
	 * carries the interviewer name with the interviewer role, which narrows the survey list to
	 * that interviewer.
	 */
	private LoginID getIntLoginID(String interviewer) {
		if (StringTools.nullOrEmpty(interviewer)) {
			return new LoginID("not_used", "not_used", "not_used", "notUsed", "notUsed", USERROLE.full);
		}
		return new LoginID("not_used", "not_used", "not_used", interviewer, "not_used", USERROLE.interviewer);
	}

	private boolean hasUploadables() {
		// Stops at the first survey with at least one case that is both on the CAPI upload list
		// and present in its data identifiers.
		final String[] surveys = resourceAccess.getSurveyList(new LoginID("not_used", "not_used", "not_used", "notUsed", "notUsed", USERROLE.full), true).getStrings();
		for (final String survey : surveys) {
			final int uploadables = getUploadables(survey).size();
			if (uploadables > 0) {
				return true;
			}
		}

		return false;
	}

	private boolean hasUpdatables() {
		final String[] surveys = resourceAccess.getSurveyList(new LoginID("not_used", "not_used", "not_used", "notUsed", "notUsed", USERROLE.full), false).getStrings();
		for (final String survey : surveys) {
			final String originUrl = getSurveyOriginUrl(survey);
			final SurveySettings surveySettings = resourceAccess.getSurveySettings(survey);
			if (surveySettings == null) {
				continue;
			}
			// getVersionResponse yields -1 when the request throws an IOException, and the check
			// below excludes that value, so an unreachable server never marks a survey as
			// updatable.
			final Long serverVersion = getVersionResponse(new SurveyVersionRequest(originUrl, surveySettings.getCapiSyncApiKey(), survey), server.getProxy());

			if (serverVersion != -1 && serverVersion > surveySettings.getVersion()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Lists the surveys for the stored interviewer, each labelled as the title in parentheses
	 * followed by its version, e.g. "(Panel) Version 4". Surveys without readable settings are
	 * left out.
	 */
	private void capiInterviewerLogin(HttpServletResponse response) {
		final SurveyListPage dSurveyListPage = new SurveyListPage();
		final CapiSettings capiSetting = resourceAccess.getCapiSettings();
		final String interviewer = capiSetting.getInterviewer();
		final String[] surveys = resourceAccess.getSurveyList(getIntLoginID(interviewer), false).getStrings();
		for (final String survey : surveys) {
			final SurveySettings surveySettings = resourceAccess.getSurveySettings(survey);
			if (surveySettings != null) {
				final String title = String.format("(%s)", surveySettings.getTitle());
				final long version = surveySettings.getVersion();
				dSurveyListPage.addSurvey(survey, title + " " + Resources.getResourceString("TXT_VERSION") + " " + version, surveySettings.getActive());
			}
		}
		JsonRequestHandler.writeAsJson(response, dSurveyListPage);
	}

	private void capiServerLogin(HttpServletResponse response) {
		final AdminMenuPage loginPage = new AdminMenuPage();
		final CapiSettings capiSetting = resourceAccess.getCapiSettings();
		loginPage.setSettings(capiSetting);
		JsonRequestHandler.writeAsJson(response, loginPage);
	}

	private void capiSurveyMainMenu(HttpServletRequest request, HttpServletResponse response) {
		capiSurveyMainMenu(request, response, null);
	}

	/**
	 * upload_msg, which may be null, carries upload results onto the page. Upload and delete reuse
	 * this method to answer with the refreshed menu.
	 */
	private void capiSurveyMainMenu(HttpServletRequest request, HttpServletResponse response, List<String> upload_msg) {
		final SurveyMainMenuPage mainMenuPage = new SurveyMainMenuPage(upload_msg);
		final String survey = request.getParameter("survey");
		if (StringTools.nullOrEmpty(survey)) {
			mainMenuPage.setSuccess(false);
			mainMenuPage.setMsg(Resources.getResourceString("ERR_SURVEY_UNKNOWN"));
			JsonRequestHandler.writeAsJson(response, mainMenuPage);
			return;
		}

		final SurveySettings dSurveySetting = resourceAccess.getSurveySettings(survey);
		if (dSurveySetting == null) {
			mainMenuPage.setSuccess(false);
			// Missing settings are reported as a failed read of config.json.
			mainMenuPage.setMsg(String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), "config.json"));
			JsonRequestHandler.writeAsJson(response, mainMenuPage);
			return;
		}

		mainMenuPage.setSurvey(survey);
		mainMenuPage.setCapiMode(dSurveySetting.getCapiMode());
		mainMenuPage.setTitle(dSurveySetting.getTitle());
		// The next case number is derived from the license range and the last local lfd (see
		// getNextLfd).
		mainMenuPage.setNextCase(getNextLfd(survey));
		mainMenuPage.setLicensed(server.getLicense().isLicensed());
		mainMenuPage.setOfferTestmode(dSurveySetting.hasTestmode());
		mainMenuPage.setVersion(dSurveySetting.getVersion());

		final List<DataIdentifier> finishedList = resourceAccess.getCmplDIList(survey);
		mainMenuPage.setNumCompleted(finishedList.size());

		// Media counts are summed over completed cases only, once per media type per case.
		int num_audio = 0;
		int num_photo = 0;
		int num_video = 0;
		for (final DataIdentifier dataIdentifier : finishedList) {
			num_audio += resourceAccess.getCapturedMediaFileList(survey, MEDIA_TYPE.audio, dataIdentifier.lfd).size();
			num_video += resourceAccess.getCapturedMediaFileList(survey, MEDIA_TYPE.video, dataIdentifier.lfd).size();
			num_photo += resourceAccess.getCapturedMediaFileList(survey, MEDIA_TYPE.photo, dataIdentifier.lfd).size();
		}

		mainMenuPage.setNumAudio(num_audio);
		mainMenuPage.setNumPhoto(num_photo);
		mainMenuPage.setNumVideo(num_video);

		// If reading the cancelled list throws, the page is still written with whatever cancelled
		// entries were added before the failure.
		try {
			final List<QDataInfo> cancelledIDList = resourceAccess.getCancelledList(survey);
			for (final QDataInfo dataInfo : cancelledIDList) {
				final String info = String.format("[%s] %s %s", dataInfo.endDate, dataInfo.respid, dataInfo.lfd);
				mainMenuPage.addCancelled(info);
			}
		} catch (final Exception e) {
		}

		JsonRequestHandler.writeAsJson(response, mainMenuPage);
	}

	private void downloadSurvey(HttpServletRequest request, HttpServletResponse response) {
		// Takes the server URL from the stored CAPI settings and the credentials and survey from
		// the request. No API key or interviewer is passed, so the password form of the download
		// is used.
		final boolean success = downloadSurvey(resourceAccess.getCapiSettings().getUrl(), request.getParameter("company"), request.getParameter("name"), request.getParameter("password"),
				request.getParameter("survey"));

		JsonRequestHandler.writeAsJson(response, new DownloadSurveyPage(success));
	}

	private void getServerSurveyList(HttpServletRequest request, HttpServletResponse response) {
		final ServerSurveyListPage surveyListPage = new ServerSurveyListPage();
		final String url = resourceAccess.getCapiSettings().getUrl();
		final String company = request.getParameter("company");
		final String name = request.getParameter("name");
		final String password = request.getParameter("password");
		// All four values are required. The URL comes from stored settings, so it can be missing
		// even when the form is filled.
		if (StringTools.anyNullOrEmpty(url, company, name, password)) {
			surveyListPage.msg = Resources.getResourceString("ERR_MISSING_CONN_PARAMS");
			surveyListPage.setSuccess(false);
			JsonRequestHandler.writeAsJson(response, surveyListPage);
			return;
		}

		// The submitted credentials, password included, go back to the client in the page's
		// settings.
		final CapiSettings settings = new CapiSettings(url, company, name);
		settings.setPassword(password);
		surveyListPage.settings = settings;

		// A null result means the request threw or reported failure. A successful request without
		// content gives an empty list, so no surveys and no error message.
		final StringList surveyListResponse = getStringListResponse(new SurveyListRequest(url, company, name, password), server.getProxy());
		if (surveyListResponse != null) {
			for (final String surveyName : surveyListResponse.getStrings()) {
				surveyListPage.addSurvey(surveyName);
			}
		} else {
			// A plain http URL gets its own connection error text, separate from the generic one.
			surveyListPage.msg = Resources.getResourceString(url.toLowerCase().startsWith("http:") ? "ERR_SERVER_CONNECT_HTTP" : "ERR_SERVER_CONNECT");
		}

		JsonRequestHandler.writeAsJson(response, surveyListPage);
	}

	/**
	 * Only URL, company and name are updated. The rest of the stored CAPI settings, including the
	 * interviewer, is kept as loaded.
	 */
	private void saveSettings(HttpServletRequest request, HttpServletResponse response) {
		final AdminMenuPage loginPage = new AdminMenuPage();
		final CapiSettings capiSetting = resourceAccess.getCapiSettings();
		loginPage.setSettings(capiSetting);

		final String url = request.getParameter("url");
		final String company = request.getParameter("company");
		final String name = request.getParameter("name");
		if (StringTools.anyNullOrEmpty(url, company, name)) {
			loginPage.setMsg(Resources.getResourceString("ERR_MISSING_CONTENT"));
			loginPage.setSuccess(false);
			JsonRequestHandler.writeAsJson(response, loginPage);
			return;
		}

		capiSetting.setCompany(company);
		capiSetting.setName(name);
		capiSetting.setUrl(url);

		final boolean success = resourceAccess.setCapiSettings(capiSetting);
		if (success) {
			// admin menu display
			loginPage.setSettings(capiSetting);
			loginPage.setMsg(Resources.getResourceString("MSG_SAVE_SUCCESS"));
		} else {
			loginPage.setMsg(Resources.getResourceString("ERR_UNKNOWN"));
			loginPage.setSuccess(false);
		}

		JsonRequestHandler.writeAsJson(response, loginPage);
	}

	/**
	 * An empty interviewer is stored as null. The login then runs as a first run, so saving an
	 * interviewer syncs every survey and forces a download.
	 */
	private void saveInterviewer(HttpServletRequest request, HttpServletResponse response) {
		final String interviewer = request.getParameter("interviewer");
		final CapiSettings capiSetting = resourceAccess.getCapiSettings();
		final boolean nullInterviewer = StringTools.nullOrEmpty(interviewer);
		capiSetting.setInterviewer(nullInterviewer ? null : interviewer);
		resourceAccess.setCapiSettings(capiSetting);
		capiLogin(request, response, nullInterviewer, true);
	}

	/**
	 * Starts from the license's local lfd range and continues from the last found lfd only when it
	 * lies in [base, base + 999_999). E.g. base 3_000_000 with last 3_000_041 gives 3_000_042, and
	 * a last lfd of 17 gives 3_000_001. If reading the current lfd throws, numbering restarts at
	 * 1.
	 */
	private long getNextLfd(String survey) {
		long base = server.getLicense().getLocalLfdRange();

		try {
			final long lastFoundLfd = resourceAccess.getCurrentLfd(survey);
			if (lastFoundLfd >= base && lastFoundLfd < base + 999_999) {
				base = lastFoundLfd;
			}
		} catch (final Exception e) {
			base = 0;
		}
		return base + 1;
	}

	/**
	 * Deletes the case given by the request parameters, then answers with the main menu for the
	 * same survey from the same request.
	 */
	private void delete(HttpServletRequest request, HttpServletResponse response) {
		final String survey = request.getParameter("survey");
		final String lfd = request.getParameter("lfd");
		final String respid = request.getParameter("respid");
		server.deleteInterviewData(survey, lfd, respid);
		capiSurveyMainMenu(request, response);
	}

	private void capiUpload(HttpServletRequest request, HttpServletResponse response) {
		final String survey = request.getParameter("survey");
		// With no survey there is nothing to upload. The menu is answered with an error, and since
		// it reads the same missing parameter, it also reports the unknown survey.
		if (StringTools.nullOrEmpty(survey)) {
			final List<String> upload_msg = new LinkedList<>();
			upload_msg.add(Resources.getResourceString("ERR_SURVEY_UNKNOWN"));
			capiSurveyMainMenu(request, response, upload_msg);
			return;
		}

		final List<String> upload_msg = uploadCases(survey);

		capiSurveyMainMenu(request, response, upload_msg);
	}

	private List<String> uploadCases(String survey) {
		return uploadCases(survey, null);
	}

	private List<String> uploadCases(String survey, Progress progress) {
		final List<String> upload_msg = new LinkedList<>();

		final List<DataIdentifier> uploadables = getUploadables(survey);
		// No request is sent when nothing is queued. The result is then a single message rather
		// than an empty list.
		if (uploadables.isEmpty()) {
			upload_msg.add(Resources.getResourceString("CAPI_SYNC_NO_CASES"));
			return upload_msg;
		}

		int i = 0;
		for (final DataIdentifier uploadIdentifier : uploadables) {
			if (progress != null) {
				// Percent is taken before the case is processed, so with 4 cases the values are 0,
				// 25, 50 and 75, and 100 is never set here.
				progress.setPercent((int) (((double) i / (double) uploadables.size()) * 100));
				++i;
			}

			final String lfd = uploadIdentifier.lfd;
			final String respid = uploadIdentifier.respid;

			// Content cached in memory needs to be removed before upload
			final HTMLMainFrame htmlMainFrameByLfd = server.getHtmlMainFrameByLfd(survey, lfd);
			// A failed timeout is logged, but the frame is still dropped from memory and the case
			// is still uploaded.
			if (htmlMainFrameByLfd != null) {
				try {
					htmlMainFrameByLfd.timeout();
				} catch (final Exception e) {
					upload_msg.add(String.format("%s [%s-%s]", Resources.getResourceString("ERR_STOP_CASE"), respid, lfd));
					e.printStackTrace();
				}
				server.removeFromMemory(htmlMainFrameByLfd);
			}

			uploadCase(survey, respid, lfd, upload_msg);
		}
		return upload_msg;
	}

	/**
	 * Returns true only when the server accepted the zip. Every outcome adds a message to
	 * upload_msg tagged with respid and lfd.
	 */
	public boolean uploadCase(String survey, String respid, String lfd, List<String> upload_msg) {
		final List<File> datafiles = new LinkedList<>();
		// datafiles goes in empty and is the list the success branch later walks to move the
		// case's files. A null zip means packing failed and nothing is sent.
		final File zip = resourceAccess.getDataZip(survey, lfd, datafiles);
		if (zip == null) {
			upload_msg.add(String.format("%s [%s-%s]", Resources.getResourceString("ERR_PACK_CASE"), respid, lfd));
			return false;
		}

		boolean success = false;
		// The zip is sent to the survey's origin URL, or to the global CAPI URL when the survey
		// has no origin URL.
		final DefaultResponse uploadResponse = sendCapiDataZip(survey, respid, lfd, zip, getSurveyOriginUrl(survey));
		if (uploadResponse.isSuccess()) {
			success = true;

			upload_msg.add(String.format("%s [%s-%s]", Resources.getResourceString("TXT_CASE_UPLOADED"), respid, lfd));

			// Remove from capi upload list
			resourceAccess.removeCapiUpload(new UploadEntry(survey, lfd));

			// Adjust cawi/capi mixed mode
			resourceAccess.changeIDMixedMode(survey, respid, MIXEDMODE.CAWI);

			// move to data dir;
			for (final File f : datafiles) {
				// Files in a directory named "log" are filed as sent logs. All other files are
				// moved into the survey's data folder.
				if (f.getParentFile().getName().equals("log")) {
					resourceAccess.moveLogs2sentdata(survey, lfd,f.getName());
				} else {
					final DatafileDescriptor df = new DatafileDescriptor(f);
					resourceAccess.moveFileToDataFolder(survey, lfd, df, true);
				}
			}
		} else {
			// The server's own message is preferred. The generic upload error is used only when
			// the response has none.
			if (StringTools.notNullOrEmpty(uploadResponse.msg())) {
				upload_msg.add(String.format("%s [%s-%s]", uploadResponse.msg(), respid, lfd));
			} else {
				upload_msg.add(String.format("%s [%s-%s]", Resources.getResourceString("ERR_UPLOAD_CASE"), respid, lfd));
			}
		}
		// The temporary zip is deleted whether or not the upload succeeded.
		zip.delete();
		return success;
	}

	/**
	 * Keeps the data identifiers whose lfd matches a queued upload entry for this survey, in the
	 * order getDIList returns them. Queued entries with no matching identifier are ignored.
	 */
	private List<DataIdentifier> getUploadables(String survey) {
		final List<DataIdentifier> list = new LinkedList<>();
		final List<UploadEntry> toUpload = resourceAccess.getCapiUploads(survey);
		// An empty queue returns early, so the case list is only read when something is pending.
		if (toUpload.isEmpty()) {
			return list;
		}

		final List<DataIdentifier> diList = resourceAccess.getDIList(survey);
		for (final DataIdentifier di : diList) {
			if (toUpload.contains(new UploadEntry(survey, di.lfd))) {
				list.add(di);
			}
		}
		return list;
	}

	/*
	 * File operations
	 */

	private boolean downloadSurvey(String url, String apikey, String survey, String interviewer) {
		// Sync form: authenticates with the survey's API key and passes the interviewer on to the
		// request.
		return downloadSurvey(url, null, null, null, apikey, survey, interviewer);
	}

	private boolean downloadSurvey(String url, String company, String name, String password, String survey) {
		return downloadSurvey(url, company, name, password, null, survey, null);
	}

	/**
	 * Needs a URL and a survey, plus either company, name and password or an API key. The API key
	 * wins whenever it is non-empty. Returns true only when the downloaded archive was unzipped
	 * without an IOException.
	 */
	private boolean downloadSurvey(String url, String company, String name, String password, String apikey, String survey, String interviewer) {
		boolean success = false;
		if (StringTools.anyNullOrEmpty(url, survey)) {
			return success;
		}

		if ((StringTools.anyNullOrEmpty(company, name, password) && StringTools.nullOrEmpty(apikey))) {
			return success;
		}

		final String targetDir = resourceAccess.getSurveyRoot();
		// The survey name is later used as a directory under the survey root, so it must resolve
		// to a direct child of that root.
		if (!isDirectChild(targetDir, survey)) {
			return success;
		}
		final File downloadZip = resourceAccess.getDownloadTmpFile(survey + ".zip");

		try {
			final String tmpFilePath = downloadZip.getAbsolutePath();
			final boolean usePassword = StringTools.nullOrEmpty(apikey);
			final GetAndroidSurveyZipRequest request = (usePassword
					? new GetAndroidSurveyZipRequest(url, company, name, password, survey, tmpFilePath)
							: new GetAndroidSurveyZipRequest(url, apikey, survey, tmpFilePath));
			request.setInterviewer(interviewer);
			request.perform(server.getProxy());

			// copy old meta data to cawi_overrides
			for (final String lfd : getLfdsContainedInSurveyZip(tmpFilePath)) {
				final File targetFile = FileAccess.getFileObject(targetDir, survey, "cawi_overrides", "download_" + lfd + "_" + new Date().getTime());
				resourceAccess.backupData(survey, lfd, targetFile);
			}

			final File rootDir = new File(targetDir);

			// Unzips into the survey root itself, so entries carry their own survey and media
			// paths.
			final boolean unzipped = ZipTools.unzip(tmpFilePath, rootDir.getAbsolutePath());

			final File mediaDownloadDir = new File(rootDir.getAbsolutePath() + "/media/" + survey);
			// Media for the survey arrives under root/media/<survey>. It replaces the survey's
			// media root, then the whole extracted media tree is removed.
			if (mediaDownloadDir.exists()) {
				final File mediaSurveyDir = new File(resourceAccess.getMediaRoot(survey));
				if (mediaSurveyDir.exists()) {
					FileTools.deleteRecursively(mediaSurveyDir);
				}

				FileTools.copyDir(mediaDownloadDir, mediaSurveyDir, new StringList());
				FileTools.deleteRecursively(new File(rootDir.getAbsolutePath() + "/media"));
			}

			// Only the credential download records the origin URL. The API key path already
			// downloads from the survey's origin URL.
			if (usePassword) {
				resourceAccess.saveSurveyOriginUrl(survey, url);
			}

			// Case states are refreshed even when extraction failed. The overall result reflects
			// only whether the unzip succeeded.
			syncLocalCaseStates(survey);
			success = unzipped;
		} catch (final IOException ioe) {
		}

		// Runs after both success and IOException, so the temporary archive does not remain.
		if (downloadZip.exists()) {
			downloadZip.delete();
		}

		return success;
	}

	/**
	 * Normalizes both paths and requires the resolved name's parent to be the base itself. E.g.
	 * "s1" passes, while "../s1", "a/b" and an absolute path fail. An invalid path string also
	 * fails.
	 */
	private static boolean isDirectChild(String baseDir, String name) {
		try {
			final Path base = new File(baseDir).toPath().toAbsolutePath().normalize();
			final Path child = base.resolve(name).normalize();
			return base.equals(child.getParent());
		} catch (final InvalidPathException e) {
			return false;
		}
	}

	private List<String> getLfdsContainedInSurveyZip(String zipfile) {
		final List<String> lfds = new LinkedList<>();

		for (final String entry : ZipTools.listFiles(zipfile)) {
			// Only non-empty .dat entries with exactly one slash count, e.g. "survey/case.dat",
			// and the part after the slash is handed to getLfdByFilename. An entry that fails to
			// parse is logged and skipped.
			if (!StringTools.notNullOrEmpty(entry) || !entry.endsWith(".dat") || StringTools.countChar(entry, '/') != 1) {
				continue;
			}

			try {
				lfds.add(FileDataManager.getLfdByFilename(entry.split("/")[1]));
			} catch (final Exception error) {
				error.printStackTrace();
			}
		}

		return lfds;
	}

	/**
	 * Each identifier becomes cancelled when isBrkDat is set and finished otherwise. A case with
	 * an in-memory frame is set to active, overriding both.
	 */
	private void syncLocalCaseStates(String survey) {
		final IResourceAccess idAccess = server.getIdAccess(survey);
		for (final DataIdentifier identifier : idAccess.getDIList(survey)) {
			IDSTATE state = identifier.isBrkDat
					? IDSTATE.cancelled
							: IDSTATE.finished;

			if (server.getHtmlMainFrameByLfdAndTouch(survey, identifier.lfd, null) != null) {
				state = IDSTATE.active;
			}

			idAccess.changeIDState(survey, identifier.respid, state);
		}
	}

	/*
	 * HTTP
	 */

	private static StringList getStringListResponse(ClientRequest request, Proxy proxy) {
		boolean success;
		try {
			success = request.perform(proxy);
		} catch (final IOException io) {
			return null;
		}

		if (!success) {
			return null;
		}

		final StringList result = request.getContent();
		if (result == null) {
			return new StringList();
		}
		return result;
	}

	/**
	 * Returns -1 when the request throws an IOException. Otherwise it returns whatever version the
	 * request reports.
	 */
	private static Long getVersionResponse(SurveyVersionRequest request, Proxy proxy) {
		try {
			request.perform(proxy);
		} catch (final IOException io) {
			return (long) -1;
		}

		return request.getVersion();
	}

	private DefaultResponse sendCapiDataZip(String survey, String respid, String lfd, File zipFile, String url) {
		// A missing zip gives an error response instead of a request. Any exception during the
		// transfer is logged and reported with the HTTP connection error text.
		if (zipFile == null || !zipFile.exists()) {
			return new DefaultResponse.Error("No data to upload");
		}

		try {
			// The credential arguments are fixed placeholders. Only survey, lfd, respid and the
			// zip identify the upload.
			final FileTransferRequest request = new FileTransferRequest(FileTransferType.CAPI_DATAFILE, url, "not_used", "not_used", "not_used", survey, zipFile);
			request.setLfd(lfd);
			request.setRespId(respid);
			return request.execute(server.getProxy());
		} catch (final Exception e) {
			e.printStackTrace();
			return new DefaultResponse.Error(Resources.getResourceString("ERR_SERVER_CONNECT_HTTP"));
		}
	}

	/**
	 * The progress is registered with the server under the request's uuid, so it can be looked up,
	 * only when a uuid is supplied. Otherwise it is local and its updates go unseen.
	 */
	private Progress getProgress(HttpServletRequest request, String message) {
		final String uuid = request.getParameter("uuid");
		final Progress progress = new Progress(message);
		if (StringTools.notNullOrEmpty(uuid)) {
			progress.setId(uuid);
			server.addProgress(progress);
		}
		return progress;
	}

	/**
	 * Falls back to the global CAPI URL when the survey has no stored origin URL.
	 */
	private String getSurveyOriginUrl(String survey) {
		final String surveyOriginUrl = resourceAccess.getSurveyOriginUrl(survey);
		return surveyOriginUrl != null ? surveyOriginUrl : resourceAccess.getCapiSettings().getUrl();
	}
}
