/*
 * Fetches the survey list from the server set in the default preferences, shows it in a list, and
 * lets the admin download one survey or revoke the device license. Company, username and password
 * come from the launching intent and are kept in static fields, so the static and inner background
 * tasks can read them. SurveyListTask runs on every onCreate and fills the list. A tap leads
 * through a choice dialog, and if the survey folder already exists an overwrite prompt, to
 * SurveyDownloadTask. That task is handed across configuration changes by
 * onRetainNonConfigurationInstance and reattached in onCreate.
 */
package de.jalvivan.q.android.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.jalvivan.q.android.FileStructure;
import de.jalvivan.q.android.MainFrameCore;
import de.jalvivan.q.android.QUABEDEX;
import de.jalvivan.q.android.R;
import de.jalvivan.q.android.misc.AndroidDefaults;
import de.jalvivan.q.android.misc.Result;
import de.jalvivan.q.android.misc.RevokeCapiLicenseRequest;
import de.jalvivan.q.android.misc.ServerRequest;
import de.jalvivan.q.android.services.Licensing;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import quabedex.base.StringList;

public class AdminSurveyList extends Activity {
	/**
	 * Static and shared by every instance; written in onCreate and read on background threads by
	 * SurveyListTask and SurveyDownloadTask.
	 */
	private static String server;
	private static String company;
	private static String username;
	private static String password;

	private ProgressDialog pgDialog;
	private ListView lst_surveys;
	private SurveyListTask task;
	private SurveyDownloadTask downloadTask = null;
	private RevokeLicenseTask revokeLicenseTask = null;
	private MainFrameCore core;
	private FileStructure fileStructure;
	private ProgressDialog revokeLicenseProcessDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.surveys);
		core = ((QUABEDEX) getApplication()).getCore();
		fileStructure = FileStructure.INSTANCE;

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// With the empty default, new URL("") throws MalformedURLException, so the header keeps
		// its layout text and only a stack trace is printed.
		server = settings.getString("pref_key_server_url", "");
		TextView tv = (TextView) findViewById(R.id.survey_list_info_header);
		try {
			String host = new URL(server).getHost();
			tv.setText(getString(R.string.server_info) + " " + host);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		Bundle extras = getIntent().getExtras();
		// Without extras nothing is fetched and no dialog is shown, and the credential fields keep
		// whatever an earlier instance stored.
		if (extras == null)
			return;

		company = extras.getString("company");
		username = extras.getString("username");
		password = extras.getString("password");

		// Only a SurveyDownloadTask or null can come back here, because that is all
		// onRetainNonConfigurationInstance returns. Reattaching routes the task's onPostExecute to
		// this new instance. A fresh download dialog is needed since the old one belonged to the
		// destroyed activity.
		Object retained = getLastNonConfigurationInstance();

		if (retained instanceof SurveyDownloadTask) {
			downloadTask = (SurveyDownloadTask) retained;
			downloadTask.attach(this);
			pgDialog = showProgress();
		}

		// While a download is running, pgDialog is the download dialog. SurveyListTask then skips
		// dismissing it, so the list fetch cannot close it early.
		if (downloadTask == null)
			pgDialog = ProgressDialog.show(this, getString(R.string.please_wait),
					getString(R.string.receiving_data), true, false);

		task = new SurveyListTask();
		task.execute(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops the list task's onPostExecute from running against a destroyed
		// activity. The download task is deliberately left running so it can be retained.
		if (task != null)
			task.cancel(true);
		if (pgDialog != null && pgDialog.isShowing())
			pgDialog.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The license state is checked when the menu is built, so the unlicense entry appears only
		// if the app was licensed at that moment.
		if (Licensing.INSTANCE.isLicensed()) {
			menu.add(R.string.menu_unlicense).setIcon(R.drawable.ic_menu_seal);
		}
		menu.add(R.string.back).setIcon(R.drawable.ic_menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String title = item.getTitle().toString();
		// Items are matched by their displayed title, so the back and unlicense strings must
		// differ.
		if (title.equals(getString(R.string.back)))
			finish();
		else if (title.equals(getString(R.string.menu_unlicense)))
			callRevokeLicense();
		return true;

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching clears the task's reference to the instance being destroyed. Only the download
		// task is returned for reattachment.
		if (downloadTask != null)
			downloadTask.detach();
		else if (revokeLicenseTask != null)
			revokeLicenseTask.detach();
		return downloadTask != null ? downloadTask : null;
	}

	private void showChoiceDialog(final String survey) {
		final String s = getString(R.string.surveydownload);
		final CharSequence[] items = { s };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.whattodo)).setItems(items,
				(dialog, which) -> {
					// which indexes the one-element items array, so index 0 maps to the download
					// entry.
					if (items[which].toString().equals(s)) {
						handleSurveyDownload(survey);
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				(dialog, id) -> {
				});
		builder.create().show();
	}

	/**
	 * Reuses a dialog that is still showing. Otherwise it opens a non-cancelable one whose
	 * indeterminate flag is false.
	 */
	private ProgressDialog showProgress() {
		if (pgDialog != null && pgDialog.isShowing())
			return pgDialog;
		else
			return ProgressDialog.show(this, getString(R.string.please_wait),
					getString(R.string.survey_is_downloading), false, false);
	}

	/**
	 * The parameter shadows the field: callers pass the dialog they want reused if it is still on
	 * screen.
	 */
	private ProgressDialog showProgress(ProgressDialog pgDialog, String message) {
		if (pgDialog != null && pgDialog.isShowing())
			return pgDialog;
		else
			return ProgressDialog.show(this, getString(R.string.please_wait),
					message, false, false);
	}

	private void handleSurveyDownload(final String survey) {
		// For survey "abc" this checks <surveys>/abc; if it exists, the download proceeds only
		// after the user confirms the overwrite.
		File dataFolder = new File(fileStructure.surveys().getAbsolutePath() + "/" + survey);
		if (dataFolder.exists()) {
			AlertDialog alert = AndroidDefaults.getDefaultAlertDialog(this,
					getString(R.string.survey_overwrite_alert));
			alert.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.ok), (dialog, which) -> initiateSurveyDownload(survey));

			alert.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.cancel), (dialog, which) -> {
					});
			alert.show();
		} else
			initiateSurveyDownload(survey);
	}

	private void initiateSurveyDownload(String survey) {
		try {
			pgDialog = showProgress();
			downloadTask = new SurveyDownloadTask(this);
			downloadTask.execute(survey);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.connection_error),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on the UI thread from SurveyDownloadTask.onPostExecute and expects downloadTask and
	 * pgDialog to be set.
	 */
	private void onAsyncTaskFinished(String survey, boolean success) {
		downloadTask.detach();
		downloadTask = null;

		pgDialog.dismiss();

		if (success) {
			File mediaDownload = new File(fileStructure.surveys().getAbsolutePath()
					+ "/media/" + survey);
			// Media arriving in <surveys>/media/<survey> is moved to <media>/<survey>. File.delete
			// removes the <surveys>/media directory only if it is empty, so other content stays.
			if (mediaDownload.exists())
				mediaDownload.renameTo(new File(fileStructure.media()
						.getAbsolutePath()
						+ "/" + survey));
			new File(fileStructure.surveys().getAbsolutePath() + "/media")
					.delete();
		}
		Toast.makeText(this, success ? getString(R.string.transfer_successful)
				: getString(R.string.connection_error), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Static, so it keeps no implicit reference to the activity. The only link is the field that
	 * detach clears.
	 */
	protected static class RevokeLicenseTask extends
			AsyncTask<Void, Void, Result<RevokeCapiLicenseRequest>> {
		private AdminSurveyList activity;

		public RevokeLicenseTask(AdminSurveyList activity) {
			this.activity = activity;
		}

		@Override
		protected Result<RevokeCapiLicenseRequest> doInBackground(
				Void... params) {
			return Licensing.INSTANCE.getRevokeLicenseRequest(activity);
		}

		@Override
		protected void onPostExecute(
				Result<RevokeCapiLicenseRequest> result) {
			activity.onRevokeLicenseFinished(result);
		}

		public void detach() {
			activity = null;
		}

	}

	public void onRevokeLicenseFinished(final Result<RevokeCapiLicenseRequest> result) {
		revokeLicenseTask.detach();
		revokeLicenseTask = null;
		revokeLicenseProcessDialog.dismiss();
		String successMsg = getString(R.string.revoke_license_success);
		// A failed result shows the error text from the result; otherwise the success message is
		// shown.
		String msg = result.isError() ? result.getError() : successMsg;
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * mfc is captured in the constructor, so doInBackground reaches the core without touching the
	 * activity, which may be detached meanwhile.
	 */
	static class SurveyDownloadTask extends AsyncTask<String, Void, Boolean> {
		private AdminSurveyList activity;
		private MainFrameCore mfc;
		private String survey;

		public SurveyDownloadTask(AdminSurveyList activity) {
			this.activity = activity;
			this.mfc = activity.core;
		}

		public String getSurvey() {
			return survey;
		}

		public void detach() {
			activity = null;
		}

		public void attach(AdminSurveyList activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(String... surveys) {
			// With no argument the task reports false, which the activity shows as a connection
			// error; survey stays null.
			if (surveys == null || surveys.length <= 0)
				return false;
			survey = surveys[0];
			return mfc.downloadAndroidSurvey(surveys[0], server,
					company, username, password);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Hands the survey name and outcome to whichever activity instance is currently
			// attached.
			activity.onAsyncTaskFinished(survey, result);
		}

	}

	/**
	 * An inner class, it reads the outer activity's fields and views directly.
	 */
	private class SurveyListTask extends AsyncTask<Integer, Void, String[]> {

		@Override
		protected String[] doInBackground(Integer... params) {
			StringList sl = ServerRequest.getSurveyList(server, company,
					username, password);
			if (sl == null)
				return null;
			else
				return sl.getStrings();
		}

		@Override
		protected void onPostExecute(String[] surveys) {
			if (downloadTask == null)
				pgDialog.dismiss();
			// A null list means the request failed. An empty array still installs the empty list
			// and adds a no-studies toast.
			if (surveys == null) {
				Toast.makeText(AdminSurveyList.this,
						getString(R.string.connection_error),
						Toast.LENGTH_LONG).show();
				return;
			}
			lst_surveys = (ListView) findViewById(R.id.lst_surveys);
			lst_surveys.setAdapter(new SurveyListAdapter(AdminSurveyList.this,
					R.layout.list_item, surveys));
			lst_surveys.setOnItemClickListener((parent, view, position,
					id) -> {
						String survey = (String) lst_surveys
								.getItemAtPosition(position);
						showChoiceDialog(survey);
					});
			if (surveys.length == 0)
				Toast.makeText(AdminSurveyList.this,
						getString(R.string.no_studies), Toast.LENGTH_LONG)
						.show();
		}
	}

	/**
	 * Keeps its own reference to the array for getView and reuses convertView rows when the list
	 * recycles them.
	 */
	private class SurveyListAdapter extends ArrayAdapter<String> {
		String[] lst;

		SurveyListAdapter(Context context, int rowResID, String[] items) {
			super(context, rowResID, items);
			lst = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.list_item, parent, false);
			}

			TextView dt = (TextView) row.findViewById(R.id.li_label);

			dt.setText(lst[position]);

			return row;
		}
	}

	private void callRevokeLicense() {
		AlertDialog alert = AndroidDefaults.getDefaultAlertDialog(this,
				getString(R.string.revoke_license_warning));
		alert.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok), (dialog, which) -> startRevokeLicenseTask());

		alert.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel), (dialog, which) -> {});
		alert.show();
	}

	private void startRevokeLicenseTask() {
		// Passing the field lets a revoke dialog that is still showing be reused rather than
		// stacked.
		revokeLicenseProcessDialog = showProgress(revokeLicenseProcessDialog,
				getString(R.string.getting_license));
		revokeLicenseTask = new RevokeLicenseTask(this);
		revokeLicenseTask.execute();
	}
}
