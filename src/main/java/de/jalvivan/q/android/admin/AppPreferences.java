package de.jalvivan.q.android.admin;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import de.jalvivan.q.android.QUABEDEX;
import de.jalvivan.q.android.R;
import de.jalvivan.q.android.communication.USB_ADB_Server;
import de.jalvivan.q.android.services.GNBService;

/**
 * This is the activity which is responsible for handling all app preferences.
 * User can manage USB_ADB_server, GNB Service and GAB Service.
 *
 * @see USB_ADB_Server
 * @see de.jalvivan.q.android.services.GNBService
 */

public class AppPreferences extends PreferenceActivity {

    /**
     * These keys must match CheckBoxPreference entries in R.xml.apppreferences. Otherwise init's
     * lookups yield null and setting the summary fails.
     */
    public static final String KEY_NETBLOCK = "pref_key_netblock";
    public static final String KEY_APPBLOCK = "pref_key_appblock";
    public static final String KEY_USB_SERVER = "pref_key_usb_server";

    private QUABEDEX ctxt;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctxt = (QUABEDEX) getApplication();
        addPreferencesFromResource(R.xml.apppreferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        init(); // refresh the summaries whenever the activity becomes visible
    }

    /**
     * updates CheckBoxPreference summaries with current status when app preference activity becomes visible
     */
    @SuppressWarnings("deprecation")
    private void init() {

        // USB ADB Server
        CheckBoxPreference check1 = (CheckBoxPreference) getPreferenceScreen().findPreference(
                KEY_USB_SERVER);
        check1.setSummary(String.format("%s %s",
                getString(R.string.current_state), USB_ADB_Server.checkState()));

        // NetBlock
        CheckBoxPreference check2 = (CheckBoxPreference) getPreferenceScreen().findPreference(
                KEY_NETBLOCK);
        String state = ctxt.isGNBServiceRunning() ? getString(R.string.runnable)
                : getString(R.string.terminated);
        check2.setSummary(String.format("%s %s", getString(R.string.current_state), state));

        // AppBlock
        CheckBoxPreference check3 = (CheckBoxPreference) getPreferenceScreen().findPreference(
                KEY_APPBLOCK);
        String state3 = ctxt.isGABServiceRunning() ? getString(R.string.runnable)
                : getString(R.string.terminated);
        check3.setSummary(String.format("%s %s", getString(R.string.current_state), state3));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These literal titles are compared verbatim in onOptionsItemSelected, so both places must
        // change together.
        menu.add("NetBlock On/Off");
        menu.add("AppBlock On/Off");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This is responsible for handling the user inputs and initiating the state changes if needed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title = item.getTitle().toString();

        // NetBlock is toggled by starting or stopping GNBService directly. AppBlock goes through
        // the application object.
        if (title.equals("NetBlock On/Off")) {
            Intent netBlock = new Intent(this, GNBService.class);
            if (ctxt.isGNBServiceRunning()) {
                this.stopService(netBlock);
            } else {
                this.startService(netBlock);
            }
        }
        if (title.equals("AppBlock On/Off")) {
            if (ctxt.isGABServiceRunning()) {
                ctxt.stopGABService();
            } else {
                ctxt.startGABService();
            }
        }
        // startService and stopService act asynchronously, so the refreshed summary may still show
        // the previous state until the next onResume.
        init();
        return super.onOptionsItemSelected(item);
    }

}
