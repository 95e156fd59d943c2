package de.jalvivan.q.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import de.jalvivan.q.android.audio.AudioRecorder;
import de.jalvivan.q.android.main.Main;
import de.jalvivan.q.android.misc.Server;
import de.jalvivan.q.android.video.Player;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import quabedex.html.localserver.LocalServer;
import quabedex.html.server.ScriptSurvey;

/**
 * The interview's media through the JS bridge: photo (camera app), barcode (scanner app), audio
 * recording (MediaRecorder), file selection and video (Player). Robolectric stands in for the recorder
 * and the apps; its WebView runs no JavaScript, so the app's page runs in Chromium with a bridge that
 * keeps the calls: the JS the app gives back fills the answers there, and the form the page sends goes to
 * the app's bridge, whose next screen shows them.
 */
@RunWith(LocalServerRunner.class)
public class InterviewMediaTest {

	static final String SCRIPT = "openq photo;\ntext = \"Take a photo.\";\n\nopenq code;\ntext = \"Scan the code.\";\n\n"
			+ "openq voice;\ntext = \"Record your answer.\";\n\nuploadq doc;\ntext = \"Choose a file.\";\n\n"
			+ "openq remark;\ntext = \"Anything else?\";\n\nscreen media = column (photo code voice doc remark);\n\n"
			+ "textq show;\ntext = \"photo=@insert(photo) code=@insert(code) voice=@insert(voice) doc=@insert(doc) remark=@insert(remark)\";\n\n"
			+ "block main = (media show);\n";

	@Test
	public void cameraBarcodeAudioFileAndVideo() throws Exception {
		LocalServer web = LocalServerRunner.web();
		ScriptSurvey.create("media", SCRIPT, "filesystem", true);
		AppProcess.fresh();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		QUABEDEX app = (QUABEDEX) main.getApplication();
		String url = web.url(null);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_server_url", url).commit();
		assertTrue(app.getCore().downloadAndroidSurvey("media", url, "local", "admin", "admin"));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

		Intent toMenu = new Intent(app, SurveyMainMenu.class).putExtra(app.getString(R.string.intent_survey), "media");
		SurveyMainMenu menu = Robolectric.buildActivity(SurveyMainMenu.class, toMenu).setup().get();
		menu.callStartSurveyIntent(null);
		Interview interview = Robolectric.buildActivity(Interview.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ShadowActivity shadow = shadowOf(interview);
		ShadowWebView page = shadowOf((WebView) interview.findViewById(R.id.survey_webview));
		Object bridge = page.getJavascriptInterface("Android");

		// photo: the camera app writes to the FileProvider URI, the page gets the file name
		call(bridge, "startCamera", "photo");
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(app.getPackageName() + ".fileprovider", photo.getAuthority());
		File photoFile = new File(app.getExternalFilesDir(null), photo.getPath()); // external-files-path "quabedex"
		Files.write(photoFile.toPath(), new byte[] { 1, 2, 3 });
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		String photoJs = page.getLastLoadedUrl();

		// barcode: the zxing scanner app answers SCAN_RESULT
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new android.content.pm.ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(scan, scanner);
		call(bridge, "startBarcodeScanner", "code");
		Intent scanIntent = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4711").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		String scanJs = page.getLastLoadedUrl();

		// audio: recording shown while it runs, the page told of the file when it stops
		call(bridge, "startRecording", "voice", false);
		idle();
		assertEquals(View.VISIBLE, interview.findViewById(R.id.recording_info).getVisibility());
		Field recorder = Interview.class.getDeclaredField("audioRecorder");
		recorder.setAccessible(true);
		for (int i = 0; i < 50 && !((AudioRecorder) recorder.get(interview)).isRecording(); i++)
			Thread.sleep(20);
		call(bridge, "stopRecording");
		idle();
		assertEquals(View.GONE, interview.findViewById(R.id.recording_info).getVisibility());
		String recordJs = page.getLastLoadedUrl();

		// file selection: the picker's document (the photo) is stored as the upload question's file
		call(bridge, "selectFile", "doc");
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		String selectJs = page.getLastLoadedUrl();

		// the page in Chromium: its file field and delete button ask the app, the app's answers and a typed
		// remark go into the form, Next hands it to the bridge
		try (Playwright playwright = Playwright.create()) {
			Page tab = playwright.chromium().launch().newPage();
			tab.addInitScript("window.calls = []; window.Android = new Proxy({}, { get: function (o, name) {"
					+ " return function () { calls.push(name + '(' + [].join.call(arguments, ',') + ')'); }; } });");
			tab.navigate(Server.htmlFile.toURI().toString());
			tab.click("input[name=docf]");
			tab.click(".qandroid-delete");
			run(tab, photoJs, "jQuery(\"[name=photoo]\")");
			run(tab, scanJs, "jQuery(\"[name=codeo]\")");
			run(tab, recordJs, "audioRecordingCompleted(\"voice\"");
			run(tab, selectJs, "QDot.fileupload.qAndroid('doc', true");
			tab.fill("textarea[name=remarko]", "fish & chips = 2");
			tab.click("#continuebutton");
			List<?> calls = (List<?>) tab.evaluate("calls");
			assertEquals(List.of("selectFile(doc)", "deleteFile(doc)"), calls.subList(0, 2));
			call(bridge, "processFormData", ((String) calls.get(2)).replaceAll("^processFormData\\((.*)\\)$", "$1"));
			idle();
			String voice = recordJs.replaceAll(".*, \"(.*)\"\\);", "$1");
			String shown = page.getLastLoadDataWithBaseURL().data;
			assertTrue(shown, shown.contains("photo=" + photoFile.getName() + " code=4711 voice=" + voice + " doc=" + photoFile.getName()
					+ " remark=fish & chips = 2"));

			// the recording played to its end, then deleted, and the file deleted: the page is told each
			File voiceFile = new File(photoFile.getParentFile().getPath().replace("/photo/", "/audio/"), voice);
			Files.write(voiceFile.toPath(), new byte[] { 1, 2, 3 });
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceFile.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10, 0));
			call(bridge, "playAudio", voice);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			run(tab, page.getLastLoadedUrl(), "audioStopped(");
			call(bridge, "deleteAudioRecord", voice, "voice");
			run(tab, page.getLastLoadedUrl(), "audioRecordDeleted(\"voice\"");
			call(bridge, "deleteFile", "doc");
			run(tab, page.getLastLoadedUrl(), "QDot.fileupload.onDeleteResponse('doc', true");
			assertEquals("", tab.inputValue("textarea[name=voiceo]") + tab.inputValue("input[name=doco]"));
			assertFalse(voiceFile.exists());
		}

		// video under the media root plays in the Player
		call(bridge, "playVideo", "intro.mp4");
		Intent video = shadow.getNextStartedActivity();
		Player player = Robolectric.buildActivity(Player.class, video).setup().get();
		assertEquals(Uri.fromFile(new File(FileStructure.INSTANCE.mediaRoot(), "intro.mp4")).toString(),
				shadowOf((VideoView) player.findViewById(R.id.videoview)).getVideoURIString());
		player.onCompletion(null);
		assertTrue(player.isFinishing());
	}

	private static void call(Object bridge, String name, Object... args) throws Exception {
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(bridge, args);
				return;
			}
		throw new NoSuchMethodException(name);
	}

	/** Runs the app's "javascript:" URL, which starts with the given call, in the page, as the WebView would. */
	private static void run(Page tab, String url, String start) {
		assertTrue(url, url.startsWith("javascript:" + start));
		tab.evaluate("() => { " + url.substring("javascript:".length()) + " }");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
