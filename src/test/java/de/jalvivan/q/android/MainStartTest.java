package de.jalvivan.q.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import de.jalvivan.q.android.main.Main;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import quabedex.base.Resources;

/**
 * The launcher main.Main starts with the QUABEDEX application, unpacks assets/context.zip and
 * shows its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	@Test
	public void mainUnpacksContextAndShowsItsScreen() {
		// run the InitTask's background work at once, its result comes through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		QUABEDEX app = (QUABEDEX) main.getApplication();
		File root = FileStructure.INSTANCE.root();
		assertTrue(new File(root, "config/res/default.lang").isFile());
		assertTrue(FileStructure.INSTANCE.mediaRoot().isDirectory());
		assertTrue(FileStructure.INSTANCE.surveys().isDirectory());
		assertFalse(app.contextUpdateRequired());
		// the engine's GUI texts come from the unpacked context on this first start already
		assertNotEquals("ADB_NO_DEVICE_CONNECTED", Resources.getResourceString("ADB_NO_DEVICE_CONNECTED"));

		TextView info = main.findViewById(R.id.main_info);
		assertEquals(main.getString(R.string.main_demo_info), info.getText().toString());
		assertNotNull(main.findViewById(R.id.btn_interviewer_login));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(main.getString(R.string.update_context)));
	}

	/** An update download's progress that comes while a screen rotation has the task detached is dropped. */
	@Test
	public void downloadProgressWhileDetached() throws Exception {
		Class<?> download = Class.forName("de.jalvivan.q.android.main.TaskData$DownloadTask");
		Object task = download.getConstructor(Main.class).newInstance(Robolectric.buildActivity(Main.class).get());
		download.getMethod("detach").invoke(task);
		Method progress = download.getDeclaredMethod("onProgressUpdate", Integer[].class);
		progress.setAccessible(true);
		progress.invoke(task, (Object) new Integer[] { 50 });
	}
}
