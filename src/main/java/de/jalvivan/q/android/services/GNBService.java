/*
 * Forces airplane mode on and Wi-Fi and Bluetooth off for as long as the service lives. onCreate
 * registers a receiver for airplane-mode, service-state and connectivity broadcasts, and any of
 * them just triggers setSwitches(false) again. A Timer does the same every 3 seconds after a 1
 * second delay, so a state changed on the device is soon set back. onDestroy cancels the timer and
 * unregisters the receiver, and the static context saved in onCreate lets the static toast handler
 * show its texts.
 */
package de.jalvivan.q.android.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * keeps wifi and bluetooth off and airplane mode on
 */
public class GNBService extends Service {

    /**
     * Set in onCreate and read by toastHandler, which is static and has no context of its own.
     */
    public static Context __context;
    private Timer _timer;
    private BroadcastReceiver _broadcastReceiver;

    // message codes for the toast handler
    static final int __MSG_Wifi_Off = 1;
    /**
     * These codes are matched against msg.arg1, not msg.what.
     */
    static final int __MSG_BT_Off = 2;
    static final int __MSG_AirPlane_On = 3;
    private static final String __AirplaneAction = "android.intent.action.AIRPLANE_MODE";
    private static final String __ServiceState = "android.intent.action.SERVICE_STATE";
    private static final String __ConnectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        __context = getApplicationContext();
        Toast.makeText(this, "NetBlock startet...", Toast.LENGTH_LONG).show();
        IntentFilter filter = new IntentFilter();
        filter.addAction(__ServiceState);
        filter.addAction(__ConnectivityAction);
        filter.addAction(__AirplaneAction);
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // der Empfang irgendeines Intent ist nur als Trigger gedacht,
                // die Schalter erneut zu setzen...
                GNBService.setSwitches(context, false);
            }
        };
        registerReceiver(_broadcastReceiver, filter);
        // Timer runs its task on its own background thread, so toasts go through toastHandler,
        // which runs on the main looper.
        _timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                GNBService.setSwitches(GNBService.this.getApplicationContext(), false);
                toastHandler.sendEmptyMessage(0);
            }
        };
        // First run after 1000 ms, then every 3000 ms at a fixed rate.
        _timer.scheduleAtFixedRate(timerTask, 1000, 3000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_timer != null) {
            _timer.cancel();
        }
        Toast.makeText(this, "NetBlock stopped...", Toast.LENGTH_LONG).show();
        // Balances the registerReceiver call made in onCreate.
        unregisterReceiver(_broadcastReceiver);
    }
    /**
     * Builds a short toast text from msg.arg1 using the three codes above; any other value leaves
     * the text empty, and then nothing is shown.
     */
    static Handler toastHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String txt = "";
            switch (msg.arg1) {
                case __MSG_BT_Off:
                    txt = "Bluetooth disabled";
                    break;
                case __MSG_Wifi_Off:
                    txt = "Wifi disabled";
                    break;
                case __MSG_AirPlane_On:
                    txt = "Airplane mode on";
                    break;
            }
            if (txt.length() > 0) {
                Toast.makeText(__context, txt, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * With enable false, airplane mode is written as 1, Wi-Fi is switched off and Bluetooth is
     * disabled if the device has an adapter; with enable true, airplane mode is written as 0 and
     * Wi-Fi switched on, while Bluetooth is left as it is.
     */
    @SuppressWarnings("deprecation")
    public static void setSwitches(Context context, boolean enable) {
        // Airplane mode
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, enable ? 0 : 1);

        // Wifi
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enable);

        if (!enable) {
            // Bluetooth
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.disable();
            }
        }
    }
}
