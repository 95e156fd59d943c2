/*
 * Runs a survey interview as an Android activity: the page is read from Server.htmlFile, shown in
 * a WebView, and given a JavaScript bridge through which page scripts submit answers and ask for
 * device features such as camera photos, barcode scans, audio recording and playback, file uploads
 * and datalist lookups. Bridge methods run off the UI thread, so they post UI work through handler
 * or runOnUiThread, and they report results back by loading javascript: URLs into the same
 * WebView. Camera, scan and upload requests store their target (camFile, camOpenQName,
 * qrOpenQName, currentUploadQ) before startActivityForResult, and onActivityResult reads it back.
 * onCreate must call configureWebView before startSurvey or resumeSurvey, because both end in
 * showWebView.
 */
package de.jalvivan.q.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.jalvivan.q.android.audio.AudioMediaRecorder;
import de.jalvivan.q.android.audio.AudioRecorder;
import de.jalvivan.q.android.audio.AudioRecorderLame;
import de.jalvivan.q.android.misc.AndroidDefaults;
import de.jalvivan.q.android.misc.HTMLMainFrame;
import de.jalvivan.q.android.misc.Server;
import de.jalvivan.q.android.services.GNBService;
import de.jalvivan.q.android.services.Licensing;
import de.jalvivan.q.android.video.Player;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.server.Datalist;
import quabedex.html.server.RequestParams;
import quabedex.interview.questions.Question;
import quabedex.interview.questions.UploadQ;

public class Interview extends Activity {
	/**
	 * Bundle key for the case number: onSaveInstanceState stores the current lfd under it, and
	 * onCreate reads it back as the id passed to resumeSurvey.
	 */
	private static final String BUNDLE_CASE_DESTROYED_BY_SYSTEM = "bDestroyedBySystem";
	private static final String BUNDLE_TESTMODE = "bTestmode";
	/**
	 * Lets onActivityResult tell camera results apart from file picks (READ_REQUEST_CODE, 200);
	 * any other request code is handed to the ZXing parser.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * Fallback base URL for showWebView, used only when the page's parent directory cannot be
	 * turned into a URL.
	 */
	private final String HTMLFILE_ROOT_URL = "file:/"+Server.htmlFile.getParent()+"/"; 

	private WebView webview;
	private MediaPlayer mp;
	private boolean testmode;
	private QUABEDEX ctxt;
	private AudioRecorder audioRecorder;
	/**
	 * Counts rendered pages; showWebView uses it to show the license hint on every third page
	 * while unlicensed.
	 */
	private int screenCounter;
	/**
	 * Set in onCreate when the activity is restored, so that startSurvey shows the extra resume
	 * hint once and then clears it.
	 */
	private boolean afterDestroy;
	/**
	 * Written by callFileSearchIntent before the picker opens, and read by handleFileSelectResult
	 * when it returns.
	 */
	private UploadQ currentUploadQ;
	private Handler handler;
	private MainFrameCore core;
	private Server server;
	/**
	 * Question names whose hidden input, named with an appended "o", receives the photo file name
	 * or the scanned text in onActivityResult.
	 */
	private String camOpenQName, qrOpenQName;
	/**
	 * Photo file the camera app writes to; onActivityResult later copies it into the survey media
	 * root.
	 */
	private File camFile;
	private static final int READ_REQUEST_CODE = 200;

	/**
	 * Bridge registered under AndroidDefaults.JAVASCRIPT_INTERFACE_NAME; page scripts call these
	 * methods on a WebView background thread, not the UI thread.
	 */
	private class JavaScriptInterface {
		private Interview interview;

		public JavaScriptInterface() {
			this.interview = Interview.this;
		}

		@JavascriptInterface
		public synchronized void processFormData(String json) {
			// Parses the submitted JSON form data and lets server.handleNext decide: on true the
			// page is rebuilt, on false an error dialog appears, and both are posted to the UI
			// thread.
			RequestParams parmap = new RequestParams(json);
			if (server.handleNext(parmap))
				handler.post(() -> interview.showWebView());
			else
				handler.post(() -> AndroidDefaults.getDefaultAlertDialog(interview,
						getString(R.string.interview_start_error)).show());
		}

		@JavascriptInterface
		public void activateNetBlockService() {
			interview.startService(new Intent(interview, GNBService.class));
		}

		@JavascriptInterface
		public void deactivateNetBlockService() {
			interview.stopService(new Intent(interview, GNBService.class));
			GNBService.setSwitches(ctxt, true);
		}

		@JavascriptInterface
		public void finished() {
			// The dialog cannot be cancelled, so the user must pick one of two ways on: the survey
			// main menu, which also finishes this activity, or a new survey started in this same
			// activity.
			handler.post(() -> {
				String txt = getString(R.string.interview_completed);
				AlertDialog d = AndroidDefaults.getDefaultAlertDialog(interview, txt);
				d.setCancelable(false);
				txt = getString(R.string.to_survey_mainmenu);
				d.setButton(DialogInterface.BUTTON_POSITIVE, txt, (dialog, which) -> {
					callMainIntent(core.getSurveyName());
					interview.finish();
				});
				txt = getString(R.string.to_next_survey);
				d.setButton(DialogInterface.BUTTON_NEGATIVE, txt, (dialog, which) -> interview.startSurvey());
				d.show();
			});
		}

		@JavascriptInterface
		public synchronized void reload(String msg) {
			// msg is script text that showWebView injects just before the closing body tag of the
			// rebuilt page.
			handler.post(() -> interview.showWebView(msg));
		}

		@JavascriptInterface
		public void startCamera(String openQName) {
			// Without a camera, the user gets a dialog and nothing is launched.
			if (!ctxt.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA)) {
				AndroidDefaults.getDefaultAlertDialog(
						interview,
						getString(R.string.no_camera_available)).show();
				return;
			}
			IResourceAccess ra = core.getResourceAccess();
			String survey = core.getSurveyName();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			HTMLMainFrame mf = server.getMainFrame();
			// Photo name comes from respID, lfd and the question name; it is placed in a per-case
			// folder named by lfd under the survey's photo capture root, which is created if
			// missing.
			String fname = FileTools.getMediaFilename(MEDIA_TYPE.photo, mf.getRespID(), mf.getLfd(), openQName);
			File file = FileAccess.getFileObject(ra.getCapturedMediaRoot(survey, MEDIA_TYPE.photo).getAbsolutePath(), mf.getLfd());
			if (!file.exists())
				file.mkdirs();
			camFile = FileAccess.getFileObject(file.getAbsolutePath(), fname);
			camOpenQName = openQName;
			try {
				// A FileProvider URI with authority package name plus ".fileprovider" lets the
				// camera app write into camFile; any failure here is printed and no camera is
				// launched.
				Uri fileUri = FileProvider.getUriForFile(ctxt, ctxt.getApplicationContext().getPackageName() + ".fileprovider", camFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				interview.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void startBarcodeScanner(String openQName) {
			if (!ctxt.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				AndroidDefaults.getDefaultAlertDialog(interview, getString(R.string.no_camera_available)).show();
				return;
			}
			// Remembered so onActivityResult knows which question's field receives the scan.
			qrOpenQName = openQName;
			new IntentIntegrator(Interview.this).initiateScan();
		}

		@JavascriptInterface
		public void startRecording(String valuename, boolean inBackground) {
			// Only one recording may run at a time; a second start only shows a toast.
			if (audioRecorder != null && audioRecorder.isRecording()) {
				Toast.makeText(getApplicationContext(), "Recorder already running.", Toast.LENGTH_LONG).show();
				return;
			}
		
			IResourceAccess ra = core.getResourceAccess();
			// A new recorder is created only when none exists; if the AudioMediaRecorder
			// constructor throws, AudioRecorderLame is used instead.
			if (audioRecorder == null)
				try {
					audioRecorder = new AudioMediaRecorder(valuename, inBackground);
				}catch(Exception e) {
					audioRecorder = new AudioRecorderLame(valuename,inBackground);
				}
			String lfd = server.getMainFrame().getLfd();
			String fname = FileTools.getMediaFilename(MEDIA_TYPE.audio, server.getMainFrame().getRespID(), lfd, valuename);
			// Audio goes under the survey's audio capture root in a folder named by lfd, with a
			// name built from respID, lfd and valuename.
			File file = FileAccess.getFileObject(ra.getCapturedMediaRoot(core.getSurveyName(), MEDIA_TYPE.audio).getAbsolutePath(),lfd);
			if (!file.exists())
				file.mkdirs();
			try {
				audioRecorder.startRecording(FileAccess.getFileObject(file.getAbsolutePath(), fname));
				Toast.makeText(getApplicationContext(),
						"Start recording audio (" + valuename + ")",
						Toast.LENGTH_LONG).show();
				// The recording banner is changed on the UI thread, because this method runs on
				// the bridge thread.
				runOnUiThread(() -> {
					TextView tv = (TextView) findViewById(R.id.recording_info);
					tv.setText(R.string.recording_info_on);
					tv.setTextColor(0xFF009900);
					tv.setVisibility(View.VISIBLE);
				});
			} catch (Exception e) {
				// Any exception while starting is reported as a missing microphone.
				AndroidDefaults.getDefaultAlertDialog(interview, 
						getString(R.string.no_microphone_available)).show();
			}
		}

		@JavascriptInterface
		public void stopRecording() {
			// Nothing happens if no recording is running.
			if (audioRecorder == null || !audioRecorder.isRecording())
				return;
			runOnUiThread(() -> {
				TextView tv = (TextView) findViewById(R.id.recording_info);
				tv.setText(R.string.recording_info_off);
				tv.setTextColor(0xFF990000);
				tv.setVisibility(View.GONE);
			});
			// stopRecording returns the question name; when it is null the page gets no callback.
			// If the recorder never initialized, the page receives a failure text in place of a
			// file name.
			String qname = audioRecorder.stopRecording();
			if (qname != null) {
				String fname;
	
				if (!audioRecorder.isInitialized())
					fname = "record failed - no microphone";
				else {
					HTMLMainFrame frame = server.getMainFrame();
					fname = FileTools.getMediaFilename(MEDIA_TYPE.audio, frame.getRespID(), frame.getLfd(), qname);
				}
	
				runOnUiThread(() -> {
					webview.loadUrl("javascript:audioRecordingCompleted(\""
							+ qname + "\", \"" + fname + "\");");
				});
			}
			Toast.makeText(getApplicationContext(), "Stop recording...",
					Toast.LENGTH_LONG).show();
			// Dropping the recorder makes the next startRecording build a fresh one with its own
			// value name.
			audioRecorder = null;
		}

		@JavascriptInterface
		public int getMicLevel() {
			if (audioRecorder == null)
				return 0;
			// The level is rounded to the nearest int for JavaScript, e.g. 12.5 becomes 13; with
			// no recorder the result is 0.
			double levelVal = audioRecorder.getMicLevel();
			return (int) Math.round(levelVal);
		}

		@JavascriptInterface
		public synchronized void loadUrl(String url) {
			handler.post(() -> webview.loadUrl(url));
		}

		@JavascriptInterface
		public synchronized String readFromDatalist(String start, String path, String fname, String column, boolean howToFind) {
			// Always returns a JSON array. It is empty ("[]") when path or fname is empty, when
			// the datalist cannot be read, or when start is empty; otherwise it holds the matches
			// for the lowercased start text in the given column.
			Gson gson = new Gson();
			if (StringTools.nullOrEmpty(path) || StringTools.nullOrEmpty(fname))
				return gson.toJson(new LinkedList<String[]>());
	
			Datalist dl = core.getResourceAccess().readAndAddDatalist(server.getDatalists(), path, fname);
			if(dl == null)
				return gson.toJson(new LinkedList<String[]>());
			
			// howToFind is passed to setMatchFromLineStart, which sets how start is matched.
			dl.setMatchFromLineStart(howToFind);
			if (!StringTools.nullOrEmpty(start))
				return gson.toJson(dl.find(column, start.toLowerCase()));
			return gson.toJson(new LinkedList<String[]>());
		}
		
		@JavascriptInterface
		public void selectFile(String openQName) {
			callFileSearchIntent(openQName);
		}

		@JavascriptInterface
		public void deleteFile(String openQName) {
			callFileDelete(openQName);
		}

		@JavascriptInterface
		public void playVideo(String name) {
			callVideoIntent(name);
		}

		@JavascriptInterface
		public boolean playAudio(String name){
			// The file is looked up in the audio capture folder of the current case; isWithin
			// rejects names that resolve outside it, e.g. "../other.mp3", and the call then
			// returns false after a toast.
			File dir = new File(server.getFileAccess().getCapturedMediaRoot(core.getSurveyName(),MEDIA_TYPE.audio) + "/" + server.getMainFrame().getLfd());
			File f = new File(dir + "/" + name);
			if(!isWithin(dir, f) || !f.exists()){
				Toast.makeText(getApplicationContext(), "AudioRecord "+name+" doesn't exist", Toast.LENGTH_LONG).show();
				return false;
			}
			return interview.playAudio(f);
		}
		
		@JavascriptInterface
		public void stopAudio(){
			Interview.this.stopAudio();
		}

		@JavascriptInterface
		public void deleteAudioRecord(String name, String question){
			File dir = new File(server.getFileAccess().getCapturedMediaRoot(core.getSurveyName(),MEDIA_TYPE.audio) + "/" + server.getMainFrame().getLfd());
			File f = new File(dir + "/" + name);
			// Tells the page the record is gone, but only when a question name was given. It also
			// runs when the file is already missing, so the page can clear its entry.
			Runnable r = () -> {
				if(question != null && question.length() > 0)
					webview.loadUrl("javascript:audioRecordDeleted(\""+question+"\");");
			};
			
			if(!isWithin(dir, f) || !f.exists()){
				Toast.makeText(getApplicationContext(), "AudioRecord "+name+" doesn't exist", Toast.LENGTH_LONG).show();
				runOnUiThread(r);
				return;
			}
			
			boolean ok = f.delete();
			// If the delete fails, the page is not notified and keeps its entry.
			if(!ok){
				Toast.makeText(getApplicationContext(), "AudioRecord "+name+" couldn't be deleted. Maybe it's in use?", Toast.LENGTH_LONG).show();
				return;
			}
			runOnUiThread(r);
		}
		
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.htmlsurvey);
		// Core and server come from the application object and are shared by every later step in
		// this activity.
		ctxt = (QUABEDEX) getApplication();
        core = ctxt.getCore();
        // Created on the UI thread, so runnables posted to it from the bridge run on the UI
        // thread.
        handler = new Handler();
        server = QUABEDEX.getServer();
        screenCounter = 0;
        Intent i = getIntent();
        boolean bLoadPreviousPage = false;
        String id = null;
        Bundle extras = i.getExtras();
        // Launch extras: testmode, resume (load the previous page) and respid (case to resume).
        if (extras != null) {
            testmode = extras.getBoolean("testmode");
            bLoadPreviousPage = extras.getBoolean("resume");
            id = extras.getString("respid");
        }

        if (icicle != null) {
        	// the activity was destroyed by the system and is being recreated
            id = icicle.getString(BUNDLE_CASE_DESTROYED_BY_SYSTEM);
            testmode = icicle.getBoolean(BUNDLE_TESTMODE);
            // A restored activity resumes its case only when licensed; otherwise it falls through
            // to startSurvey with afterDestroy set.
            bLoadPreviousPage = Licensing.INSTANCE.isLicensed();
            // lets startSurvey show the license hint for a resumed case
            afterDestroy = true;
        }
        
        // Must run before start or resume, because both render through the webview field.
        configureWebView();
        
        // Resuming needs both the flag and an id; otherwise a new survey is started.
        if(bLoadPreviousPage && id != null)
            resumeSurvey(id);
        else
            startSurvey();
    }

	private void configureWebView(){
		webview = (WebView) findViewById(R.id.survey_webview); 
		WebSettings wbvwsettings = webview.getSettings();
		wbvwsettings.setSaveFormData(false);
		// JavaScript is needed for the bridge, and file access from file URLs is needed because
		// the page is loaded with a file-based base URL.
		wbvwsettings.setJavaScriptEnabled(true);
		wbvwsettings.setUseWideViewPort(true);
		wbvwsettings.setSupportZoom(true);
		wbvwsettings.setBuiltInZoomControls(true);
		wbvwsettings.setJavaScriptCanOpenWindowsAutomatically(true);
		wbvwsettings.setDomStorageEnabled(true);
		// With no cache, every reload shows the freshly built page.
		wbvwsettings.setCacheMode(WebSettings.LOAD_NO_CACHE); 
		wbvwsettings.setAllowFileAccess(true);
		wbvwsettings.setAllowFileAccessFromFileURLs(true);
		
        webview.setVerticalFadingEdgeEnabled(true);
        webview.setVerticalScrollBarEnabled(true);
        webview.setVerticalScrollbarOverlay(true);
        webview.clearFormData();
        webview.setWebChromeClient(new MyWebChromeClient());
        webview.addJavascriptInterface(new JavaScriptInterface(), AndroidDefaults.JAVASCRIPT_INTERFACE_NAME);
		// Returning false keeps every navigation inside this WebView.
		webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
	}
	
	/*
	 *  stores the current case so it can be resumed when the activity
	 *  is recreated after being destroyed by the system
	 */
	@Override
	public void onSaveInstanceState(Bundle state){
		HTMLMainFrame mf = server.getMainFrame();
		// The lfd saved here comes back in onCreate as the id for resumeSurvey.
		state.putString(BUNDLE_CASE_DESTROYED_BY_SYSTEM, mf.getLfd());
		state.putBoolean(BUNDLE_TESTMODE,testmode);
		super.onSaveInstanceState(state);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		webview.stopLoading();
		// Stops an active recorder and releases the media player so neither outlives the activity.
		if(audioRecorder != null) audioRecorder.stopRecording();
		if(mp != null) {
			mp.release();
			mp = null;
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		webview.stopLoading();
		// pauseTimers pauses JavaScript timers for every WebView in the process; onResume undoes
		// this with resumeTimers.
		webview.pauseTimers();
		webview.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		webview.onResume();
		webview.resumeTimers();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		HTMLMainFrame mf = server.getMainFrame();
		String lfd = mf.getLfd();
		String sname = core.getSurveyName();
		// Whenever getData returns a non-null value for the current survey and case, the menu does
		// nothing and returns false.
		if (server.getFileAccess().getData(sname, lfd, true) != null)
			return false;
		
		// Items are matched by title text because onCreateOptionsMenu adds them without ids, so
		// the three titles must stay distinct.
		String txt = item.getTitle().toString();
		if (txt.equals(getString(R.string.menu_cancel_interview))) {
			String msg = getString(R.string.cancel_survey_commit_msg);
			AlertDialog dlg = AndroidDefaults.getDefaultAlertDialog(this, msg);
			dlg.setCancelable(true);
			txt = getString(R.string.ok);
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, txt, (dialog, which) -> {
						try {
							// Errors from cancelInterview are only printed; the user is still sent
							// to the main menu.
							server.cancelInterview();
						} catch (Exception e) {
							e.printStackTrace();
						} 
						callMainIntent(sname);
						finish();
					}
			);
			txt = getString(R.string.back);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, txt, (dialog, which) -> {});
			dlg.show();
			
		}else if (txt.equals(getString(R.string.menu_info))) {
			// Four label and value lines: survey, case number, current question and start date.
			String msg = String.format("%s: %s\n%s: %s\n%s: %s\n%s: %s", 
					getString(R.string.survey), sname,
					getString(R.string.caseno), lfd,
					getString(R.string.current_question), mf.getCurrentQuestion(),
					getString(R.string.startdate), mf.getStartDate().toString());
			AlertDialog dlg = AndroidDefaults.getDefaultAlertDialog(this, msg);
			dlg.setCancelable(true);
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (dialog, which) -> dlg.cancel());
			dlg.show();
			
		}else if(txt.equals(getString(R.string.menu_reload_page))){
			showWebView();
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back is ignored, so the interview can only be left through the menu or the completion
	 * dialog.
	 */
	@Override
	public void onBackPressed() {}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.menu_cancel_interview);
		menu.add(R.string.menu_info);
		menu.add(R.string.menu_reload_page);
		return true;
	}
	
	private void callMainIntent(String sname) {
		Intent i = new Intent(Interview.this, SurveyMainMenu.class);
		// The survey name is trimmed and passed to SurveyMainMenu under the extra key held in
		// R.string.intent_survey.
		i.putExtra(getString(R.string.intent_survey), sname.trim());
		startActivity(i);
	}
	
	private void callFileDelete(String openQName){
		HTMLMainFrame mf = server.getMainFrame();
		mf.touch(null);
		String sname = core.getSurveyName();
		String lfd = mf.getLfd();
		// Missing survey, case or question names are reported through the upload error callback,
		// not the delete callback.
		if(StringTools.nullOrEmpty(sname) || StringTools.nullOrEmpty(lfd) || StringTools.nullOrEmpty(openQName)){
			fsErr2webview(openQName);
			return;
		}
		
		IResourceAccess racc = core.getResourceAccess();
		// The storage layer returns whether the upload was deleted, and that result goes to the
		// page's onDeleteResponse.
		boolean ok = racc.deleteMediaUpload(sname, lfd, openQName);
		fdResult2webview(openQName, ok);
	}
	
	private void callFileSearchIntent(String openQName) {
		HTMLMainFrame mf = server.getMainFrame();
		mf.touch(null);
		String sname = core.getSurveyName();
		String lfd = mf.getLfd();
		String respID = mf.getRespID();
		if (StringTools.nullOrEmpty(sname) || StringTools.nullOrEmpty(lfd) || StringTools.nullOrEmpty(respID) || StringTools.nullOrEmpty(openQName)) {
			fsErr2webview(openQName);
			return;
		}
		// The named question must exist and be an UploadQ; it is kept in currentUploadQ for
		// handleFileSelectResult.
		Question q = mf.getInterviewDocument().getQuestion(openQName);
		if(q == null || !(q instanceof UploadQ)){
			fsErr2webview(openQName);
			return;
		}
		
		currentUploadQ = (UploadQ) q;
		// The picker accepts any openable content of any MIME type; extensions are checked only
		// after selection.
		Intent i2 = new Intent(Intent.ACTION_GET_CONTENT);
		i2.addCategory(Intent.CATEGORY_OPENABLE);
		i2.setType("*/*");
		startActivityForResult(i2, READ_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				try {
					// The photo is copied under the same name into the survey media root,
					// replacing any earlier copy, and the question's hidden field is set to that
					// name. A cancelled capture leaves the field unchanged.
					File mediaCopy = FileAccess.getFileObject(server.getFileAccess().getMediaRoot(core.getSurveyName()), camFile.getName());
					if (mediaCopy.exists())
						mediaCopy.delete();
					FileTools.copyFile(camFile, mediaCopy);
					webview.loadUrl("javascript:jQuery(\"[name=" + camOpenQName + "o]\").val(\"" + camFile.getName() + "\");");
				} catch (IOException ioe){
					Toast.makeText(getApplicationContext(), getString(R.string.error_saving_file) + "[" + camFile.getAbsolutePath() + "]", Toast.LENGTH_LONG).show();
				}
			}
			return;
			
		}else if(requestCode == READ_REQUEST_CODE){
            // A cancelled pick sends no callback to the page.
            if (resultCode == RESULT_OK)
                handleFileSelectResult(data);
			return;
		}
		//ZXING intents
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// parseActivityResult returns null for request codes that are not its own, so unknown
		// results show the QR error toast.
		if (scanningResult != null) {
			String scanContent = scanningResult.getContents();
			if(scanContent == null)
				scanContent = "";
			// Gson turns the scan text into a quoted, escaped JavaScript string literal; a null
			// scan becomes an empty string.
			webview.loadUrl("javascript:jQuery(\"[name=" + qrOpenQName + "o]\").val(" + new Gson().toJson(scanContent) + ");");
		}
		else
			Toast.makeText(this, R.string.qrcode_error, Toast.LENGTH_LONG).show();
	}

	private void handleFileSelectResult(Intent data) {
		String questionName = currentUploadQ.getName();
		if(data == null) {
			fsErr2webview(questionName);
			return;
		}
		boolean found = false;
		Uri uri = data.getData();
		String filename = null;
		String extension = "";
		// The original file name is taken from the DISPLAY_NAME column of the first row; the
		// cursor is closed in every case.
		Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				filename = cursor.getString(index);
				extension = FileTools.getExtension(filename);
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		if(filename == null) {
			fsErr2webview(questionName);
			return;
		}
		List<String> extensions = currentUploadQ.getExtensions();
		// An empty extension list accepts any file; otherwise the picked file's extension must
		// equal one entry exactly, as String.equals compares.
		if(extensions.isEmpty())
			found = true;
		else
			for(String ext : extensions)
				if(ext.equals(extension)) {
					found = true;
					break;
				}
		
		if(!found) {
			fsErr2webview(questionName);
			return;
		}
		String sname = core.getSurveyName();
        HTMLMainFrame mf = server.getMainFrame();
		String lfd = mf.getLfd();
		String respID = mf.getRespID();
        
        IResourceAccess racc = core.getResourceAccess();
        // The stored name is the media file name for this respondent, case and question plus the
        // picked file's extension.
        String savename = FileTools.getMediaFilename(MEDIA_TYPE.misc, respID, lfd, questionName) + extension;
        InputStream is = null;
        try {
    		is = getContentResolver().openInputStream(uri);
        } catch (IOException ioe) {
        	Log.e("UPLOAD", "cannot open selected content", ioe);
        	fsErr2webview(questionName);
        	return;
        }
        
		// The storage layer writes the stream subject to the question's maximum file size; its
		// result and the original display name go to the page.
		found = racc.captureMediaUpload(is, sname, lfd, questionName, savename, currentUploadQ.getMaxfilesize());
		fsResult2webview(questionName, found, filename);
	}

	private void fsErr2webview(String qname){
		fsResult2webview(qname,false,"");
	}
	
	/**
	 * Reports an upload result to the page on the UI thread; qname is inserted inside single
	 * quotes, while realName is Gson-escaped.
	 */
	private void fsResult2webview(final String qname, final boolean ok, final String realName){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				webview.loadUrl("javascript:QDot.fileupload.qAndroid('" + qname 
						+ "', " + ok + ", " + new Gson().toJson(realName) + ");");
				
			}
		});
	}
	
	/**
	 * Reports a delete result to the page on the UI thread through onDeleteResponse.
	 */
	private void fdResult2webview(final String qname, final boolean ok) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				webview.loadUrl("javascript:QDot.fileupload.onDeleteResponse('" + qname 
						+ "', " + ok + ");");
				
			}
		});
	}

	public boolean playAudio(File f){
		if(f == null) return false;
		if(mp == null)
			mp = new MediaPlayer();
		
		// A second request while audio is playing is refused with false.
		if(mp.isPlaying())
			return false;
		try{
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setDataSource(f.getAbsolutePath());
			// On completion the player is reset to idle so a later setDataSource works, and the
			// page is told through audioStopped.
			mp.setOnCompletionListener( (mplayer) -> {
						mplayer.reset();
						runOnUiThread(() -> webview.loadUrl("javascript:audioStopped();"));
			});
			mp.prepare();
			mp.start();
			return true;
		}catch(Exception e){
			Log.e("MEDIAPLAYER", "audio playback failed", e);
			return false;
		}
	}
	
	public void stopAudio(){
		if(mp == null) return;
		if(mp.isPlaying()){
			// stop followed by reset returns the player to idle for reuse; the page gets no
			// audioStopped callback on this path.
			mp.stop();
			mp.reset();
		}
	}
	
	private void startSurvey(){
        // Without a license a hint dialog appears, and its cancel button returns to the main menu;
        // the survey below still starts.
        if(!Licensing.INSTANCE.isLicensed()){
            String txt = getString(R.string.no_license_info);
            AlertDialog dlg = AndroidDefaults.getDefaultAlertDialog(this, txt);
            dlg.setCancelable(true);
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),(dialog, which) -> {});
            txt = getString(R.string.cancel);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, txt, (dialog, which) -> {
					callMainIntent(core.getSurveyName());
					finish();
            });
            dlg.show();
            if(afterDestroy){
            	dlg = AndroidDefaults.getDefaultAlertDialog(this, getString(R.string.no_license_resume));
            	dlg.setCancelable(true);
            	dlg.show();
            	afterDestroy = false;
            }
        } else if (testmode) {
			AlertDialog dlg = AndroidDefaults.getDefaultAlertDialog(this, getString(R.string.testmode_info));
			dlg.setCancelable(true);
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (dialog, which) -> {});
			String txt = getString(R.string.cancel);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, txt, (dialog, which) -> {
					callMainIntent(core.getSurveyName());
					finish();
			});
			dlg.show();
		}
		// Starts the case numbered by ctxt.getLfd(); on failure the error dialog finishes the
		// activity when dismissed.
		if(server.startSurvey(core.getSurveyName(),ctxt.getLfd(),testmode))
			showWebView();
		else {
			AlertDialog dlg = AndroidDefaults.getDefaultAlertDialog(this, getString(R.string.interview_start_error));
			dlg.setOnDismissListener(dialog -> finish());
			dlg.show();
		}
	}

	private static boolean isWithin(File dir, File f) {
		try {
			// Canonical paths resolve ".." and links, and the added separator stops a sibling such
			// as /m/audio2/x from passing for /m/audio. An IOException counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void callVideoIntent(String filename){
		File root = FileStructure.INSTANCE.mediaRoot();
		File f = new File(root.getAbsolutePath()+"/"+filename);
		// File names that resolve outside the media root are ignored without a message.
		if (!isWithin(root, f))
			return;
		Intent intent = new Intent(this, Player.class);
		intent.putExtra("videopath", f.getAbsolutePath());
		startActivity(intent);
	}
	
	private void resumeSurvey(String respid) {
		// If the case cannot be resumed, the activity finishes without a message.
		if(server.resumeSurvey(core.getSurveyName(),respid))
			showWebView();
		else
			finish();
	}
	
	private void showWebView(String msg) {
		// Pages count 1, 2, 3; at 3, while unlicensed, a timestamped license hint appears and the
		// count restarts at 0, so the hint shows on every third page.
		screenCounter++;
        if(screenCounter == 3 && !Licensing.INSTANCE.isLicensed()){
            screenCounter = 0;
            String txt = new SimpleDateFormat("yyyy-MM-dd HH:mm")
            	.format(Calendar.getInstance().getTime()) + "\n" +
            	getString(R.string.no_license_info);
            AlertDialog dlg = AndroidDefaults.getDefaultAlertDialog(this, txt);
            dlg.setCancelable(true);
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),(dialog, which) -> {});
            dlg.show();
        }
        String str;
        try {
            // The page is re-read from disk on every render; if reading fails, an error text is
            // shown as the page.
            str = AndroidDefaults.readFile(Server.htmlFile);
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        	str = getString(R.string.error_loading_page);
        }
        
        // The injected script goes before every closing body tag in the page text.
        if(msg != null)
        	str = str.replace("</body>", "<script type='text/javascript'>"+msg+"</script></body>");
        String dir;
		try {
			// The page's own directory is the base URL, so its relative resources resolve against
			// it.
			dir = Server.htmlFile.getParentFile().toURI().toURL().toString();
		} catch (MalformedURLException e) {
			dir = HTMLFILE_ROOT_URL;
		}
		// Clears the cache, disk files included, before loading the rebuilt page.
		webview.clearCache(true);
		webview.loadDataWithBaseURL(dir,str, "text/html", "UTF-8", "");
	}
	
	private void showWebView() {
		showWebView(null);
	}
	
}
