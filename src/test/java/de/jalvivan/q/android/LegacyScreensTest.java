/*
 * Two Robolectric tests, run by LocalServerRunner so they share the JVM's one web program. The
 * statistics test creates a survey on the local web program and rebuilds its column map. It writes
 * completed cases straight into the survey folder, opens SurveyStatistics without and then with a
 * server URL, and reads the graphic page the activity saves to the cache and loads into its
 * WebView. The voting test sends MCService's local broadcasts itself and checks the URL the Voting
 * WebView loads, and the client state and respondent ID MCService keeps. Both start from main.Main
 * built after AppProcess.fresh, with AsyncTasks run inline.
 */
package de.jalvivan.q.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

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
import quabedex.html.server.ScriptSurvey;

/**
 * The older screens. admin.SurveyStatistics shows the web program's statistics of a survey (and
 * says so when there is no server URL); voting.Voting follows what MCService hears from the
 * controller on the LAN (its multicast needs a LAN and is stood in for by MCService's broadcasts).
 */
@RunWith(LocalServerRunner.class)
public class LegacyScreensTest {

	@Test
	public void surveyStatisticsFromTheWebProgram() throws Exception {
		LocalServer web = LocalServerRunner.web();
		Main main = start();
		// a survey with its column map and two cases made by hand (demo mode writes no case data)
		ScriptSurvey.create("legacystats", "singleq s1;\ntext = \"Colour?\";\nlabels = 1 \"red\" 2 \"green\" 3 \"blue\";\n\nblock main = (s1);\n", "filesystem", true);
		// The web program's rebuildcolmap action, logged in as local/admin/admin, runs after the
		// survey exists and before any case is written.
		web.get("lcompany=local&lname=admin&lpass=admin&survey=legacystats&action=rebuildcolmap");
		// Two cases give the total of 2 expected in the gtc table below.
		writeCase(1);
		writeCase(2);
		// The same intent serves all three activity starts, so each start differs only in the
		// preferences and cases present at that moment.
		Intent intent = new Intent(main, SurveyStatistics.class).putExtra("company", "local").putExtra("username", "admin")
				.putExtra("password", "admin").putExtra("survey", "legacystats");

		// no server URL set yet: the pages say there is nothing to show
		Robolectric.buildActivity(SurveyStatistics.class, intent).setup();
		idle();
		// Without pref_key_server_url the activity only shows the iErrorNoTable toast; the idle
		// before lets posted work reach the toast.
		assertEquals(main.getString(R.string.iErrorNoTable), ShadowToast.getTextOfLatestToast());

		// commit() writes synchronously, so the next activity built reads the URL.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_key_server_url", web.url(null)).commit();
		SurveyStatistics stats = Robolectric.buildActivity(SurveyStatistics.class, intent).setup().get();
		idle();
		// A non-empty summary table shows the statistics arrived from the web program.
		assertTrue(((TableLayout) stats.findViewById(R.id.tableSurveySummary)).getChildCount() > 0);

		// the graphic page shows the web program's gtc table (HTML) of the cases as they are now, saved and loaded into its WebView
		String html = graphicPage(stats);
		assertTrue(html, html.contains("<td>total</td><td>2</td>"));
		// A third case and a freshly built activity must give a total of 3, so the page is built
		// from the cases present when it is opened.
		writeCase(3);
		html = graphicPage(Robolectric.buildActivity(SurveyStatistics.class, intent).setup().get());
		assertTrue(html, html.contains("<td>total</td><td>3</td>"));
	}

	/**
	 * Switching the pager to page 2 and idling brings up the graphic page; the helper checks that
	 * the WebView loaded statistics.html from the cache folder and returns that file's text read
	 * as UTF-8.
	 */
	private static String graphicPage(SurveyStatistics stats) throws Exception {
		((ViewPager) stats.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		File page = new File(FileStructure.INSTANCE.cache(), "statistics.html");
		assertEquals("file:///" + page.getAbsolutePath(), shadowOf((WebView) stats.findViewById(R.id.webview)).getLastLoadedUrl());
		return new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
	}

	/** A completed case in the writer's format (see DataExportTest). */
	private static void writeCase(int n) throws Exception {
		// The name joins survey, respondent ID, case ID, save date and the cmpl mark with '#'; for
		// n=1 it is legacystats#legacy1#10000001#20250601#cmpl.dat. The body starts with a byte
		// order mark and holds "name value" lines, with s1 answered n, so n=3 picks label 3.
		Files.write(Paths.get("surveys", "legacystats", "legacystats#legacy" + n + "#1000000" + n + "#20250601#cmpl.dat"), String.join("\n", "\ufeffinfo",
				"startDate 01.06.2025/10:00:00", "endDate 01.06.2025/10:05:00", "surveyname legacystats", "respID legacy" + n, "id 1000000" + n,
				"current s1", "breakCount 0", "currentPath main", "defines ", "saveDate 20250601", "completed true", "whitelist ", "lrs ",
				"nextScreens []", "numSubmits {\"s1\":1}", "shownQs [\"s1\"]", "numScreenSubmits {\"s1\":1}", "shownScreens [\"s1\"]", "cQuota ",
				"decimalSeparator .", "groupingSeparator ,", "sendInfomailOnUpload false", "variables", "_caseid 1000000" + n, "_respid legacy" + n,
				"_finished 1", "s1 " + n, "routing", "labels", "screens", "pbar", "pbar1 null", "pbar2 (null)", "").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void votingFollowsTheController() throws Exception {
		// Only the started main.Main and reset state are needed here; the returned activity is not
		// used.
		start();
		Voting voting = Robolectric.buildActivity(Voting.class).setup().get();
		WebView page = voting.findViewById(R.id.webview);
		assertEquals("file:///android_asset/voting.html", shadowOf(page).getLastLoadedUrl());
		// Voting starts MCService on setup; Robolectric only records the start, so the test sends
		// the service's broadcasts itself.
		assertEquals(MCService.class.getName(), shadowOf(voting).getNextStartedService().getComponent().getClassName());

		LocalBroadcastManager mcs = LocalBroadcastManager.getInstance(voting);
		// In id mode the survey URL uses the controller IP and survey from the broadcast, with the
		// licence ID as respid.
		mcs.sendBroadcast(start("id"));
		idle();
		assertEquals("http://127.0.0.1:8080/SurveyServlet?action=startsurvey&survey=sample&idmode=s&respid=" + Licensing.INSTANCE.getId(),
				shadowOf(page).getLastLoadedUrl());
		// MCService keeps the client state statically, so it can be read without a service
		// instance.
		assertEquals(VOTING_CLIENT_STATE.asking, MCService.getClientState());

		mcs.sendBroadcast(new Intent("de.jalvivan.q.android.voting.reset"));
		idle();
		// The reset broadcast sends the page back to the bundled voting.html asset.
		assertEquals("file:///android_asset/voting.html", shadowOf(page).getLastLoadedUrl());

		// password mode: the respondent types a TAN
		mcs.sendBroadcast(start("password"));
		idle();
		// In password mode a dialog asks for a TAN; the typed text replaces the licence ID as
		// respid and becomes MCService's respondent ID.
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

	/**
	 * Each test begins from a fresh app process and a main.Main whose posted work has run.
	 */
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
