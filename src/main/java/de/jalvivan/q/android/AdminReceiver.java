package de.jalvivan.q.android;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin component of the app. It is made device owner from the desktop by
 * "dpm set-device-owner de.jalvivan.q.android/.AdminReceiver"; main.Main then allows lock task mode
 * for this package.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
