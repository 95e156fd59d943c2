/*
 * Two tests open the licence dialog from main.Main's options menu, type a code and confirm; the
 * licence host cannot be reached, so each ends on the connection_error toast. The first also
 * checks that no code is stored, that the main screen keeps its demo text, and that
 * AdminSurveyList offers no revoke item and a revoke request reports no licence. The second holds
 * the request's AsyncTask work back in a list and recreates the activity as a rotation would, then
 * runs the work, so the result arrives after the activity that started it is gone.
 */
package de.jalvivan.q.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import de.jalvivan.q.android.admin.AdminSurveyList;
import de.jalvivan.q.android.main.Main;
import de.jalvivan.q.android.services.Licensing;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Activation from main.Main's licence menu is refused (the licence host is not reachable, no key
 * is stored), the state shown stays unlicensed, and revoking is not offered.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensingTest {

	@Test
	public void activationIsRefusedAndStateStaysUnlicensed() throws Exception {
		AppProcess.fresh();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Finding the item by its title keeps the test independent of the menu's order.
		main.onOptionsItemSelected(item(shadowOf(main).getOptionsMenu(), main.getString(R.string.menu_license)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.enter_license), shadowOf(dialog).getMessage().toString());
		((EditText) shadowOf(dialog).getView()).setText("TEST-CODE-1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling delivers what the inline request posted back, the toast among it.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		assertFalse(Licensing.INSTANCE.isLicensed());
		// An empty code shows that the refused attempt stored nothing.
		assertEquals("", Licensing.INSTANCE.getLicenseCode());
		assertEquals(main.getString(R.string.main_demo_info), ((TextView) main.findViewById(R.id.main_info)).getText().toString());

		// revoke (admin survey list menu) is offered only while licensed
		AdminSurveyList admin = Robolectric.buildActivity(AdminSurveyList.class, new Intent(main, AdminSurveyList.class)).setup().get();
		// item() returns null when no title matches, which is how the missing revoke entry is
		// asserted.
		assertEquals(null, item(shadowOf(admin).getOptionsMenu(), admin.getString(R.string.menu_unlicense)));
		assertEquals(admin.getString(R.string.revoke_license_no_license), Licensing.INSTANCE.getRevokeLicenseRequest(admin).getError());
	}

	@Test
	public void activationRunningAcrossARotationEnds() throws Exception {
		AppProcess.fresh();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Main main = screen.get();

		// the device is rotated while the licence request still runs
		List<Runnable> running = new ArrayList<>();
		// With running::add as executor each task is queued instead of run, so the request is
		// still pending when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		main.onOptionsItemSelected(item(shadowOf(main).getOptionsMenu(), main.getString(R.string.menu_license)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("TEST-CODE-1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate() replaces the activity instance as a configuration change would; main still
		// refers to the old one and is used afterwards only for getString.
		screen.recreate();
		// Running the queued work now lets its result reach the app after the rotation; the toast
		// shows the request still ended.
		running.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Scans the items in order and returns the first whose title equals the given text, or null
	 * when none does.
	 */
	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		return null;
	}
}
