package de.jalvivan.q.android;

import static org.junit.Assert.assertEquals;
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
import de.jalvivan.q.android.video.Player;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import quabedex.html.localserver.LocalServer;

/**
 * A8: the interview's media through the JS bridge: photo (camera app), barcode (scanner app), audio
 * recording (MediaRecorder) and video (Player). Robolectric stands in for the recorder and the apps.
 */
@RunWith(LocalServerRunner.class)
public class InterviewMediaTest {

	@Test
	public void cameraBarcodeAudioAndVideo() throws Exception {
		LocalServer web = LocalServerRunner.web();
		AppProcess.fresh();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		QUABEDEX app = (QUABEDEX) main.getApplication();
		String url = web.url(null);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_server_url", url).commit();
		assertTrue(app.getCore().downloadAndroidSurvey("sample", url, "local", "admin", "admin"));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

		Intent toMenu = new Intent(app, SurveyMainMenu.class).putExtra(app.getString(R.string.intent_survey), "sample");
		SurveyMainMenu menu = Robolectric.buildActivity(SurveyMainMenu.class, toMenu).setup().get();
		menu.callStartSurveyIntent(null);
		Interview interview = Robolectric.buildActivity(Interview.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ShadowActivity shadow = shadowOf(interview);
		ShadowWebView page = shadowOf((WebView) interview.findViewById(R.id.survey_webview));
		Object bridge = page.getJavascriptInterface("Android");

		// photo: the camera app writes to the FileProvider URI, the page gets the file name
		call(bridge, "startCamera", "q7");
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(app.getPackageName() + ".fileprovider", photo.getAuthority());
		Files.write(new File(app.getExternalFilesDir(null), photo.getPath()).toPath(), new byte[] { 1, 2, 3 }); // external-files-path "quabedex"
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(page.getLastLoadedUrl().startsWith("javascript:jQuery(\"[name=q7o]\").val(\""));

		// barcode: the zxing scanner app answers SCAN_RESULT
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new android.content.pm.ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(scan, scanner);
		call(bridge, "startBarcodeScanner", "q4");
		Intent scanIntent = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4711").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		assertEquals("javascript:jQuery(\"[name=q4o]\").val(\"4711\");", page.getLastLoadedUrl());

		// audio: recording shown while it runs, the page told of the file when it stops
		call(bridge, "startRecording", "q9", false);
		idle();
		assertEquals(View.VISIBLE, interview.findViewById(R.id.recording_info).getVisibility());
		Field recorder = Interview.class.getDeclaredField("audioRecorder");
		recorder.setAccessible(true);
		for (int i = 0; i < 50 && !((AudioRecorder) recorder.get(interview)).isRecording(); i++)
			Thread.sleep(20);
		call(bridge, "stopRecording");
		idle();
		assertEquals(View.GONE, interview.findViewById(R.id.recording_info).getVisibility());
		assertTrue(page.getLastLoadedUrl().startsWith("javascript:audioRecordingCompleted(\"q9\", \""));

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

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
