/*
 * Main screen activity: on creation it runs a background data sync behind a blocking progress
 * dialog, and on each resume it refreshes the license status text, panel icons, lock-task setup,
 * background services and transfer setup, then silently rechecks any stored license key. Four
 * AsyncTask subclasses handle sync, license check, version check and APK download; they sit in one
 * TaskHolder and report back through the on...Result/onDownloadFinished handlers, which detach the
 * task and clear its slot. Across a configuration change the holder is handed from
 * onRetainNonConfigurationInstance to the next onCreate, where surviving tasks are re-attached and
 * their dialogs reopened. The update path runs UpdateTask, asks the user, runs DownloadTask, then
 * compares signatures before offering installation.
 */
package de.jalvivan.q.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.jalvivan.q.android.admin.LoginAdmin;
import de.jalvivan.q.android.services.GNBService;
import de.jalvivan.q.android.voting.Voting;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import unnamed.AppUtil;
import unnamed.BackgroundThread;
import unnamed.DevMode;
import unnamed.LicenseClient;
import unnamed.LicenseResponse;
import unnamed.ScanIntegrator;
import unnamed.ScanResult;
import unnamed.TextUtil;
import unnamed.UpdateResult;

public class Main extends Activity {
	/**
	 * Set in onCreate before any task is built, because InitTask and LicenseTask copy this
	 * reference in their constructors.
	 */
	private QUABEDEX api;
	/**
	 * A slot is non-null from the moment its task starts until its result handler clears it;
	 * onCreate uses the init slot to decide whether a sync is still running.
	 */
	private TaskHolder tasks = null; // hält die Asynchronen Aufgaben (Tasks)
	/**
	 * Each dialog field is filled through its getter before the matching task starts, because the
	 * result handlers dismiss it without a null check.
	 */
	private ProgressDialog downloadDialog;
	private ProgressDialog licenseDialog;
	private ProgressDialog waitDialog;
	/**
	 * Rewritten on every resume and again after a successful license check.
	 */
	private TextView statusView;

	/**
	 * Hilfsklasse für ASyncTask Verwaltung
	 */
	class TaskHolder {
		public DownloadTask download = null;
		public LicenseTask licensing = null;
		public InitTask init = null;
		public UpdateTask update = null;
	}

	/**
	 * Wird aufgerufen, wenn die Activity zu neuem Leben erweckt wird
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Anstoss einer neuen Activity
	 */
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Chrome Remote debugging für SDK > 18
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// The static setter affects every WebView in the process, not only those in this
			// activity.
			WebView.setWebContentsDebuggingEnabled(true);
		}

		setContentView(R.layout.main); // laden des Layouts
		statusView = (TextView) findViewById(R.id.statusText);

		// The application object must be a QUABEDEX; any other Application class fails this cast.
		api = ((QUABEDEX) getApplication());

		api.initialize(); // notwendig für Methoden benutzung

		// nach einer Konfigurationsänderung (z.B. Rotation) werden noch
		// laufende Tasks wieder an diese Activity gebunden
		tasks = (TaskHolder) getLastNonConfigurationInstance();

		// Old dialogs belonged to the destroyed activity, so each surviving task gets its dialog
		// reopened here: licensing pairs with waitDialog (as in checkLicense), download with
		// downloadDialog and init with licenseDialog; the update task has no dialog.
		if (tasks != null) {
			if (tasks.licensing != null) {
				tasks.licensing.attach(this);
				waitDialog = getWaitDialog();
			}

			if (tasks.download != null) {
				tasks.download.attach(this);
				downloadDialog = getDownloadDialog();
			}

			if (tasks.init != null) {
				tasks.init.attach(this);
				licenseDialog = getLicenseDialog();
			}

			if (tasks.update != null) {
				tasks.update.attach(this);
			}

		}

		// onInitResult clears the init slot, so a rotation after the sync has finished starts a
		// new InitTask; its doInBackground skips the work when needsSync returns false.
		if (tasks == null || tasks.init == null) {
			licenseDialog = getLicenseDialog();
			tasks = new TaskHolder();
			tasks.init = new InitTask(this);
			tasks.init.execute();
		}

	}

	/**
	 * Activity starten
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Activity fortsetzen
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Registered first so the later api calls in this method see this instance as current.
		api.setCurrentActivity(this);

		// Default text and colour cover the case of no valid license; they are overwritten below
		// when the license is valid.
		statusView.setText(getString(R.string.msg_licinsing));
		statusView.setTextColor(Color.WHITE);

		if (api.isLicenseValid()) {
			Date exp = api.getLicenseExpiry();
			// The remaining time is expiry minus now in milliseconds, e.g. an expiry 90,000,000 ms
			// ahead passes 90,000,000 to formatDuration.
			statusView.setText(String.format(
					getString(R.string.msg_licinsing_valid), api.getLicenseName(),
					api.formatDuration(exp.getTime() - (new Date()).getTime())));
			// The same colour value is used in onLicenseResult for a valid license.
			statusView.setTextColor(0xff009900);
		}

		ImageView pnlAufzeichnen = (ImageView) findViewById(R.id.aufzeichnenButton);
		ImageView pnlZeitmessung = (ImageView) findViewById(R.id.zeitButton);
		ImageView pnlVideo = (ImageView) findViewById(R.id.videoButton);
		ImageView pnlTransfer = (ImageView) findViewById(R.id.transferButton);

		// All four icons are reset on every resume so a state from an earlier resume does not
		// persist; the checks below switch them as needed.
		pnlAufzeichnen.setImageResource(R.drawable.mobile_on);
		pnlZeitmessung.setImageResource(R.drawable.zeitmessung_off);
		pnlVideo.setImageResource(R.drawable.video_off);
		pnlTransfer.setImageResource(R.drawable.transfer_on);

		// Kiosk-Modus (Lock Task)
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// setLockTaskPackages is permitted only for the device owner, so it is called only
			// after isDeviceOwnerApp; it lists this package for lock task but does not start lock
			// task itself.
			ComponentName mDeviceAdmin = new ComponentName(this,
					AdminReceiver.class);
			DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			// Lock Task nur wenn Device Owner
			if (mDPM.isDeviceOwnerApp(getPackageName())) {
				mDPM.setLockTaskPackages(mDeviceAdmin,
						new String[] { getPackageName() });
				pnlAufzeichnen.setImageResource(R.drawable.mobile_locked);
			}
		} else {
			// Below Lollipop the recording panel is hidden entirely.
			pnlAufzeichnen.setVisibility(View.GONE);
		}

		// Hintergrunddienst starten
		if (api.isSensorServiceEnabled()) {
			// Called on every resume; startBackgroundService only starts the shared thread while
			// it is still in state NEW.
			startBackgroundService();
		}

		// Zeitmessung Icon
		if (api.isTimingActive()) {
			pnlZeitmessung.setImageResource(R.drawable.zeitmessung_on);
		}

		// GNB Dienst
		if (api.isGnbEnabled() && !api.isVideoEnabled())
			startService(new Intent(this, GNBService.class));

		// Video Icon
		if (api.isVideoEnabled()) {
			pnlVideo.setImageResource(R.drawable.video_on);
		}

		// Transfer Button
		if (api.hasTransferConfig() && !api.isTransferDisabled()) {
			// Runs on every resume while a transfer configuration exists and transfer is not
			// disabled.
			api.setupTransfer();
		}

		if (api.isTransferDisabled()) {
			pnlTransfer.setImageResource(R.drawable.transfer_off);
		}

		// DEV Button in der Mitte zeigen
		if (DevMode.isEnabled()) {
			Button devButton = (Button) findViewById(R.id.devButton);
			devButton.setVisibility(View.VISIBLE);
		}

		// Lizenz überpüfen (Automatische Umsetzung)
		String lic = api.getLicenseKey();

		// Passing silent=true suppresses the connection-error and server-message toasts on this
		// automatic check.
		if (!TextUtil.isEmpty(lic)) {
			checkLicense(lic, true);
		}
	}

	/**
	 * Bei Löschen der Activity alle Tasks zurücksetzen (nach rotation wird
	 * diese methode aufgerufen um TaskHolder zu speichern)
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching keeps the retained tasks from holding the old activity; a task that finishes
		// while detached logs a warning in onPostExecute and its result is dropped. The holder,
		// possibly null, reaches the next onCreate through getLastNonConfigurationInstance.
		if (tasks != null) {
			if (tasks.init != null)
				tasks.init.detach();
			if (tasks.licensing != null)
				tasks.licensing.detach();
			if (tasks.download != null)
				tasks.download.detach();
			if (tasks.update != null)
				tasks.update.detach();
		}
		return tasks;
	}

	/**
	 * Optionsmenü holen
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items get no ids, so onOptionsItemSelected tells them apart by title text; the
		// titles must therefore stay distinct.
		menu.add(R.string.option_about).setIcon(2131034121);
		menu.add(R.string.option_lic).setIcon(2131034123);
		menu.add(R.string.option_wifi).setIcon(2131034120);
		menu.add(R.string.option_exit).setIcon(2131034119);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Menüpunkte verwalten
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Comparison is by localized title string, matching how the items were added in
		// onCreateOptionsMenu.
		String selection = item.getTitle().toString();

		// Über
		if (selection.equals(getString(R.string.option_about))) {
			// The about text is followed by the running number from the application object.
			AlertDialog infoDialog = AppUtil.createDialog(this,
					"r2669 (2019/02/25)"
							+ "\n\n" + getString(R.string.msg_about) + "\n\nLfd: "+api.getRunningNumber());
			infoDialog.show();
		} else if (selection.equals(getString(R.string.option_lic))) {
			promptLicenseKey();
		} else if (selection.equals(getString(R.string.option_update))) {
			checkForUpdate();
		} else if (selection.equals(getString(R.string.option_wifi))) {
			// Opens the system Wi-Fi network picker.
			startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
		}
		else if (selection.equals(getString(R.string.option_exit))) { // Schliessen
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Nach Rückgabe zum Scannen Aktivität
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the parser returns null a toast is shown and the empty key dialog reopens;
		// otherwise the scanned text prefills the dialog so the user confirms it before any check
		// runs.
		ScanResult scanResult = ScanIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			// gescannten Schlüssel zur Bestätigung anzeigen
			showLicenseKeyDialog(scanResult.getContents());
		} else {
			Toast.makeText(this,
					2131361886,
					Toast.LENGTH_LONG).show();
			promptLicenseKey();
		}

	}

	/**
	 * Klick-Handler der Buttons im Hauptlayout
	 * 
	 * @param view
	 *            der angeklickte Button
	 */
	public void callIntent(View view) {
		switch (view.getId()) {

		case R.id.devButton:
			// The dev button opens Voting only with a valid license; otherwise a toast appears and
			// nothing starts.
			if (!api.isLicenseValid()) {
				Toast.makeText(this, R.string.msg_iemod, Toast.LENGTH_LONG)
						.show();
				return;
			} else {
				Intent voting = new Intent(this, Voting.class);
				startActivity(voting);
				break;
			}
		// Admin-Login
		case 2131099661:
			Intent login = new Intent(this, LoginAdmin.class);
			startActivity(login);
			break;
		// Umfrageliste
		case 2131099663:
			Intent intent = new Intent(this, SurveyList.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Sensorkommunikation starten
	 */
	private void startBackgroundService() {
		// The thread is a shared instance; a Java Thread can be started only once, so start is
		// called only in state NEW and a terminated thread is never restarted here.
		BackgroundThread bgt = BackgroundThread.getInstance(api, Main.this);

		if (bgt.getState() == Thread.State.NEW) {
			bgt.start();
		}
	}

	/**
	 * Lizenzschlüssel eintippen
	 */
	public void promptLicenseKey() {
		showLicenseKeyDialog(null);
	}

	/**
	 * Dialog anzeigen für Lizenzschlüssel-Eingabe
	 */
	private void showLicenseKeyDialog(String currentKey) {
		// The camera feature check below decides whether the scan button is added.
		final PackageManager packageManager = api.getPackageManager();

		final AlertDialog dialog = AppUtil.createDialog(this,
				getString(R.string.msg_entryLicKey));
		final EditText input = new EditText(this);
		if (currentKey != null) {
			input.setText(currentKey);
		}
		dialog.setView(input);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.option_validate),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Keys typed or confirmed here are checked with silent=false, so errors
						// are shown.
						checkLicense(input.getText().toString(), false);
					}
				});

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.option_cancel),
				new DialogInterface.OnClickListener() {
					// The listener is empty because an AlertDialog button click already dismisses
					// the dialog.
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		if (packageManager
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getString(R.string.option_scan_licence),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The scan result comes back through onActivityResult, which reopens
							// this dialog with the scanned key.
							ScanIntegrator scanIntegrator = new ScanIntegrator(
									Main.this);
							scanIntegrator.initiateScan();
						}
					});
		}

		dialog.show();
	}

	/**
	 * Lizenzschlüssel überprüfen
	 */
	private void checkLicense(String lic, boolean silent) {
		// An empty key starts no task and shows no dialog.
		if (TextUtil.isEmpty(lic))
			return;
		// The wait dialog must exist before the task starts because onLicenseResult dismisses it.
		waitDialog = getWaitDialog();
		if (tasks == null) {
			tasks = new TaskHolder();
		}
		// A new task replaces whatever was in the licensing slot.
		tasks.licensing = new LicenseTask(this, silent);
		tasks.licensing.execute(lic);
	}

	/**
	 * Lizenzschlüssel Dialog
	 */
	private ProgressDialog getLicenseDialog() {
		// An existing dialog is reused only while still showing; the new one is
		// indeterminate=false and cancelable=false, so Back cannot close it and only onInitResult
		// does.
		if (licenseDialog != null && licenseDialog.isShowing()) {
			return licenseDialog;
		} else {
			return ProgressDialog.show(this,
					getString(R.string.title_pleaseWait),
					getString(R.string.msg_lic), false, false);
		}
	}

	/**
	 * Warteanzeige einrichten
	 */
	private ProgressDialog getWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			return waitDialog;
		} else {
			return ProgressDialog.show(this,
					getString(R.string.title_pleaseWait),
					getString(R.string.msg_contactingServer), false, false);
		}
	}

	/**
	 * Überprüfung einleiten
	 */
	public void checkForUpdate() {
		// No dialog is shown during the version check; the result arrives through onUpdateResult.
		if (tasks == null) {
			tasks = new TaskHolder();
		}
		tasks.update = new UpdateTask(this);
		tasks.update.execute();
	}

	/**
	 * Ladebildschirm anzeigen
	 */
	private ProgressDialog getDownloadDialog() {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			return downloadDialog;
		} else {
			// Horizontal style with max 100 matches the percentage values DownloadTask publishes.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIcon(2131034122);
			progress.setTitle(getString(R.string.title_pleaseWait));
			progress.setMessage(getString(R.string.msg_download));
			progress.setIndeterminate(false);
			progress.setMax(100);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.show();
			return progress;
		}
	}

	/**
	 * Verarbeitet das Ergebnis der Lizenzprüfung durch Aktualisierung der
	 * UserDialoge.
	 * 
	 * @param licenseKey Der verwendete Lizenzschlüssel.
	 * @param response Die Antwort vom Server
	 * @param silent keine Fehlermeldungen anzeigen
	 */
	private void onLicenseResult(String licenseKey, LicenseResponse response,
			boolean silent) {
		// separate Task nicht mehr gebraucht
		tasks.licensing.detach();
		// The slot is cleared first so the holder no longer refers to a finished task.
		tasks.licensing = null;

		// alten Verbindungsdialog nicht mehr benötigt
		waitDialog.dismiss();

		// prüfen ob Antwort vom Server vorhanden, wenn nicht Verbindungsfehler
		if (response == null) {
			if (!silent) {
				Toast.makeText(this, R.string.msg_connerr,
						Toast.LENGTH_LONG).show();
			}
			return;
		}

		// fehlermeldung?
		String message = response.getMessage();
		// A non-empty server message counts as a refusal and stops before anything is stored.
		if (message != null && message.length() > 0) {
			if (!silent) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			return;
		}

		// Lizenzlaufzeit einstellen
		long validity = response.getValidity();
		// A zero or negative validity means no usable license; this toast is shown even when
		// silent is true.
		if (validity <= 0) {
			Toast.makeText(this, R.string.msg_invalidlic, Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Lizenzdaten speichern

		api.setLicenseInfo(response.getLicenseInfo());

		// Info, validity, key and settings are stored only after all three checks pass, so
		// onResume rechecks only a key that was once accepted.
		api.setValidity(validity);

		api.setLicenseKey(licenseKey);

		api.setSettings(response.getSettings());

		// Dialog mit Nachricht
		statusView.setText(String.format(getString(R.string.msg_licinsing_valid), api.getLicenseName(), api.formatDuration(validity)));
		// Here the duration is the validity from the response, while onResume shows expiry minus
		// the current time.
		statusView.setTextColor(0xff009900);
		Toast.makeText(
				this,
				String.format(getString(R.string.msg_licinsing_valid),
								api.getLicenseName(),
								api.formatDuration(response.getValidity())),
								Toast.LENGTH_LONG).show();
	}

	/**
	 * Verarbeitet den abgeschlossenen Download durch Beendigung des
	 * "bitte warten" Dialoges.
	 * @param file heruntergeladene APK oder null
	 */
	private void onDownloadFinished(File file) {
		// Slot and dialog are cleared before the file is checked, so every exit below leaves no
		// download pending.
		tasks.download.detach();
		tasks.download = null;
		downloadDialog.dismiss();

		// DownloadTask returns null for any failure during the transfer.
		if (file == null) {
			Toast.makeText(this, R.string.msg_invalidlic, Toast.LENGTH_LONG).show();
			return;
		}

		// An APK that fails the signature comparison is deleted before the user can install it.
		if (!isSignedLikeThisApp(file)) {
			file.delete();
			Toast.makeText(this, R.string.msg_invalidlic, Toast.LENGTH_LONG).show();
			return;
		}

		// The install screen is opened with a file URI and the package-archive MIME type.
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(install);
	}

	/**
	 * Prüft, ob die APK zu dieser App gehört und mit denselben Zertifikaten
	 * signiert ist.
	 */
	private boolean isSignedLikeThisApp(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		// The archive must parse, carry at least one signature and declare this app's own package
		// name.
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo own;
		try {
			own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		if (own.signatures == null || own.signatures.length == 0) {
			return false;
		}
		// Set equality ignores order but requires the same certificates on both sides: an app
		// signed with {A} rejects an archive signed with {A, B}.
		return new HashSet<Signature>(Arrays.asList(own.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
	}

	/**
	 * Verarbeitet das Ergebnis der Initialisierung.
	 * 
	 * @param retcode Ergebnis der Datensynchronisierung
	 */
	private void onInitResult(QUABEDEX.Returncode retcode) {
		tasks.init.detach();
		tasks.init = null;
		licenseDialog.dismiss();

		// Ergebnis der Datensynchronisierung melden
		switch (retcode) {
		case UPDATED:
			AppUtil.createDialog(Main.this,
			     getString(R.string.msg_datadir) + " " + AppUtil.getDataDir().getAbsolutePath())
			  .show();
			break;
		case ERROR:
			AppUtil
			   .createDialog(this, getString(R.string.msg_dirfailed)).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Bietet bei neuerer Version den Download an.
	 * 
	 * @param updateResult Ergebnis der Versionsprüfung
	 */
	private void onUpdateResult(UpdateResult updateResult) {
		this.tasks.update.detach();
		this.tasks.update = null;

		// The error flag also covers the already-latest case, so every outcome except a newer
		// version ends with a toast.
		if (updateResult.error) {
			Toast.makeText(this, updateResult.message, Toast.LENGTH_LONG).show();
			return;
		}

		// The revision number becomes a string because DownloadTask builds the file name from it.
		final String latest = updateResult.latestVersion + "";

		AlertDialog updateAvailableDialog = AppUtil.createDialog(this,
				getString(R.string.msg_upd_available));
		updateAvailableDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.option_yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The progress dialog is created before the task so onProgressUpdate has a
						// dialog to update.
						downloadDialog = getDownloadDialog();

						if (tasks == null) {
							tasks = new TaskHolder();
						}

						tasks.download = new DownloadTask((Main) Main.this);
						tasks.download.execute(latest);
					}
				});
		updateAvailableDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.option_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		updateAvailableDialog.show();
	}

	/**
	 * Download Hintergrundprozess
	 */
	static class DownloadTask extends AsyncTask<String, Integer, File> {
		private Main activity = null;

		public DownloadTask(Main activity) {
			this.activity = activity;
		}

		public void detach() {
			activity = null;
		}

		public void attach(Main activity) {
			this.activity = activity;
		}

		@Override
		protected File doInBackground(String... params) {
			// The revision becomes the file name, e.g. "2700" gives "qandroid_2700.apk" both on
			// the server and in the download folder.
			String revision = params[0];
			String apkName = "qandroid_" + revision + ".apk";

			File file = null;
			try {
				URL url = new URL("http://downloads.example/files/software/android/"
						+ apkName);
				// This connection is used only for the content length; url.openStream below opens
				// a second connection for the data.
				URLConnection conn = url.openConnection();
				conn.connect();

				int lengthOfFile = conn.getContentLength();

				// download the file
				InputStream input = new BufferedInputStream(url.openStream());

				file = new File(AppUtil.getDownloadDir().getAbsolutePath()
						+ "/" + apkName);
				// Any older file with the same name is removed before writing.
				if (file.exists()) {
					file.delete();
				}

				OutputStream output = new FileOutputStream(file);

				byte data[] = new byte[1024];
				long total = 0;
				int count;

				while ((count = input.read(data)) != -1) {
					total += count;
					// Progress is the percentage of bytes read so far, e.g. 51,200 of 102,400
					// publishes 50.
					publishProgress((int) (total * 100 / lengthOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception ex) {
				// On any exception the partial file is removed and null is returned, which
				// onDownloadFinished treats as failure.
				if (file != null && file.exists()) {
					file.delete();
				}
				return null;
			}

			return file;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread and writes into the activity's download dialog.
			activity.downloadDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(File file) {
			if (activity == null) {
				Log.w("DownloadTask", "onPostExecute() skipped -- no activity");
			} else {
				activity.onDownloadFinished(file);
			}

		}
	}

	/**
	 * Datensynchronisierung im Hintergrund
	 */
	static class InitTask extends AsyncTask<Void, Void, QUABEDEX.Returncode> {
		private Main activity = null;

		private QUABEDEX api = null;

		public InitTask(Main activity) {
			this.activity = activity;
			// The api reference is copied so doInBackground does not need the activity, which may
			// be detached at that time.
			this.api = activity.api;
		}

		public void detach() {
			activity = null;
		}

		public void attach(Main activity) {
			this.activity = activity;
		}

		@Override
		protected QUABEDEX.Returncode doInBackground(Void... params) {
			// Without a pending sync the task reports OK, which onInitResult treats as nothing to
			// show.
			if (api.needsSync()) {
				return api.syncData();
			} else {
				return QUABEDEX.Returncode.OK;
			}
		}

		@Override
		protected void onPostExecute(QUABEDEX.Returncode retcode) {
			if (activity == null) {
				Log.w("InitTask", "onPostExecute() skipped -- no activity");
			} else {
				activity.onInitResult(retcode);
			}

		}
	}

	/**
	 * Prüft im Hintergrund, ob eine neuere Version verfügbar ist
	 */
	static class UpdateTask extends AsyncTask<Void, Integer, UpdateResult> {
		private Main activity = null;

		public UpdateTask(Main activity) {
			this.activity = activity;
		}

		public void detach() {
			activity = null;
		}

		public void attach(Main activity) {
			this.activity = activity;
		}

		@Override
		protected UpdateResult doInBackground(Void... params) {
			// Every early return sets error and a message; only a newer revision returns with
			// latestVersion filled in.
			UpdateResult result = new UpdateResult();

			String latest = null;

			try {
				URL url = new URL(
						"http://downloads.example/files/software/android/latest.txt");
				HttpURLConnection urlc = (HttpURLConnection) url
						.openConnection();

				urlc.setRequestMethod("GET");
				urlc.setDoOutput(true);
				urlc.connect();

				BufferedReader readIn = new BufferedReader(
						new InputStreamReader(urlc.getInputStream()));
				// Only the first line of the response is read; an empty body yields null and the
				// error below.
				latest = readIn.readLine();
			} catch (IOException e) {
				result.error = true;
				result.message = activity.getString(R.string.msg_upd_cant_contactserver);

				return result;
			}

			if (latest == null) {
				result.error = true;
				result.message = activity
						.getString(2131361928);

				return result;
			}

			int latestVersion = 0;
			try {
				// A line such as "2700" parses to 2700; text that is not a whole number ends in
				// the error message.
				latestVersion = Integer.parseInt(latest);
			} catch (NumberFormatException ex) {
				result.error = true;
				result.message = activity
						.getString(2131361928);

				return result;
			}

			// 2669 ist die eigene Revision
			if (latestVersion <= 2669) {
				result.error = true;
				result.message = activity
						.getString(R.string.msg_upd_hasLatest);

				return result;
			}

			result.latestVersion = latestVersion;
			return result;
		}

		@Override
		protected void onPostExecute(UpdateResult result) {
			if (activity == null) {
				Log.w("UpdateTask", "onPostExecute() skipped -- no activity");
			} else {
				activity.onUpdateResult(result);
			}
		}
	}

	/**
	 * Lizenzprüfung im Hintergrund
	 */
	static class LicenseTask extends AsyncTask<String, Void, LicenseResponse> {
		private Main activity = null;
		private QUABEDEX api = null;
		private String licenseKey = null;
		/**
		 * Passed through to onLicenseResult to decide whether failures are shown.
		 */
		private boolean silent = true;

		public LicenseTask(Main activity, boolean silent) {
			this.activity = activity;
			this.api = activity.api;
			this.silent = silent;
		}

		public void detach() {
			activity = null;
		}

		public void attach(Main activity) {
			this.activity = activity;
		}

		@Override
		protected LicenseResponse doInBackground(String... params) {
			LicenseResponse response = null;
			// Without a key the response stays null, which onLicenseResult reports as a connection
			// error.
			if (params != null && params.length > 0) {
				// The key is kept in a field so onPostExecute can hand it to onLicenseResult for
				// storing.
				licenseKey = params[0];
				// The server receives the key together with the device and app details from the
				// application object and the own revision number.
				response = LicenseClient.check(licenseKey, 
				                  api.getDeviceId(),
				                  api.getDeviceName(),
				                  api.getManufacturer(),
				                  api.getModel(),
				                  api.getOsVersion(),
				                  api.getAppVersion(),
				                  api.getLocale(),
				                  2669);
			}
			return response;
		}

		@Override
		protected void onPostExecute(LicenseResponse response) {
			if (activity == null) {
				Log.w("LicensingTask", "onPostExecute() skipped -- no activity");
			} else {
				activity.onLicenseResult(licenseKey, response, silent);
			}
		}
	}
}
