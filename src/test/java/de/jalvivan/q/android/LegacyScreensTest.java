package de.jalvivan.q.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TableLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import de.jalvivan.q.android.admin.SurveyStatistics;
import de.jalvivan.q.android.main.Main;
import de.jalvivan.q.android.services.Licensing;
import de.jalvivan.q.android.voting.MCService;
import de.jalvivan.q.android.voting.Voting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import quabedex.base.enums.VOTING_CLIENT_STATE;
import quabedex.html.localserver.LocalServer;

/**
 * A9: the older screens. admin.SurveyStatistics shows the web program's statistics of a survey (and
 * says so when there is no server URL); voting.Voting follows what MCService hears from the
 * controller on the LAN (its multicast needs a LAN and is stood in for by MCService's broadcasts).
 */
@RunWith(LocalServerRunner.class)
public class LegacyScreensTest {

	@Test
	public void surveyStatisticsFromTheWebProgram() throws Exception {
		LocalServer web = LocalServerRunner.web();
		Main main = start();
		Intent intent = new Intent(main, SurveyStatistics.class).putExtra("company", "local").putExtra("username", "admin")
				.putExtra("password", "admin").putExtra("survey", "sample");

		// no server URL set yet: the pages say there is nothing to show
		Robolectric.buildActivity(SurveyStatistics.class, intent).setup();
		idle();
		assertEquals(main.getString(R.string.iErrorNoTable), ShadowToast.getTextOfLatestToast());

		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_key_server_url", web.url(null)).commit();
		SurveyStatistics stats = Robolectric.buildActivity(SurveyStatistics.class, intent).setup().get();
		idle();
		assertTrue(((TableLayout) stats.findViewById(R.id.tableSurveySummary)).getChildCount() > 0);

		// the graphic page shows the web program's gtc table (HTML), saved and loaded into its WebView
		((ViewPager) stats.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		File page = new File(FileStructure.INSTANCE.cache(), "statistics.html");
		assertEquals("file:///" + page.getAbsolutePath(), shadowOf((WebView) stats.findViewById(R.id.webview)).getLastLoadedUrl());
		String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<table"));
	}

	@Test
	public void votingFollowsTheController() throws Exception {
		start();
		Voting voting = Robolectric.buildActivity(Voting.class).setup().get();
		WebView page = voting.findViewById(R.id.webview);
		assertEquals("file:///android_asset/voting.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(MCService.class.getName(), shadowOf(voting).getNextStartedService().getComponent().getClassName());

		LocalBroadcastManager mcs = LocalBroadcastManager.getInstance(voting);
		mcs.sendBroadcast(start("id"));
		idle();
		assertEquals("http://127.0.0.1:8080/SurveyServlet?action=startsurvey&survey=sample&idmode=s&respid=" + Licensing.INSTANCE.getId(),
				shadowOf(page).getLastLoadedUrl());
		assertEquals(VOTING_CLIENT_STATE.asking, MCService.getClientState());

		mcs.sendBroadcast(new Intent("de.jalvivan.q.android.voting.reset"));
		idle();
		assertEquals("file:///android_asset/voting.html", shadowOf(page).getLastLoadedUrl());

		// password mode: the respondent types a TAN
		mcs.sendBroadcast(start("password"));
		idle();
		AlertDialog tan = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(tan).getView()).setText("T1");
		tan.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("http://127.0.0.1:8080/SurveyServlet?action=startsurvey&survey=sample&idmode=s&respid=T1", shadowOf(page).getLastLoadedUrl());
		assertEquals("T1", MCService.getRespondentId());
	}

	private static Intent start(String mode) {
		return new Intent("de.jalvivan.q.android.voting.start").putExtra("de.jalvivan.q.android.voting.start.ip", "127.0.0.1")
				.putExtra("de.jalvivan.q.android.voting.start.survey", "sample").putExtra("de.jalvivan.q.android.voting.start.mode", mode);
	}

	private static Main start() throws Exception {
		AppProcess.fresh();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		return main;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
