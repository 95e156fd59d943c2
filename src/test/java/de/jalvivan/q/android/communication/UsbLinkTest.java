package de.jalvivan.q.android.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import de.jalvivan.q.android.AppProcess;
import de.jalvivan.q.android.FileStructure;
import de.jalvivan.q.android.LocalServerRunner;
import de.jalvivan.q.android.QUABEDEX;
import de.jalvivan.q.android.main.Main;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import quabedex.base.datatransfer.android.usb.ADBRequest;
import quabedex.base.enums.SU_RETURN_CODE;
import quabedex.html.localserver.AdminBrowser;
import quabedex.html.localserver.LocalServer;
import quabedex.interview.InterviewDataObject;

/**
 * The desktop's ADBRequest talks to the app's USB_ADB_Server on 127.0.0.1:38300, as through the
 * port that "adb forward" opens (adb is a stand-in here, stubs/adb); survey upload, device info and
 * case import through the admin page's device manager, then autostart and NetBlock switches, licence
 * (refused) and survey delete.
 */
@RunWith(LocalServerRunner.class)
public class UsbLinkTest {

	/** The port is the app's, fixed: the next test (of any class in this JVM) finds it free. */
	@After
	public void endUsbServer() throws Exception {
		AppProcess.endUsbServer();
	}

	/**
	 * The admin page's device manager reaches the app through the adb stand-in (qonline.cfg adbApp): it shows the
	 * device and its surveys, sends a survey to it and imports its completed case; then the desktop's other requests.
	 */
	@Test
	public void adminPageManagesTheDevice() throws Exception {
		LocalServer web = LocalServerRunner.web();
		assertNull(ADBRequest.getInstance(new File("no-adb-here")));
		LocalServer.copySample("usbsample");
		AppProcess.fresh();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(Main.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ADBRequest desktop = null;
		for (int i = 0; i < 50 && (desktop = ADBRequest.getInstance(new File("../stubs/adb/adb"))) == null; i++)
			Thread.sleep(100); // until the app's server listens
		assertTrue("the app's USB server listens on 38300", USB_ADB_Server.isRunning());

		try (AdminBrowser admin = new AdminBrowser("local", "admin", "admin", "usbsample")) {
			admin.click("a[onclick*=androidmenu]");
			String device = admin.frame().innerText();
			assertTrue(device, device.contains("Device connected") && device.contains("No surveys"));

			// send the survey: Upload, the device's Next, Upload survey
			admin.click("a[onclick*=sendsurvey]");
			admin.click("input[onclick*=toAndroid]");
			admin.click("input[onclick*=uploadsurvey]");
			assertTrue(admin.frame().innerText(), admin.frame().innerText().contains("Upload successful"));
			assertTrue(new File(FileStructure.INSTANCE.surveys(), "usbsample/text/skript.q").isFile());

			// a completed case on the device, written by its writer
			QUABEDEX.getServer().getFileAccess().writeInterview(InterviewDataObject.getInstance(Arrays.asList("info",
					"surveyname usbsample", "respID r7", "id 7", "completed true", "variables", "q1 2", "q4 faster")), false);
			admin.click("a[onclick*=androidmenu]");
			assertTrue(admin.frame().innerText(), admin.frame().innerText().contains("usbsample"));
			admin.click("#qframe tr:has-text('usbsample') button:text-is('Completed')");
			assertTrue(admin.frame().innerText(), admin.frame().innerText().contains("1/1 Completed"));
		}
		assertTrue(web.get("lcompany=local&lname=admin&lpass=admin&action=editnative&survey=usbsample").contains("\"respid\":\"r7\""));

		assertEquals(SU_RETURN_CODE.SURVEY_EXISTS, desktop.requestSurveyUpload("usbsample"));
		// switches answer with the state after the change
		assertTrue(desktop.setAutostartNetBlock(true));
		assertFalse(desktop.setAutostartNetBlock(false));
		assertFalse(desktop.stopNetblock());
		assertTrue(((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		// licensing over USB asks the licence host, which is not reachable: refused
		assertFalse(desktop.licenseApp("TEST-CODE-1"));
		assertNull(desktop.getAndroidDevice().getLicenseEnd());
		assertTrue(desktop.deleteSurvey("usbsample"));
		assertFalse(new File(FileStructure.INSTANCE.surveys(), "usbsample").exists());

		// an object of a class the desktop never sends is not built: the server ends on it, as on any wrong message
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 38300)) {
			new ObjectOutputStream(s.getOutputStream()).writeObject(new Other());
		}
		for (int i = 0; i < 50 && USB_ADB_Server.isRunning(); i++)
			Thread.sleep(20);
		assertFalse(USB_ADB_Server.isRunning());
		assertFalse("built on the app's side", Other.built);
	}

	static class Other implements Serializable {
		static boolean built;

		private Object readResolve() {
			built = true;
			return this;
		}
	}
}
