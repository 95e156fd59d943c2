/*
 * Checks that a survey left under the external storage's quabedex/surveys folder is moved into the
 * app's survey list by the list's migration menu item. Main is started first, with background
 * tasks run inline, so the app's file structure exists. Then a survey folder is copied to the old
 * place, storage permissions are granted, and the migration is started and confirmed. The main
 * looper is drained so the result reaches the list.
 */
package de.jalvivan.q.android.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import de.jalvivan.q.android.AppProcess;
import de.jalvivan.q.android.R;
import de.jalvivan.q.android.SurveyList;
import de.jalvivan.q.android.main.Main;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import quabedex.base.misc.FileTools;

/**
 * The survey list's migration takes the surveys an older app version kept on external storage
 * (<external storage>/quabedex/surveys) into the app's own folder and lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalStorageMigrationTest {

	@Test
	public void legacySurveyIsMigratedIntoTheList() throws Exception {
		AppProcess.fresh();
		// Runs each AsyncTask's background work on the calling thread, so only the posting of its
		// result waits for the looper idle below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		File legacy = new File(Environment.getExternalStorageDirectory(), "quabedex");
		// The sample survey, copied under the name old, is what the list must show afterwards.
		FileTools.copyDir(new File("surveys/sample"), new File(legacy, "surveys/old"));
		// Granted before the list is built, as the migration reads and removes files on external
		// storage.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		SurveyList list = Robolectric.buildActivity(SurveyList.class).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.externalStorageMigrationMenuItem));
		// The positive button of the prompt starts the migration.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The migrated survey appears as the first row, and the old folder is gone, so the surveys
		// were moved rather than copied.
		assertEquals("old", ((ListView) list.findViewById(R.id.lst_surveys)).getAdapter().getItem(0));
		assertFalse(legacy.exists());
	}
}
