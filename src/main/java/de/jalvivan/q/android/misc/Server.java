/*
 * Runs one on-device interview session and renders each of its pages to a local HTML file. The
 * constructor builds a SurveyServer and two resource accessors from the FileStructure paths, then
 * loads the default texts. startSurvey or resumeSurvey creates the single HTMLMainFrame held in
 * interview_document, and handleNext and cancelInterview then drive that same frame, so a start or
 * resume call must come first. Each page goes to the shared static htmlFile, and startSurvey,
 * resumeSurvey and handleNext then insert the JavaScript interface script before the closing body
 * tag.
 */
package de.jalvivan.q.android.misc;

import android.content.Context;

import de.jalvivan.q.android.FileStructure;
import de.jalvivan.q.android.QUABEDEX;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Pair;

import quabedex.base.Resources;
import quabedex.base.RessourceMap;
import quabedex.base.StringList;
import quabedex.base.SurveyLogAction;
import quabedex.base.database.DBAccess;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLApplicationContext;
import quabedex.html.server.Datalists;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.html.server.SurveyServer;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.helpers.ValueHolder;

public class Server {

	private QUABEDEX ctxt;
	private String sroot;
	private String cpath;
	private String docroot;
	private String droot;
	private SurveyServer lrsServer;
	private HTMLApplicationContext htmlContext;
	private AndroidPrintStream aps;
	/**
	 * Backing list for the AndroidPrintStream, which the HTML application context receives as its
	 * output stream.
	 */
	StringList log = new StringList();

	private HTMLMainFrame interview_document;
	private IResourceAccess res;

	private final FileStructure fileStructure;
	private IResourceAccess clientAccess;
	/**
	 * Static, so it is shared by every instance, and each construction points it at temp.html
	 * under the media root; the most recently built Server decides where all pages are written.
	 */
	public static File htmlFile;
	private Datalists datalists;

	public Context getContext() {
		return ctxt;
	}

	public Datalists getDatalists() {
		return this.datalists;
	}

	public SurveyServer getSurveyServer() {
		return this.lrsServer;
	}

	public HTMLApplicationContext getAppContext() {
		return this.htmlContext;
	}

	public void setAppContext(HTMLApplicationContext _val) {
		htmlContext = _val;
	}

	public HTMLMainFrame getMainFrame() {
		return this.interview_document;
	}
	
	public Server(QUABEDEX _ctxt, FileStructure fs) {
		fileStructure = fs;
		htmlFile = new File(fileStructure.mediaRoot() + "/temp.html");
		ctxt = _ctxt;
		sroot = fs.surveys().getAbsolutePath();
		cpath = fs.config().getAbsolutePath();
		docroot = fs.mediaRoot().getAbsolutePath();
		// Media lives one level below the document root; for a media root of /x this gives
		// /x/media.
		droot = docroot + "/media";
		aps = new AndroidPrintStream(log);

		htmlContext = new HTMLApplicationContext(aps);

		lrsServer = new SurveyServer(sroot, fs.root().getAbsolutePath());

		// Both accessors get the same paths and context, but only this file-based one is
		// registered with the survey server and used here for data, logs and serial numbers; the
		// database one is only handed out by getDatabaseAccess.
		res = new FileAccess(lrsServer, sroot, droot, cpath, docroot,
				htmlContext, new File("no_gtc_app_on_android"),
				"bin_not_used");

		clientAccess = new DBAccess(lrsServer, sroot,
				droot, cpath, docroot, htmlContext,
				new File("no_gtc_app_on_android"), "bin_not_used");

		lrsServer.setFileAccess(res);

		datalists = new Datalists(lrsServer);

		// Resources.texts is static and is replaced on each construction; it must be set before
		// loadResources, which puts entries into it.
		Resources.texts = new RessourceMap(res);
		loadResources("default.lang");
	}

	/**
	 * Replaces any earlier frame, so only one interview is live at a time; props carries flags
	 * such as android, capi and testmode.
	 */
	private void createSurvey(String _name, String _respid, String _lfd, String _jSessionId, String[] props) {
		interview_document = new HTMLMainFrame(this,
				_name, _respid, _lfd, htmlContext, _jSessionId, props);
	}

	/**
	 * Overwrites htmlFile directly; unlike startSurvey and handleNext, it neither deletes the file
	 * first nor inserts the script.
	 */
	public void cancelInterview() throws Exception {
		PrintWriter htmlstream = new PrintWriter(htmlFile, "UTF-8");
		try {
			cancelInterview(htmlstream);
		} finally {
			htmlstream.close();
		}
	}

	private void cancelInterview(PrintWriter htmlstream) throws Exception {
		// Setting _cancel to 1.0 before finished lets the interview see the cancellation;
		// handleNext resets it to 0.0 on each request.
		interview_document.getInterviewDocument().getVariable("_cancel")
				.setValueHolder(new ValueHolder(1.0));
		interview_document.finished(false, null, true, true, true, false, htmlstream);
	}

	/**
	 * Applies optional preset answers named by the datafile parameter, but only for a file that
	 * exists inside the presetData folder.
	 */
	private void readDataFile(RequestParams params, HTMLMainFrame md)
			throws Exception {
		File presetDataFile = null;
		String datafile = params.getValue("datafile");

		if (datafile != null) {
			String fullDataFileName = fileStructure.presetData()
					.getAbsolutePath() + "/" + datafile;
			presetDataFile = new File(fullDataFileName);
			if (isInsideFolder(fileStructure.presetData(), presetDataFile)
					&& presetDataFile.exists()) {
				Map<String, String> presetDataMap = new TreeMap<String, String>();
				StringList presetData = new StringList();
				presetData.loadFromFile(fullDataFileName, null);

				presetData.reset();
				while (presetData.hasNext()) {
					String line = presetData.next();
					int space = line.indexOf(' ');
					// Each line is a key, one space, then the value, so "age 42 years" maps age to
					// "42 years"; lines without a space or starting with one are skipped, and a
					// repeated key keeps its last value.
					if (space > 0) {
						presetDataMap.put(line.substring(0, space),
								line.substring(space + 1));
					}
				}
				md.getInterviewDocument().applyDataMap(presetDataMap);
			}
		}
	}

	/**
	 * Canonical paths resolve .. and symbolic links before comparing. The appended separator stops
	 * a sibling such as preset2 from matching a folder named preset, and the folder itself does
	 * not count as inside.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Resumes only when the cancelled list has a non-empty first entry, which becomes the lfd of
	 * the rebuilt frame. The data is then loaded, presets are applied, startup runs and the page
	 * is rendered. Returns false when nothing is resumable or any step throws.
	 */
	public boolean resumeSurvey(String id, String qid) {
		LinkedList<String> proplist = new LinkedList<String>();
		boolean success = false;
		RequestParams params = new RequestParams();

		Pair<String, String> cancelledList = res.getCancelledList(id, qid);

		boolean idresumable = !cancelledList.getFirst().isEmpty();
		if (idresumable) {
			String resumeid = cancelledList.getFirst();
			res.idResume(id, qid);
			proplist.add("android");
			// Resumed frames get no capi flag; testmode is set only for the test respondent id.
			if(qid.equals("test")){
				proplist.add("testmode");
			}
			createSurvey(id, qid, resumeid, "", proplist.toArray(new String[0]));
			InterviewDataObject idao = res
					.getData(id, qid, resumeid, false, true, null);
			try {
				interview_document.load(idao, params);
				readDataFile(params, interview_document);
				interview_document.getInterviewDocument().performStartup(null, true, true);

				interview_document.setPBar();

				if (htmlFile.exists()) {
					htmlFile.delete();
				}

				PrintWriter htmlstream =  new PrintWriter(htmlFile, "UTF-8");
				try {
					interview_document.showQ(htmlstream, params, new QServletRequest("Q.Android", params));
				} finally {
					htmlstream.close();
				}
				success = AndroidDefaults.replaceInFile(htmlFile,"</body>",
						AndroidDefaults.JAVASCRIPT_INTERFACE_NEXT_SCRIPT + "</body>");
			} catch (Exception ex) {
				success = false;
			}
		}
		return success;
	}

	/**
	 * For a positive serial, the stored counter is kept only while it lies in [start, start+9998]
	 * and is otherwise reset to start, then incremented and saved. So serials cycle through
	 * start+1 to start+9999: with start 1000, a counter of 1005 gives 1006, while 500 or 10999
	 * gives 1001. A serial of zero or less leaves the counter untouched and is used as given.
	 */
	public boolean startSurvey(String id, BigInteger serialnumber, boolean testmode) {
		String jSessionId = "";
		boolean success = false;
		String instrument = id;
		RequestParams params = new RequestParams();
		params.add("idmode", testmode ? "t" : "s");
		long startserial = serialnumber.longValue();

		if (startserial > 0) {
			try {
				long currentserial = res.getCurrentLfd(instrument);
				if (currentserial < startserial
						|| currentserial >= (9999 + startserial)) {
					currentserial = startserial;
				}
				startserial = currentserial + 1;
				res.setCurrentLfd(instrument, startserial);
			} catch (Exception ex) {
				return false;
			}
		}
		LinkedList<String> proplist = new LinkedList<String>();
		// In test mode every interview shares the respondent id "test"; otherwise the serial
		// doubles as respondent id and lfd.
		String qid = (testmode ? "test" : startserial + "");
		String idcur = startserial + "";
		proplist.add("android");
		proplist.add("capi");
		if (testmode) {
			proplist.add("testmode");
		}

		createSurvey(instrument, qid, idcur, jSessionId, proplist.toArray(new String[0]));

		// log type 1: interview started
		SurveyLogAction logAction = new SurveyLogAction(qid, idcur, SurveyLogAction.START, 0, null);
		// The start is logged before rendering, so it stays recorded even if rendering fails.
		res.addLog(instrument, logAction);
		if (htmlFile.exists()) {
			htmlFile.delete();
		}

		PrintWriter htmlstream = null;
		try {
			htmlstream = new PrintWriter(htmlFile, "UTF-8");

			interview_document.startSurvey(htmlstream, params, new QServletRequest("Q.Android", new RequestParams()));
			// Closing before replaceInFile ensures the page is fully on disk; closing again in
			// finally has no further effect on a PrintWriter.
			htmlstream.flush();
			htmlstream.close();

			// Success depends only on the script insertion; any exception is printed and leaves
			// the result false.
			success = AndroidDefaults.replaceInFile(htmlFile,"</body>",
					AndroidDefaults.JAVASCRIPT_INTERFACE_NEXT_SCRIPT + "</body>");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (htmlstream != null) {
				htmlstream.close();
			}
		}
		return success;
	}

	/**
	 * Returns false without touching the file when no interview frame exists yet.
	 */
	public boolean handleNext(RequestParams params) {
		boolean returnValue = false;
		QServletRequest request2 = new QServletRequest("Q.Android", params);

		// actions: 0 = next, 2 = back, 3 = cancel, 4 = change language
		int action = 0;
		String value = params.getValue("action");
		// Precedence is change language, then back, then cancel, then next; a request carrying
		// both qback and qcancel is treated as back.
		if (value != null
				&& value.equals("changelang")) {
			action = 4;
		}

		if(action == 0){
			String qback = params.getValue("qback");
			if (qback != null && qback.length() > 0){
				action = 2;
			}
		}

		if(action == 0){
			String qcancel = params.getValue("qcancel");
			if (qcancel != null && qcancel.length() > 0){
				action = 3;
			}
		}

		if (interview_document != null) {

			// The old page is removed first, so after a failure no stale page is left in htmlFile.
			if (htmlFile.exists()) {
				htmlFile.delete();
			}

			interview_document.getInterviewDocument().getVariable("_cancel")
			.setValueHolder(new ValueHolder(0.0));
			PrintWriter printWriter = null;
			try {
				printWriter = new PrintWriter(htmlFile, "UTF-8");

				switch (action) {
				case 4:
					interview_document.changeLanguage(printWriter,
							params.getValue("file"));
					break;
				case 3:
					cancelInterview(printWriter);
					break;
				case 2:
					interview_document.triggerBack(printWriter, params,
							request2);
					break;
				default: {
					interview_document.triggerNext(printWriter, params, request2);
				}

				}
				printWriter.flush();
				printWriter.close();
				returnValue = AndroidDefaults.replaceInFile(htmlFile,"</body>",
						AndroidDefaults.JAVASCRIPT_INTERFACE_NEXT_SCRIPT + "</body>");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (printWriter != null) {
					printWriter.close();
				}
			}
		}
		return returnValue;
	}

	public void logFinished(String id, String lfd, String respid, int time, String extra) {
		// log type 4: interview finished
		SurveyLogAction logAction = new SurveyLogAction(respid, lfd, SurveyLogAction.FINISH, time, extra);
		res.addLog(id, logAction);
	}

	public void logCancelled(String id, String lfd, String respid, int time, String reason) {
		// log type 2: interview cancelled
		SurveyLogAction logAction = new SurveyLogAction(respid, lfd, SurveyLogAction.CANCEL, time, reason);
		res.addLog(id, logAction);
	}

	public void logResume(String id, String lfd, String respid) {
		// log type 3: interview resumed
		SurveyLogAction logAction = new SurveyLogAction(respid, lfd, SurveyLogAction.RESUME, 0, null);
		res.addLog(id, logAction);
	}

	public String getServerName() {
		// Returns a fixed literal rather than a real host name.
		return "Server.getServerName()";
	}

	/**
	 * Each line is split at its first '=', and both sides are trimmed, so "title = A = B" maps
	 * title to "A = B". Lines with no '=' or an empty side, including blank lines, are logged as
	 * invalid and skipped. A missing file is logged and loads nothing, and a read error keeps the
	 * entries loaded so far.
	 */
	private void loadResources(String resourcefile) {
		File resources = FileAccess.getFileObject(cpath, "res", resourcefile);

		if (!resources.exists()) {
			res.addServerLog(LOGLEVEL.ERROR, "Resource not found: " + resources.getAbsolutePath());
			return;
		}

		BufferedReader br = null;

		try {
			br = FileTools.getUTF8BufferedReader(resources);
			String line;
			boolean error;

			while ((line = br.readLine()) != null) {
				error = true;
				String[] split = line.split("=", 2);

				if (split.length == 2) {
					String key = split[0].trim();
					String value = split[1].trim();
					if (!StringTools.anyNullOrEmpty(key, value)) {
						Resources.texts.put(key, value);
						error = false;
					}
				}
				if (error) {
					res.addServerLog(LOGLEVEL.ERROR, String.format("Invalid entry in file %s: %s", resources.getName(), line));
				}
			}
		} catch (Exception e) {
			res.addServerLog(LOGLEVEL.ERROR, "Couldn't read resource: " + resources.getAbsolutePath());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ignore) {
			}
		}
	}

	public IResourceAccess getDatabaseAccess(){
		return clientAccess;
	}

	public IResourceAccess getFileAccess(){
		return res;
	}

}
