/*
 * Main screen activity that initialises the application object, shows the license state and four
 * status icons, and drives four background tasks kept in one TaskData holder: init, licensing,
 * update check and update download. Each task is created here and reports back through an
 * on...Finished method, which detaches it, clears its field and dismisses its progress dialog. On
 * a configuration change the holder is handed over through onRetainNonConfigurationInstance with
 * every task detached. onCreate of the next instance reattaches them and shows their dialogs
 * again. Updating is a chain: callUpdate runs UpdateTask, its result offers a dialog that starts
 * DownloadTask, and the downloaded file goes to the package installer.
 */
package de.jalvivan.q.android.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.jalvivan.q.android.AdminReceiver;
import de.jalvivan.q.android.FileStructure;
import de.jalvivan.q.android.QUABEDEX;
import de.jalvivan.q.android.R;
import de.jalvivan.q.android.SurveyList;
import de.jalvivan.q.android.admin.LoginAdmin;
import de.jalvivan.q.android.communication.USB_ADB_Server;
import de.jalvivan.q.android.misc.AndroidDefaults;
import de.jalvivan.q.android.misc.Result;
import de.jalvivan.q.android.services.GNBService;
import de.jalvivan.q.android.services.Licensing;

import java.io.File;
import java.util.Date;

import quabedex.base.datatransfer.requests.admin.CapiLicenseRequest;
import quabedex.base.misc.StringTools;

public class Main extends Activity {

	/**
	 * Application object, queried in onResume for settings and for the running state of the USB
	 * server and block services.
	 */
	private QUABEDEX ctxt;
    private TextView info;
    /**
     * Holder of running tasks, carried across configuration changes. It is null until a task
     * starts or a retained holder arrives, so every starter creates it on demand.
     */
    private TaskData taskdata = null;
	/**
	 * Dialogs belong to this instance and start null after recreation, so onCreate shows new ones
	 * for tasks that are still running.
	 */
	private ProgressDialog downloadProcessDialog;
	private ProgressDialog initProcessDialog;
	private ProgressDialog licensingProcessDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        WebView.setWebContentsDebuggingEnabled(true);

        setContentView(R.layout.main);
		info = findViewById(R.id.main_info);
		ctxt = (QUABEDEX) getApplication();
		// Runs on every creation of the activity, before the tasks and onResume use the
		// application object.
		ctxt.init();

        // set default values of xml variables if not set in shared preference file
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // reattach running tasks after a configuration change
        taskdata= (TaskData) getLastNonConfigurationInstance();
        // A non-null value is the previous instance's holder, with every task detached. Each task
        // still present gets this activity back so its onPostExecute reaches live callbacks, and
        // its dialog is shown again.
        if (taskdata != null){
            if (taskdata.licensingTask !=null) {
                taskdata.licensingTask.attach(this);
                licensingProcessDialog = showProgress(licensingProcessDialog, getString(R.string.getting_license));
            }
            if (taskdata.downloadTask !=null) {
                taskdata.downloadTask.attach(this);
                downloadProcessDialog = showDownloadProgress();
            }
            if (taskdata.initTask !=null) {
                taskdata.initTask.attach(this);
                initProcessDialog = showProgress(initProcessDialog, getString(R.string.app_start));
            }
            // The update check has no progress dialog, so reattaching is all it needs.
            if (taskdata.updateTask !=null) {
                taskdata.updateTask.attach(this);
            }
        }

        // Init runs when no holder was retained or the holder has no init task, either because
        // none was started or because it finished and cleared itself. A rotation during init
        // therefore does not start a second one.
        if (taskdata==null || taskdata.initTask==null){
            initProcessDialog = showProgress(initProcessDialog, getString(R.string.app_start));
            if (taskdata == null) taskdata = new TaskData();
            taskdata.initTask = new TaskData.InitTask(this);
            taskdata.initTask.execute();
        }

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the current instance with the application on every resume.
		ctxt.setMainActivity(this);
        Date expirationDate;
        // Demo text in white is the default and is replaced below only when licensed.
        info.setText(getString(R.string.main_demo_info));
        info.setTextColor(Color.WHITE);

		Licensing licensing = Licensing.INSTANCE;
        if (licensing.isLicensed()) {
            expirationDate = licensing.getLicenseExpiringTimestamp();
            // Remaining time is expiry minus now in milliseconds, formatted by msToString. For
            // example, an expiry one day ahead passes 86400000.
            info.setText(String.format(getString(R.string.main_license_info), licensing.getLicensee(), ctxt.msToString(expirationDate.getTime()-new Date().getTime())));
            info.setTextColor(0xff009900);
        }
		ImageView admin = findViewById(R.id.adminicon);
		ImageView usb = findViewById(R.id.usbicon);
		ImageView wlan = findViewById(R.id.wifiicon);
        ImageView applock = findViewById(R.id.applockicon);

        // All four icons are reset to red on each resume and turn green only when the matching
        // check below passes. A service that stopped is therefore shown red again.
        admin.setImageResource(R.drawable.admin_red);
        usb.setImageResource(R.drawable.usb_red);
        wlan.setImageResource(R.drawable.wifi_red);
        applock.setImageResource(R.drawable.applock_red);

        // check if QUABEDEX is Device Owner
		ComponentName compname = new ComponentName(this, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager)
                getSystemService(Context.DEVICE_POLICY_SERVICE);

		// Only a device owner may set lock task packages. Listing this package lets it enter lock
		// task mode.
		if (dpm.isDeviceOwnerApp(getPackageName())) {
			String[] packages = {getPackageName()};
			dpm.setLockTaskPackages(compname, packages);

			admin.setImageResource(R.drawable.admin_green);
		}

        // Autostart only starts the server. The icon follows whether the server is actually
        // running.
        if (ctxt.isAutostartUSBServer())
            startUSBServer();
            if (ctxt.isUSBServerRunning())
                usb.setImageResource(R.drawable.usb_green);

            // The network block service is started only when its autostart is on and it is not
            // already running.
            if (ctxt.isAutostartNetBlock() && !ctxt.isGNBServiceRunning())
                startService(new Intent(this, GNBService.class));
            if (ctxt.isGNBServiceRunning())
                wlan.setImageResource(R.drawable.wifi_green);

            if (ctxt.isAutostartAppBlock() && !ctxt.isGABServiceRunning())
                ctxt.startGABService();
            if (ctxt.isGABServiceRunning())
                applock.setImageResource(R.drawable.applock_green);

        // A stored license code is checked again on every resume by running the licensing task.
        String licenseCode = Licensing.INSTANCE.getLicenseCode();
        if(!StringTools.nullOrEmpty(licenseCode)) {
            startLicensingTask(licenseCode);
        }
	}

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (taskdata != null) {
            if (taskdata.initTask != null)
                taskdata.initTask.detach();
            if (taskdata.licensingTask != null)
                taskdata.licensingTask.detach();
            if (taskdata.downloadTask != null)
                taskdata.downloadTask.detach();
            if (taskdata.updateTask != null)
                taskdata.updateTask.detach();
        }
        return taskdata;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// info menu
		menu.add(R.string.menu_info).setIcon(R.drawable.ic_menu_light);
		// license menu
		menu.add(R.string.menu_license).setIcon(R.drawable.ic_menu_seal);
		// wlan menu
		menu.add(R.string.menu_wifi).setIcon(R.drawable.ic_menu_globe);
		// exit Menu
		menu.add(R.string.menu_exit).setIcon(R.drawable.ic_menu_exit);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String selection = item.getTitle().toString();

		if (selection.equals(getString(R.string.menu_info))) {
			AlertDialog dialog;
			// The info dialog joins the version, the software text and the value from getLfd.
			dialog = AndroidDefaults.getDefaultAlertDialog(this, ctxt.VERSION + "\n\n" + getString(R.string.software_info) + "\n\nLfd: " + ctxt.getLfd());
			dialog.show();
		}

		else if (selection.equals(getString(R.string.menu_license))) {
            callLicensing();
		}

		else if (selection.equals(getString(R.string.menu_update))) {
            callUpdate();
		}

		else if (selection.equals(getString(R.string.menu_wifi))) {
			// Opens the system Wi-Fi picker through its action string.
			Intent wifi = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
			startActivity(wifi);
		}

		else if (selection.equals(getString(R.string.menu_exit))) {
			finish();
		}

		return super.onOptionsItemSelected(item);

	}

    @Override
    // called by IntentIntegrator if QR-Code was scanned or scanning was cancelled
    public void onActivityResult(int resultCode, int resultValue, Intent data){
        super.onActivityResult(resultCode, resultValue, data);
        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, resultValue, data);
        if (result != null) {
            startLicensingTask(result.getContents());
        }
        else {
            Toast.makeText(this, R.string.qrcode_error, Toast.LENGTH_LONG).show();
            callLicensing();
        }
    }

    // called if LicenseTask () is finished
    protected void onLicensingTaskFinished(String code, CapiLicenseRequest lrq){
        // The task is detached and cleared before evaluation so a later rotation does not reattach
        // a finished task. On success the remaining time from the response is shown as in
        // onResume.
        String message;
        taskdata.licensingTask.detach();
        taskdata.licensingTask=null;
        licensingProcessDialog.dismiss();
        Result<CapiLicenseRequest> rc = Licensing.INSTANCE.evaluateLicensing(code, lrq, this);
        if (rc.isError()) Toast.makeText(this, rc.getError(), Toast.LENGTH_SHORT).show();
        else {
            message = ctxt.msToString(lrq.getRemain());
            String licensee = Licensing.INSTANCE.getLicensee();
            info.setText(String.format(getString(R.string.main_license_info), licensee, message));
            info.setTextColor(0xff009900);
        }
    }

    // called if Download is finished
    protected void onDownloadTaskFinished(File file){
        taskdata.downloadTask.detach();
        taskdata.downloadTask=null;
        downloadProcessDialog.dismiss();
        // A null file means the download failed for any reason.
        if (file==null) {
            Toast.makeText(this, R.string.license_expired, Toast.LENGTH_LONG).show();
        }
        else {
            // trigger installation intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The file URI with the APK MIME type hands the download to the package installer.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    // called if InitTask is finished
    protected void onInitTaskFinished(QUABEDEX.Returncode result) {
        // The order is detach, clear, dismiss, then evaluate, the same as in the other callbacks.
        taskdata.initTask.detach();
        taskdata.initTask = null;
        initProcessDialog.dismiss();
        switch (result) {
            case ERROR:
                AndroidDefaults.getDefaultAlertDialog(Main.this, getString(R.string.init_error)).show();
                break;

            case UPDATED: // context was updated
                // the server was built before the context held its texts (config/res): build it again
                ((QUABEDEX) getApplication()).init();
                AndroidDefaults.getDefaultAlertDialog(this, getString(R.string.update_context) + " " + FileStructure.INSTANCE.root().getAbsolutePath()).show();
                break;

            default:
        }
    }

    /**
     * Error covers a failed connection, a missing revision and no newer revision, each shown as a
     * toast. Otherwise the user is asked, and a yes starts DownloadTask with the revision, which
     * names the APK file.
     */
    protected void onUpdateTaskFinished(UpdateRequestResult result){
        taskdata.updateTask.detach();
        taskdata.updateTask=null;
        if (result.error)
            Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
        else {
            // The revision is copied into a final local so the button lambda can use it.
            final String rev=result.revision+"";

            AlertDialog update = AndroidDefaults.getDefaultAlertDialog(this, getString(R.string.update_available));
            update.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), (dialog, which) -> {
                downloadProcessDialog = showDownloadProgress();
                // Checked again because the button may be pressed later, after the holder has
                // changed.
                if (taskdata == null)
                    taskdata = new TaskData();
                taskdata.downloadTask = new TaskData.DownloadTask(this);
                taskdata.downloadTask.execute(rev);
            });
            update.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (dialog, which) -> {
            });
            update.show();
        }
    }

    // used by DownloadTask to update ProgessDialog
    protected ProgressDialog getProgressDialog(){
        // After a reattach this is the dialog shown by the new instance's onCreate.
        return downloadProcessDialog;
    }

	// login buttons listener
	public void callIntent(View v) {
        // Click handler for the two login buttons; any other view id does nothing.
        switch (v.getId()){
            case R.id.btn_admin_login:
		        startActivity(new Intent(this, LoginAdmin.class));
		        break;
            case R.id.btn_interviewer_login:
                startActivity(new Intent(this, SurveyList.class));
        }
	}

	// start the USB server thread unless it was already started
	private void startUSBServer() {
		// A thread can be started only once, so the shared server starts only while still in state
		// NEW. After it has ended, this call does nothing.
		USB_ADB_Server server = USB_ADB_Server.getInstance(ctxt, this);
		if(server.getState() == Thread.State.NEW)
			server.start();
	}

    public void callLicensing(){
        callLicensing(null);
    }

	/**
	 * OK runs the licensing task with the typed code, and the neutral button starts a QR scan
	 * whose result arrives in onActivityResult. preset fills the input field.
	 */
	private void callLicensing(String preset) {
		PackageManager pm = ctxt.getPackageManager();
        AlertDialog licensing = AndroidDefaults.getDefaultAlertDialog(this, getString(R.string.enter_license));
        EditText input = new EditText(this);
        if (preset != null) input.setText(preset);
        licensing.setView(input);

        licensing.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (dialog, which) -> startLicensingTask(input.getText().toString()));
        licensing.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {});
        // add QR-Button if there is a camera used to scan QR codes
        if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
            licensing.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.qrcode), (dialog, which) -> {
                IntentIntegrator qrscan = new IntentIntegrator(this);
                qrscan.initiateScan();
            });
		licensing.show();
	}

    private void startLicensingTask(String licenseCode){
        // A null or empty code is dropped without feedback, which also covers a cancelled QR scan.
        if (StringTools.nullOrEmpty(licenseCode)) return;
        licensingProcessDialog = showProgress(licensingProcessDialog, getString(R.string.getting_license));
        if (taskdata==null) taskdata = new TaskData();
        taskdata.licensingTask = new TaskData.LicensingTask(this);
        taskdata.licensingTask.execute(licenseCode);
    }

    private ProgressDialog showProgress(ProgressDialog pd, String message){
        // A dialog that is already showing is reused, so reattaching or starting again does not
        // stack a second one. Otherwise a new non-cancelable dialog is shown.
        if(pd!=null && pd.isShowing()) return pd;
        return ProgressDialog.show(Main.this, getString(R.string.please_wait), message, false, false);
    }

    public void callUpdate() {
        // The update check runs without a progress dialog until its result arrives.
        if (taskdata==null) taskdata = new TaskData();
        taskdata.updateTask = new TaskData.UpdateTask(this);
        taskdata.updateTask.execute();
    }

    private ProgressDialog showDownloadProgress() {
        // A horizontal bar with max 100 matches the percentage published by DownloadTask.
        if (downloadProcessDialog!=null && downloadProcessDialog.isShowing()) return downloadProcessDialog;
        // (ab-)use Progressdialog
        downloadProcessDialog = new ProgressDialog(this);
        downloadProcessDialog.setIcon(R.drawable.ic_menu_refresh);
        downloadProcessDialog.setTitle(getString(R.string.please_wait));
        downloadProcessDialog.setMessage(getString(R.string.update_downloading));
        downloadProcessDialog.setIndeterminate(false);
        downloadProcessDialog.setMax(100);
        downloadProcessDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadProcessDialog.show();
        return downloadProcessDialog;
    }



}
