/*
 * Runs a background thread for as long as the service lives that every 500 ms reads the top
 * activity of the front task. Unless that activity is the Wi-Fi picker, belongs to this app or
 * belongs to the launcher package, the thread starts LockScreenActivity over it. onCreate starts
 * the thread, and onDestroy clears the volatile flag the loop tests, so the thread ends after its
 * current pass.
 */
package de.jalvivan.q.android.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

/**
 * blocks all other apps by bringing up the lock screen
 */
public class GABService extends Service {

    private Thread appBlocker = null;
    /**
     * Volatile so that the clear made in onDestroy on the main thread is seen by the polling
     * thread, which checks it once per pass before sleeping.
     */
    private volatile boolean run_kill = true;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, not bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        appBlocker = new Thread(this::appBlock, "App Blocker Thread");
        appBlocker.start();
        Toast.makeText(this, "AppBlock started...", Toast.LENGTH_LONG).show();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appBlocker != null) {
            Toast.makeText(this, "AppBlock stopped...", Toast.LENGTH_LONG).show();
            run_kill = false;
        }
    }

    private void appBlock() {
        while (run_kill) {
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for one task only, the frontmost, whose top activity is what the user currently
            // sees.
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            String pakName = componentInfo.getPackageName();
            if (!componentInfo.getClassName().equalsIgnoreCase("com.android.settings.wifi.WifiPickerActivity")
                    && !pakName.equals(getApplication().getPackageName())
                    && !pakName.equalsIgnoreCase("com.android.launcher")) {
                Log.d("DEBUG", "App blocked: " + pakName);
                Intent lockIntent = new Intent(getApplicationContext(), LockScreenActivity.class);
                // Needed because the activity is started from the application context rather than
                // from an activity.
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(lockIntent);
            }
        }
    }
}
