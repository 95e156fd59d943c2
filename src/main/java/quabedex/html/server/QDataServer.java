/*
 * Answers the line-based "action2" requests of remote clients and sends survey zips to a remote
 * side through the proxy. handleRequest reads the action, lets the upload check through without a
 * login and rejects the other actions without one. It then dispatches to handlers that write
 * plain-text replies, mostly a line count, the lines and a closing "valid" or "invalid".
 * getCapiSurveyZip instead streams a temporary zip built by the resource access and deletes it
 * afterwards, and sendSurveyZip asks the remote side for permission before transferring a zip
 * file.
 */
package quabedex.html.server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.StatsCounter;
import quabedex.base.StringList;
import quabedex.base.SurveyStats;
import quabedex.base.datatransfer.requests.FileTransferRequest;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.admin.SurveyUploadRequest;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.MSG_TYPE;
import quabedex.base.enums.PAGE;
import quabedex.base.enums.SU_RETURN_CODE;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.filesystem.filefilter.SampledSurveyTransferFileFilter;
import quabedex.base.filesystem.filefilter.SurveyTransferFileFilter;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.DefaultResponse;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.StringTools;
import quabedex.html.server.login.LoginID;
import quabedex.interview.quotas.QuotaEntity;

/**
 * Handles the "action2" data requests and the survey zip upload.
 *
 */
public class QDataServer {
	private final SurveyServer server;
	
	private final IResourceAccess resourceAccess;

	public QDataServer(SurveyServer server) {
		this.server = server;
		this.resourceAccess = server.getFileAccess();
	}

	public void handleRequest(HttpServletRequest req,
			HttpServletResponse response, LoginID loginID) throws Exception {

		String action = req.getParameter("action2");
		
		if (action != null) {
			String survey = req.getParameter("survey");
			
			// The upload check comes before the login test because handleSurveyUploadRequest
			// answers NO_ACCESS itself when loginID is null.
			if (action.equals("requestsurveyupload")) {
				handleSurveyUploadRequest(loginID, survey, response.getWriter());
				return;
			}
			
			if (loginID == null) {
				server.adminInfoPage(Resources.getResourceString(
						"MSG_INVALID_LOGIN"), response.getWriter(), 
						PAGE.ADMINTEMPL, MSG_TYPE.ERROR);
				return;
			}

			switch (action) {
			case "getsurveyversion":
				handleSurveyVersion(survey, loginID, response.getWriter());
				break;
			case "getsurveylist":
				handleSurveyList(loginID, req, response.getWriter());
				break;
			case "getprojectstats":
				// Survey-specific actions run only for surveys in the caller's survey list;
				// otherwise text actions answer "invalid" and the zip action a single 0 byte, and
				// an unknown action writes nothing.
				if (!resourceAccess.getSurveyList(loginID).contains(survey)) {
					response.getWriter().println("invalid");
					break;
				}
				handleProjectStats(survey, response.getWriter());
				break;
			case "getquotalist":
				if (!resourceAccess.getSurveyList(loginID).contains(survey)) {
					response.getWriter().println("invalid");
					break;
				}
				handleQuotaList(survey, response.getWriter());
				break;
			case "getandroidsurveyzip":
				if (!resourceAccess.getSurveyList(loginID).contains(survey)) {
					response.getOutputStream().write(0);
					break;
				}
				getCapiSurveyZip(survey, req.getParameter("interviewer"), response);
				break;
			}

		}
	}
	
	private void handleSurveyList(LoginID loginID, HttpServletRequest req, 
			PrintWriter out) {
		// Any value of activeOnly, even an empty one, turns the filter on; only its absence turns
		// it off.
		boolean activeOnly = req.getParameter("activeOnly") != null;
		StringList surveys = resourceAccess.getSurveyList(loginID, activeOnly);
		out.println("" + surveys.size());
		surveys.print(out);
		out.println("valid");
	}
	
	private void handleSurveyVersion(String survey, LoginID loginID, 
			PrintWriter out) {
		SurveySettings ss = resourceAccess.getSurveySettings(survey);
		StringList surveyList = resourceAccess.getSurveyList(loginID);
		// Answers -1 and "invalid" both when settings are missing and when the caller may not see
		// the survey, so the client can't tell the two cases apart.
		if (ss != null && surveyList.contains(survey)) {
			out.println("" + ss.getVersion());
			out.println("valid");
		} else {
			out.println("-1");
			out.println("invalid");
		}
		
	}
	
	private void addStatBlock(String header, List<StatsCounter> statList, 
			StringList result) {
		result.add(header);
		for (StatsCounter sc: statList) {
			result.add(sc.serialize());
		}
	}
	
	private void handleProjectStats(String survey, PrintWriter out) {
		StringList stats = new StringList();
		
		StringList log = resourceAccess.getLog(survey);
		ReportingConfig rc = resourceAccess.getReportingConfig(survey);

		if (rc == null || log == null) {
			out.println("invalid");
			return;
		}

		SurveyStats ss = new SurveyStats(rc);
		ss.readLog(log);
		stats.add("total " + ss.getTotalContacts());
		addStatBlock("stats:", ss.statLines(), stats);
		addStatBlock("complete:", ss.cmplLines(), stats);
		addStatBlock("cancel:", ss.cancelLines(), stats);

		// The count covers the "total" line and the three header lines as well as every serialized
		// counter, so a reader consumes exactly that many lines before "valid".
		out.println("" + stats.size());
		stats.print(out);
		out.println("valid");
	}
	
	private void handleQuotaList(String survey, PrintWriter out) {
		StringList result = new StringList();
		
		for (QuotaEntity qe : resourceAccess.getQuotaList(survey)) {
			// Each quota takes two lines, "name current target" and its description, so the count
			// printed below is twice the number of quotas.
			result.add(qe.name + " " + qe.current + " " + qe.target);
			result.add(qe.desc);
		}
		
		out.println("" + result.size());
		result.print(out);
		out.println("valid");
	}

	private void handleSurveyUploadRequest(LoginID loginID, String survey,
			PrintWriter out) {
		// Checks run in order and each reply ends with "valid": no login or no editsurvey right
		// gives NO_ACCESS, a missing survey directory gives ACK, missing settings or a survey
		// outside the caller's list give NO_ACCESS, an active survey gives SURVEY_ACTIVE, and
		// otherwise SURVEY_EXISTS.
		if (loginID == null || !loginID.hasRight(USERRIGHT.editsurvey)) {
			out.println(SU_RETURN_CODE.NO_ACCESS);
			out.println("valid");
			return;
		}
		
		File surveyDir = new File(resourceAccess.getSurveyRoot() + "/" + survey);
		if (!surveyDir.exists()) {
			out.println(SU_RETURN_CODE.ACK);
			out.println("valid");
			return;
		}
			
		SurveySettings ss = resourceAccess.getSurveySettings(survey);
		StringList surveyList = resourceAccess.getSurveyList(loginID);
		if (ss == null || !surveyList.contains(survey)) {
			out.println(SU_RETURN_CODE.NO_ACCESS);
			out.println("valid");
			return;
		}

		if (ss.getActive()) {
			out.println(SU_RETURN_CODE.SURVEY_ACTIVE);
			out.println("valid");
			return;
		}

		out.println(SU_RETURN_CODE.SURVEY_EXISTS);
		out.println("valid");	
	}
	
	private void getCapiSurveyZip(String survey, String interviewer, 
			HttpServletResponse response) throws Exception {
		ServletOutputStream sos = response.getOutputStream();
		
		SurveySettings ss = resourceAccess.getSurveySettings(survey);
		if (ss == null) {
			sos.write(0);
			return;
		}
		
		//Unique survey file path
		File surveyZipFile = null;
		// The name carries the time to the second, so the loop retries until the clock moves on to
		// a name that isn't taken yet.
		do {
			String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(
					new Date());
			surveyZipFile = FileAccess.getFileObject(server.getConfigRoot(), 
					"temp", survey + "_" + timestamp + ".zip"); 
			
		} while (surveyZipFile.exists());
		
		boolean isSampleMode = ss.getCapiMode() == CAPI_INTERVIEW_MODE.sample;
		SurveyTransferFileFilter ftf = new SurveyTransferFileFilter(survey, 
				true, false, false, true, isSampleMode, true, true);
		// Only in sample mode with a known interviewer does the sampled filter replace the default
		// one, so its added case ids can be recorded after the transfer.
		if (isSampleMode && StringTools.notNullOrEmpty(interviewer)) {
			ftf = new SampledSurveyTransferFileFilter(server.getIdAccess(ss), 
					survey, interviewer);
		}
		
		resourceAccess.getSurveyZip(surveyZipFile, survey, ftf, true);
		if (!surveyZipFile.exists()) {
			sos.write(0);
			return;
		}
		
		//Now transfer the file.
		try (InputStream fis = new BufferedInputStream(
				Files.newInputStream(surveyZipFile.toPath()))) {
			byte[] sBuf = new byte[1024];
			int read;
			// Copies in 1024-byte chunks; a partial read writes only the bytes actually read.
			while ((read = fis.read(sBuf)) != -1) {
				sos.write(sBuf, 0, read);
			}
			
			sos.flush();

			//if sample mode and interviewer known
			if (ftf instanceof SampledSurveyTransferFileFilter) {
				Set<String> caseidAdded = 
						((SampledSurveyTransferFileFilter) ftf).getCaseidsAdded();
				resourceAccess.addToCapiDataAtClient(survey, interviewer, 
						caseidAdded.toArray(new String[0]));
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Files.deleteIfExists(surveyZipFile.toPath());
		}
		
	}
	
	public SU_RETURN_CODE sendSurveyZip(Progress upProg, String survey,
			LoginID lID, String hashedQLink, File surveyZipFile,
			boolean backup) {
		SU_RETURN_CODE code = SU_RETURN_CODE.NACK;
		
		SurveyUploadRequest suReq = new SurveyUploadRequest(survey,
				lID.getCompany(), lID.getName(), lID.getPasswd(),
				hashedQLink);
		
		try {
			suReq.perform(server.getProxy());
			
			code = suReq.getIndividualContent();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//If not allowed, return here.
		switch (code) {
		case ACK:
		case SURVEY_EXISTS:
			break;
			default: return code;
		}
		
		FileTransferRequest ft = new FileTransferRequest(
				FileTransferType.SURVEYZIP, survey, lID.getCompany(), 
				lID.getName(), lID.getPasswd(), hashedQLink, surveyZipFile);
		
		ft.setProgress(upProg);
		ft.setDoBackup(backup);
		DefaultResponse resp = ft.execute(server.getProxy());
		
		if (!resp.isSuccess()) {
			// A failed transfer with response code 200 maps to NACK and any other code to
			// TRANSFER_ERROR; a successful transfer yields ACK.
			code = resp.code() == 200 ? SU_RETURN_CODE.NACK : 
				SU_RETURN_CODE.TRANSFER_ERROR;
		} else {
			code = SU_RETURN_CODE.ACK;
		}
		
		return code;
	}

}
