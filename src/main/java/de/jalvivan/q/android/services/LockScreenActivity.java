/*
 * Full-screen lock page started by the app-blocking service. It closes as soon as it loses window
 * focus and ignores Back. Its OK button opens the app's Main screen only when this is the sole
 * activity in its task, then closes.
 */
package de.jalvivan.q.android.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.jalvivan.q.android.R;
import de.jalvivan.q.android.main.Main;

public class LockScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.screen_lock);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    public void onOKButtonClicked(View v) {
        if (isTaskRoot()) {
            Intent start = new Intent(this, Main.class);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(start);
        }
        finish();
    }
}
