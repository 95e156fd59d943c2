/*
 * Application object that builds the app's shared state: default preferences, the FileStructure
 * and Licensing singletons, a static Server and a MainFrameCore. init must run before most other
 * methods, because sp, fileStructure and core are only assigned there. updateContext unpacks an
 * asset zip under the root directory, and contextUpdateRequired compares the stored revision with
 * the build version name to decide when to run it again. Lock task mode is switched through the
 * Activity passed to setMainActivity; the remaining methods read and write preference flags and a
 * decimal counter.
 */
package de.jalvivan.q.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import de.jalvivan.q.android.communication.USB_ADB_Server;
import de.jalvivan.q.android.misc.AndroidPlatformSpecTools;
import de.jalvivan.q.android.misc.Server;
import de.jalvivan.q.android.services.GNBService;
import de.jalvivan.q.android.services.Licensing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.UUID;

import quabedex.base.filesystem.ZipTools;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.PlatformSpecTools;

public class QUABEDEX extends MultiDexApplication {
	
	/**
	 * updateContext returns UPDATED on success and ERROR on any failure.
	 */
	public enum Returncode {OK, UPDATED, ERROR}

    private SharedPreferences sp;
    private FileStructure fileStructure;
    private MainFrameCore core;

    private Activity main;
	/**
	 * This is static so that the static openApp can reach a Context through getServer; each call
	 * to init replaces it.
	 */
	private static Server server;
    public String VERSION;

    @Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed as soon as the base context is attached, before other app code
		// loads classes from secondary dex files.
		MultiDex.install(this);
	}

	public void init() {

        sp = PreferenceManager.getDefaultSharedPreferences(this);

		// ANDROID_ID can be null; it is stored as an empty string further down.
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		// Each singleton is initialised only once, so repeated init calls reuse the existing
		// instance.
		if(!FileStructure.INSTANCE.isInitialized()) {
			FileStructure.INSTANCE.init(this);
		}
		fileStructure = FileStructure.INSTANCE;

		if(!Licensing.INSTANCE.isInitialized()) {
			Licensing.INSTANCE.init(sp, androidId);
		}

        PlatformSpecTools.setInstance(new AndroidPlatformSpecTools());


        // init everything
		server = new Server(this,  fileStructure);
		core = new MainFrameCore(server.getAppContext(), new File("no_gtc_app_on_android"), fileStructure);

		VERSION = getVersionDescription();

		SharedPreferences.Editor editor = sp.edit();

		Licensing licensing = Licensing.INSTANCE;

		// When the app is not licensed, both licence entries are overwritten with empty strings.
		editor.putString("pref_key_license_code", licensing.isLicensed() ? licensing.getLicenseCode() : "");
		editor.putString("pref_key_licensee",  licensing.isLicensed() ? licensing.getLicensee() : "");
		// A fresh random UUID is written on every init, so the stored value changes each time init
		// runs.
		editor.putString("pref_key_uuid",  UUID.randomUUID().toString());
		editor.putString("pref_key_android_id", androidId == null ? "" : androidId);
		editor.apply();


    }

    public boolean contextUpdateRequired() {

		// If any of the root, surveys, zip or media directories is missing, an update is needed.
		if(!isInitialized()) {
			// no context in place
			return true;
		}

	    boolean upToDate;
    	
    	try {
    	    // The empty default never equals VERSION_NAME, so a fresh install, or a failed update
    	    // that stored nothing, always reports that an update is needed.
    	    upToDate = sp.getString("pref_key_revision", "").equals(BuildConfig.VERSION_NAME);

    	} catch(NumberFormatException e) {
    		return true;
    	}
    	
    	return !upToDate;
    }

    /**
     * The root tree is deleted only after the preferences were cleared successfully; a null
     * activity or a failed commit returns false and deletes nothing.
     */
    public boolean factoryReset(Activity a) {
        if (a == null) {
            return false;
        }

        if (resetPreferences(a)) {
        	FileTools.deleteRecursively(fileStructure.root());

            return true;
        } else {
            return false;
        }
    }

	public MainFrameCore getCore() {
		return core;
	}

	/**
	 * A missing or empty value reads as zero, and text such as 42 parses to 42; text that is not
	 * decimal makes BigInteger throw NumberFormatException.
	 */
	public BigInteger getLfd() {
		
		final String defaultStart = "0";
		String stringLfd = sp.getString("pref_key_lfd", defaultStart);

		if (stringLfd == null || stringLfd.length() <= 0) {
			return new BigInteger(defaultStart, 10);
		} else {
			return new BigInteger(stringLfd, 10);
		}

	}

	public static Server getServer() {
		return server;
	}

	public boolean isAutostartAppBlock() {
		return sp.getBoolean("pref_key_appblock", false);
	}

	public boolean isAutostartNetBlock() {
		return sp.getBoolean("pref_key_netblock", false);
	}

	/**
	 * Unlike the other autostart flags, this one defaults to true.
	 */
	public boolean isAutostartUSBServer() {
		return sp.getBoolean("pref_key_usb_server", true);
	}

	public boolean isGABServiceRunning() {
		ActivityManager mgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Any state other than NONE, whether pinned or locked, counts as running.
		int taskMode = mgr.getLockTaskModeState();
		return taskMode != ActivityManager.LOCK_TASK_MODE_NONE;
	}

	public static boolean openApp(String packageName, Bundle intentParams) {
		// This needs init to have run, because getServer is null until then.
		Context context = getServer().getContext();

        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
            	return false;
            }
            if (intentParams != null) {
            	i.putExtras(intentParams);
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is required when starting an activity from a non-Activity context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return true;
            
        } catch (ActivityNotFoundException e) {
        	return false;
        }
    }

	public void setLfd(BigInteger lfd) {
		SharedPreferences.Editor editor = sp.edit();
		// The value is stored as base 10, matching the parse in getLfd.
		editor.putString("pref_key_lfd", lfd.toString(10));
		editor.apply();
	}

	
	public void setMainActivity(Activity main) {
		this.main = main;
	}

	public void setAutostartAppBlock(boolean start) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("pref_key_appblock", start);
		editor.apply();		
	}

	public void setAutostartNetBlock(boolean start) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("pref_key_netblock", start);
		editor.apply();		
	}

	public void startGABService() {
		if(isGABServiceRunning()) {
			return;
		}

		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Nothing happens unless the device policy permits lock task for this package; main must
		// have been set with setMainActivity first.
		if(dpm.isLockTaskPermitted(getPackageName())) {
			main.startLockTask();
		}
	}

	public void stopGABService() {
		if(!isGABServiceRunning()) {
			return;
		}

		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(dpm.isLockTaskPermitted(getPackageName())) {
			main.stopLockTask();
		}
	}

	public boolean isGNBServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Passing MAX_VALUE lists all running services, which are then matched by class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (GNBService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public boolean isInitialized() {
		boolean bRoot = fileStructure.root().exists();
		boolean bSurveys = fileStructure.surveys().exists();
		boolean bZip = fileStructure.zip().exists();
		boolean bMedia = fileStructure.mediaRoot().exists();

		return bRoot && bSurveys && bZip && bMedia;
	}

	public boolean isUSBServerRunning() {
		return USB_ADB_Server.isRunning();
	}

	/**
	 * For example, 90,000,000 ms gives nd = 1 (86,400,000), leaving 3,600,000, so nh = 1 and the
	 * result is 1d 1h; minutes are dropped.
	 */
	public String msToString(long msd) {
		int nd = (int) (msd / (24*60*60*1000));
		int nh = (int) ((msd - (nd*24L*60*60*1000)) / (60*60*1000));
		return Integer.toString(nd) + "d " + Integer.toString(nh) + "h";
	}

	public Returncode updateContext() {
		try {
			// extract context.zip from assets
			fileStructure.root().mkdir();
			fileStructure.noMedia().createNewFile();
			fileStructure.zip().mkdir();

			String outZip = fileStructure.contextZip().getAbsolutePath();
			// The asset is copied in 2048-byte chunks, and try-with-resources closes both streams
			// before unzip reads the file.
			try (InputStream is = getAssets().open(FileStructure.CONTEXT_ZIP);
				 FileOutputStream fos = new FileOutputStream(outZip)) {

				final int BUFSIZE = 2048;
				byte buf[] = new byte[BUFSIZE];
				int bytes = 0;
				while ((bytes = is.read(buf)) != -1) {
					fos.write(buf, 0, bytes);
				}
				fos.flush();
			}

			boolean extracted = ZipTools.unzip(outZip, fileStructure.root().getAbsolutePath());
			// The temporary zip is deleted whether or not extraction succeeded.
			new File(outZip).delete();
			if (!extracted)
				return Returncode.ERROR;

			// The revision is recorded only after a successful unzip, so after a failure
			// contextUpdateRequired stays true.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("pref_key_revision", BuildConfig.VERSION_NAME);
			editor.apply();

		} catch (Exception e) {
			return Returncode.ERROR;
		}
		
		return Returncode.UPDATED;
	}
	
	private boolean resetPreferences(Activity a) {
        // commit is synchronous, so its result is known here, and defaults from R.xml.preferences
        // are then reapplied on the UI thread, with readAgain set to true.
        boolean bResult = sp.edit().clear().commit();
		if (bResult) {
			a.runOnUiThread(
					() -> PreferenceManager.setDefaultValues(this, R.xml.preferences, true));
		}

		return bResult;
	}

    private String getVersionDescription() {

		// For example, this gives Version: 3.0.3-1 followed by the build date in parentheses.
		return "Version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.buildDate + ")";
	}
}
