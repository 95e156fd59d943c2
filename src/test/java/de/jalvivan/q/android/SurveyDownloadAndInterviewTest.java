package de.jalvivan.q.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.jalvivan.q.android.admin.AdminSurveyList;
import de.jalvivan.q.android.admin.AppPreferences;
import de.jalvivan.q.android.admin.Preferences;
import de.jalvivan.q.android.admin.LoginAdmin;
import de.jalvivan.q.android.main.Main;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import quabedex.html.localserver.LocalServer;

/**
 * The admin sets the server, sees the preferences, logs in and downloads the sample survey from
 * the web program (the device's own admin login opens the app preferences); the interviewer
 * picks it from the survey list and runs the interview in the WebView through the JS bridge; the
 * unlicensed device keeps no case (licence gate), so resume, delete and the upload have none.
 */
@RunWith(LocalServerRunner.class)
public class SurveyDownloadAndInterviewTest {

	@Test
	public void adminDownloadsSurveyAndInterviewerRunsIt() throws Exception {
		LocalServer web = LocalServerRunner.web();
		AppProcess.fresh();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		assertFalse(new File(FileStructure.INSTANCE.surveys(), "sample").exists());

		// Admin login, the survey list of the web program, download
		main.findViewById(R.id.btn_admin_login).performClick();
		LoginAdmin login = Robolectric.buildActivity(LoginAdmin.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// no server yet: the admin types this machine's web program, the app completes the address
		AlertDialog server = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(server).getView()).setText(web.url(null).replace("/SurveyServlet", ""));
		server.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(web.url(null), PreferenceManager.getDefaultSharedPreferences(main).getString("pref_key_server_url", ""));
		login.onOptionsItemSelected(shadowOf(login).getOptionsMenu().getItem(1));
		Preferences prefs = Robolectric.buildActivity(Preferences.class, shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals(web.url(null), prefs.findPreference("pref_key_server_url").getSummary());
		// the device's own admin login leads to the app preferences
		((EditText) login.findViewById(R.id.txt_company)).setText(login.getString(R.string.admin_company));
		((EditText) login.findViewById(R.id.txt_username)).setText(login.getString(R.string.admin_username));
		((EditText) login.findViewById(R.id.txt_password)).setText(login.getString(R.string.admin_password));
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(AppPreferences.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		((EditText) login.findViewById(R.id.txt_company)).setText("local");
		((EditText) login.findViewById(R.id.txt_username)).setText("admin");
		((EditText) login.findViewById(R.id.txt_password)).setText("admin");
		login.findViewById(R.id.btn_login).performClick();
		Intent toList = shadowOf(login).getNextStartedActivity();
		assertEquals(AdminSurveyList.class.getName(), toList.getComponent().getClassName());
		AdminSurveyList remote = Robolectric.buildActivity(AdminSurveyList.class, toList).setup().get();
		idle();
		ListView remoteList = remote.findViewById(R.id.lst_surveys);
		shadowOf(remoteList).performItemClick(sampleRow(remoteList));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertTrue(new File(FileStructure.INSTANCE.surveys(), "sample/text/skript.q").isFile());

		// Survey list, survey menu, interview
		main.findViewById(R.id.btn_interviewer_login).performClick();
		SurveyList local = Robolectric.buildActivity(SurveyList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView localList = local.findViewById(R.id.lst_surveys);
		shadowOf(localList).performItemClick(sampleRow(localList));
		SurveyMainMenu menu = Robolectric.buildActivity(SurveyMainMenu.class, shadowOf(local).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) menu.findViewById(R.id.survey_main_menu)).getText().toString().contains("Sample survey"));
		assertEquals(menu.getString(R.string.survey_main_menu_license), ((TextView) menu.findViewById(R.id.survey_main_menu_license)).getText().toString());
		menu.callStartSurveyIntent(null);
		Interview interview = Robolectric.buildActivity(Interview.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ShadowWebView page = shadowOf((WebView) interview.findViewById(R.id.survey_webview));
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Welcome to the sample survey"));
		// unlicensed: the app says so, the interview still runs
		assertEquals(interview.getString(R.string.no_license_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Object bridge = page.getJavascriptInterface("Android");
		Method submit = bridge.getClass().getMethod("processFormData", String.class);
		submit.setAccessible(true);
		submit.invoke(bridge, form(page, "qcontinue=qcontinue"));
		idle();
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("How satisfied are you"));
		submit.invoke(bridge, form(page, "q1s=2&qcontinue=qcontinue"));
		idle();
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Which of these ways"));
		submit.invoke(bridge, form(page, "qback=qback"));
		idle();
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("How satisfied are you"));

		// the page's Cancel button ends the case; its end page calls the bridge's finished()
		submit.invoke(bridge, form(page, "qcancel=qcancel"));
		idle();
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("window.Android.finished()"));
		Method finished = bridge.getClass().getMethod("finished");
		finished.setAccessible(true);
		finished.invoke(bridge);
		idle();
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(interview.getString(R.string.interview_completed), shadowOf(end).getMessage().toString());
		end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// unlicensed, the licence gate kept the case unwritten: nothing to resume or delete
		SurveyMainMenu back = Robolectric.buildActivity(SurveyMainMenu.class, shadowOf(interview).getNextStartedActivity()).setup().get();
		assertEquals("0", ((TextView) back.findViewById(R.id.num_cancelled)).getText().toString());
		assertEquals(View.GONE, back.findViewById(R.id.btn_resume).getVisibility());
		Intent resume = new Intent(back, Interview.class).putExtra("resume", true).putExtra("respid", "1");
		assertTrue(Robolectric.buildActivity(Interview.class, resume).setup().get().isFinishing());

		// With the server URL set, the upload finds no case to send
		back.callUploadData(null);
		assertEquals(back.getString(R.string.no_data_for_upload), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadRunningAcrossARotationEnds() throws Exception {
		LocalServer web = LocalServerRunner.web();
		AppProcess.fresh();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_key_server_url", web.url(null)).commit();
		Intent toList = new Intent(main, AdminSurveyList.class).putExtra("company", "local").putExtra("username", "admin").putExtra("password", "admin");
		ActivityController<AdminSurveyList> remote = Robolectric.buildActivity(AdminSurveyList.class, toList).setup();
		idle();

		// the device is rotated while the download still runs: when it ends, the rotated screen shows no progress dialog
		List<Runnable> running = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		ListView remoteList = remote.get().findViewById(R.id.lst_surveys);
		shadowOf(remoteList).performItemClick(sampleRow(remoteList));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		List<Dialog> beforeRotation = new ArrayList<>(ShadowDialog.getShownDialogs());
		remote.recreate();
		running.forEach(Runnable::run);
		idle();
		assertTrue(new File(FileStructure.INSTANCE.surveys(), "sample/text/skript.q").isFile());
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertTrue(beforeRotation.contains(shown) || !shown.isShowing());
	}

	/** The form as the page's submitForm hands it to the bridge: its hidden fields and the given answers. */
	static String form(ShadowWebView page, String answers) {
		StringBuilder form = new StringBuilder(answers);
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page.getLastLoadDataWithBaseURL().data);
		while (m.find())
			form.append('&').append(m.group(1)).append('=').append(m.group(2));
		return form.toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The sample's row: the lists follow the survey folders' order, and other tests add surveys. */
	private static int sampleRow(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("sample".equals(list.getAdapter().getItem(i)))
				return i;
		throw new AssertionError("sample not listed");
	}
}
