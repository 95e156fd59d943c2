/*
 * Walks the kiosk features in the order a device meets them, in one Robolectric test. The app is
 * made device owner and the AppBlock preference is switched on before main.Main is built, and
 * AppProcess.fresh resets the app's process-wide singletons first. The test then checks the admin
 * and app-lock icons, NetBlock turning Wi-Fi off, AppBlock switched off, the lock screen's OK and
 * the boot receiver. AsyncTask work runs inline and the main looper is idled after each step that
 * posts work, so every assertion sees settled state.
 */
package de.jalvivan.q.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import de.jalvivan.q.android.admin.AppPreferences;
import de.jalvivan.q.android.boot.BootUpReceiver;
import de.jalvivan.q.android.main.Main;
import de.jalvivan.q.android.services.GNBService;
import de.jalvivan.q.android.services.LockScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The kiosk parts. As device owner (AdminReceiver) with AppBlock on, main.Main allows and starts
 * lock task mode; NetBlock (GNBService) switches Wi-Fi off; the lock screen's OK leads home to
 * main.Main; after boot BootUpReceiver starts main.Main.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

	@Test
	public void deviceOwnerAppBlockNetBlockLockScreenAndBoot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName admin = new ComponentName(app, AdminReceiver.class);
		// Android accepts a device admin receiver only if its manifest entry is protected by
		// BIND_DEVICE_ADMIN, so the permission is read back from the receiver's manifest info.
		ActivityInfo adminInfo = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
		assertEquals("android.permission.BIND_DEVICE_ADMIN", adminInfo.permission);
		// Both are set before main.Main is built, so its first setup already sees a device owner
		// and AppBlock on; the icon and service assertions below check what that setup reached.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_appblock", true).commit();

		// Earlier tests in the same JVM leave singletons and the USB server behind; resetting them
		// lets main.Main initialise as it would in a new process.
		AppProcess.fresh();
		// Each AsyncTask's work then runs at once on the calling thread, so the idle that follows
		// has every posted result to deliver.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		QUABEDEX q = (QUABEDEX) main.getApplication();
		assertEquals(R.drawable.admin_green, shadowOf(((ImageView) main.findViewById(R.id.adminicon)).getDrawable()).getCreatedFromResId());
		assertTrue(q.isGABServiceRunning());
		assertEquals(R.drawable.applock_green, shadowOf(((ImageView) main.findViewById(R.id.applockicon)).getDrawable()).getCreatedFromResId());

		// NetBlock from the app preferences' menu: the service keeps Wi-Fi off
		AppPreferences prefs = Robolectric.buildActivity(AppPreferences.class).setup().get();
		// Items are chosen by position: item 0 starts NetBlock and item 1 switches AppBlock off,
		// as the assertions after each show.
		Menu menu = shadowOf(prefs).getOptionsMenu();
		prefs.onOptionsItemSelected(menu.getItem(0));
		Intent netBlock = shadowOf(app).getNextStartedService();
		assertEquals(GNBService.class.getName(), netBlock.getComponent().getClassName());
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on first, so the later assertion can only pass if the service turned
		// it off.
		wifi.setWifiEnabled(true);
		ServiceController<GNBService> service = Robolectric.buildService(GNBService.class, netBlock).create().startCommand(0, 1);
		// The connectivity broadcast gives the running service a network change to act on; idling
		// the main looper delivers it before Wi-Fi is checked.
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(wifi.isWifiEnabled());
		// Destroying the service ends it, so it does not outlive this part of the test.
		service.destroy();

		// AppBlock off again from the same menu
		prefs.onOptionsItemSelected(menu.getItem(1));
		assertFalse(q.isGABServiceRunning());

		// lock screen: OK on a screen alone in its task opens main.Main
		LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
		// The clicked view is passed as null, so the handler must not need it.
		lock.onOKButtonClicked(null);
		assertEquals(Main.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
		assertTrue(lock.isFinishing());

		// boot: the registered receiver starts main.Main in a new task
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The manifest lookup proves the receiver is registered for BOOT_COMPLETED; onReceive is
		// then called directly rather than through a broadcast.
		assertEquals(BootUpReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
		new BootUpReceiver().onReceive(app, boot);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
		// A receiver has no task of its own, so an activity started from its context needs
		// FLAG_ACTIVITY_NEW_TASK; the bit test checks that flag whatever other flags are set.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
