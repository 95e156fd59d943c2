/*
 * Runs the menu screen for one survey, whose name must come in the launching intent. It shows
 * battery level and time, license state, the next case number, and counts of cancelled cases,
 * completed cases and their media. It starts a new interview, resumes or deletes a cancelled case,
 * or uploads data in a background task. The counts and the cancelled list are reloaded in onStart
 * and again after deletes and uploads. A running upload task outlives a configuration change:
 * onRetainNonConfigurationInstance detaches it and hands it on in a TaskData holder, and onCreate
 * reattaches it and reopens the progress dialog.
 */
package de.jalvivan.q.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.jalvivan.q.android.misc.AndroidDefaults;
import de.jalvivan.q.android.services.Licensing;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.QDataInfo;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.filesystem.DataFile;
import quabedex.base.filesystem.DataIdentifier;
import quabedex.base.filesystem.FileDataManager;
import quabedex.base.json.model.DatafileDescriptor;

/**
 * The controls call the public call* methods with a View argument. Those methods use
 * cancelledList, spinner and the two counters, which onStart fills through the load methods.
 */
public class SurveyMainMenu extends Activity {
	private Spinner spinner;
	private MainFrameCore core;
	private QUABEDEX ctxt;

	/**
	 * Kept in the same order as the spinner entries, so a spinner position is also an index into
	 * this list.
	 */
	LinkedList<QDataInfo> cancelledList;
	private TextView tvBattery;
	private TextView tvClock;
	private BroadcastReceiver myBatteryReceiver;
	private String survey;
	private TaskData taskdata = null;
	/**
	 * Percent from 0 to 100, or -1 until the first battery broadcast has been read.
	 */
	private int batteryLevel;
	/**
	 * Progress dialog of the current upload; null until an upload starts or is reattached.
	 */
	private ProgressDialog process = null;
	private int numCompleted;
	private int numCancelled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.survey_menu);

		ctxt = (QUABEDEX) getApplication();
		core = ctxt.getCore();

		// get survey name
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.survey = extras.getString(getString(R.string.intent_survey));
		}
		// Without a survey name the method stops here, before the battery receiver is registered
		// and before the battery and clock views are looked up.
		if (this.survey == null) {
			return;
		}
		core.setSurveyName(this.survey);

		// reattach a still running upload task
		this.taskdata = (TaskData) getLastNonConfigurationInstance();
		// The task only exists if an upload was still running when the previous instance was torn
		// down; it gets the new activity and a progress dialog again.
		if (this.taskdata != null && this.taskdata.uploadDataTask != null) {
			this.taskdata.uploadDataTask.attach(this);
			this.process = this.showProgress();
		}

		// watch battery status
		this.myBatteryReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction()
						.equals(Intent.ACTION_BATTERY_CHANGED)) {
					// Getting the battery level
					int batLevel = intent.getIntExtra(
							BatteryManager.EXTRA_LEVEL, 0);
					int scale = intent.getIntExtra(
							BatteryManager.EXTRA_SCALE, 100);
					// Integer percent, e.g. level 45 on scale 50 gives 45 * 100 / 50 = 90. The
					// scale defaults to 100, so a missing scale treats the level as a percent.
					SurveyMainMenu.this.batteryLevel = batLevel * 100
							/ scale;
					SurveyMainMenu.this.tvBattery
							.setText(getText(R.string.battery)
									.toString()
									+ SurveyMainMenu.this.batteryLevel + "%");
					// The clock text is only updated here, so it changes only when a battery
					// broadcast arrives.
					Calendar c = java.util.Calendar.getInstance();
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					SurveyMainMenu.this.tvClock.setText(dateFormat.format(c
							.getTime()));
				}
			}
		};
		this.tvBattery = findViewById(R.id.battery);
		this.tvClock = findViewById(R.id.clock);
		// -1 marks the level as unknown, so callStartSurveyIntent skips its low-battery warning
		// until a reading exists.
		this.batteryLevel = -1;
		this.registerReceiver(this.myBatteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

	}

	@Override
	protected void onStart() {
		TextView overviewlicense = findViewById(R.id.survey_main_menu_license);
		TextView overviewlfd = findViewById(R.id.survey_main_menu_lfd);

		// Licensing
		overviewlicense.setText(R.string.survey_main_menu_license);
		// Red marks "not licensed". It is turned green, and the next case number is set, only when
		// licensing reports a valid license.
		overviewlicense.setBackgroundColor(0xFF990000);
		if (Licensing.INSTANCE.isLicensed()) {
			overviewlicense.setText(this
					.getString(R.string.survey_main_menu_licensed_to)
					+ " "
					+ Licensing.INSTANCE.getLicenseExpiringTimestamp()
							.toGMTString());
			overviewlicense.setBackgroundColor(0xFF009900);

			long nextLfd = this.ctxt.getLfd().longValue();
			long range = 9999;
			try {
				long lastLfd = this.core.getResourceAccess().getCurrentLfd(
						this.survey);
				// The stored last case number is used only if it lies in [nextLfd, nextLfd +
				// 9999). E.g. app value 10000 with last 10042 shows 10043, while last 5 is out of
				// range and shows 10001.
				if (lastLfd >= nextLfd && lastLfd < nextLfd + range) {
					nextLfd = lastLfd;
				}
				overviewlfd.setText(this.getString(R.string.next_case) + ": "
						+ (nextLfd + 1));
			} catch (Exception e) {
				// Any failure to read the last case number shows "?" instead of a number.
				overviewlfd.setText(this.getString(R.string.next_case) + ": ?");
			}
		}

		((TextView) SurveyMainMenu.this
				.findViewById(R.id.survey_main_menu))
				.setText(String.format("%s: %s (%s)",
						getString(R.string.survey_main_menu), this.survey,
						this.core.getResourceAccess()
								.getSurveySettings(this.survey).getTitle()));

		// Reloading on every start keeps the counts current when the user returns from an
		// interview or another screen.
		this.loadCancelledData();
		this.loadCompletedData();

		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// The receiver is null if onCreate returned early without a survey name, or if it was
		// already unregistered.
		if (this.myBatteryReceiver != null) {
			this.unregisterReceiver(this.myBatteryReceiver);
			this.myBatteryReceiver = null;
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.back).setIcon(R.drawable.ic_menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The back item is added without an id, so it is recognized by comparing its title with
		// the same string resource.
		if (item.getTitle().toString().equals(getString(R.string.back))) {
			SurveyMainMenu.this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The task drops its activity reference so the finishing instance is not held. The
		// returned holder comes back through getLastNonConfigurationInstance in the next onCreate.
		if (this.taskdata != null && this.taskdata.uploadDataTask != null) {
			this.taskdata.uploadDataTask.detach();
		}
		return this.taskdata;
	}

	private ProgressDialog showProgress() {
		ProgressDialog result = this.process;
		// An already visible dialog is reused, so reattaching or starting an upload never stacks
		// two dialogs. A new one is not cancelable.
		if (result == null || !result.isShowing()) {
			result = ProgressDialog
					.show(SurveyMainMenu.this,
							SurveyMainMenu.this
									.getString(R.string.please_wait),
							SurveyMainMenu.this
									.getString(R.string.uploading),
							false, false);
		}
		return result;
	}

	/**
	 * Called from UploadDataTask.onPostExecute only when an activity is attached. It clears the
	 * task from the holder so a later configuration change does not carry a finished task, then
	 * refreshes the counts and shows all result messages in one toast.
	 */
	private void onAsyncTaskFinished(
			@SuppressWarnings("rawtypes") AsyncTask task,
			List<String> messages) {
		if (task instanceof UploadDataTask) {
			this.taskdata.uploadDataTask.detach();
			this.taskdata.uploadDataTask = null;

			this.loadCancelledData();
			this.loadCompletedData();

			this.process.dismiss();

			String toastText = "";
			boolean isFirst = true;
			// Messages are joined with line breaks between them, e.g. ["a", "b"] becomes "a\nb".
			// An empty list gives an empty toast.
			for (String message : messages) {
				if (isFirst) {
					isFirst = false;
				} else {
					toastText = toastText.concat("\n");
				}
				toastText = toastText.concat(message);
			}
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	private void loadCancelledData() {
		// load data retrieved from an earlier session
		this.cancelledList = this.core.getCancelledList(this.survey);

		// update GUI
		this.numCancelled = this.cancelledList.size();
		((TextView) this.findViewById(R.id.num_cancelled)).setText("" + this.numCancelled);
		this.spinner = this.findViewById(R.id.spn_choice);
		Button btnResume = this.findViewById(R.id.btn_resume);
		Button btnDelete = this.findViewById(R.id.btn_delete);
		// With no cancelled cases, the spinner and the resume and delete buttons are hidden, so
		// the call* methods that index the spinner cannot be triggered.
		if (this.numCancelled <= 0) {
			this.spinner.setVisibility(View.GONE);
			btnResume.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
		} else {
			this.spinner.setVisibility(android.view.View.VISIBLE);
			btnResume.setVisibility(android.view.View.VISIBLE);
			btnDelete.setVisibility(android.view.View.VISIBLE);
			LinkedList<String> list = new LinkedList<>();
			for (QDataInfo qdi : this.cancelledList) {
				String prefix = "";
				// Cases with respid "test" get a "TEST " prefix. An entry reads like "[endDate]
				// TEST 42".
				if (qdi.respid.equals("test")) {
					prefix = "TEST ";
				}
				list.add(String.format("[%s] %s%s", qdi.endDate, prefix,
						qdi.lfd));
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
					this, android.R.layout.simple_spinner_item, list);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.spinner.setAdapter(dataAdapter);

		}

	}

	/**
	 * Counts completed cases, then sums their captured audio, video, photo and misc files. Each
	 * case is queried once per media type, and the totals are shown as "audio | video | photo |
	 * misc".
	 */
	private void loadCompletedData() {
		List<DataIdentifier> cmpllist = this.core.getResourceAccess()
				.getCmplDIList(this.survey);
		this.numCompleted = cmpllist.size();
		((TextView) this.findViewById(R.id.num_datasets)).setText(String.valueOf(this.numCompleted));
		int audios = 0;
		int videos = 0;
		int photos = 0;
		int others = 0;
		for (DataIdentifier di : cmpllist) {
			audios += this.core
					.getResourceAccess()
					.getCapturedMediaFileList(this.survey, MEDIA_TYPE.audio,
							di.lfd).size();
			videos += this.core
					.getResourceAccess()
					.getCapturedMediaFileList(this.survey, MEDIA_TYPE.video,
							di.lfd).size();
			photos += this.core
					.getResourceAccess()
					.getCapturedMediaFileList(this.survey, MEDIA_TYPE.photo,
							di.lfd).size();
			others += this.core
					.getResourceAccess()
					.getCapturedMediaFileList(this.survey, MEDIA_TYPE.misc,
							di.lfd).size();
		}
		((TextView) this.findViewById(R.id.num_media)).setText(String.format(
				"%d | %d | %d | %d", audios, videos, photos, others));
	}

	public void callStartSurveyIntent(View view) {
		CheckBox cbTestmode = this.findViewById(R.id.cb_testmode);

		Intent i = new Intent(this, Interview.class);
		i.putExtra("testmode", cbTestmode.isChecked());

		// Only a known level below 30 percent asks for confirmation. This menu finishes only when
		// the interview is actually started.
		if (this.batteryLevel >= 0 && this.batteryLevel < 30) {
			AlertDialog warnDialog = AndroidDefaults.getDefaultAlertDialog(
					this, this.getString(R.string.battery_low) + " ("
							+ this.batteryLevel + "%)");
			warnDialog.setTitle(this.getString(R.string.proceed));
			warnDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					this.getString(R.string.yes),
					(DialogInterface.OnClickListener) (dialog, which) -> {
						// proceed to starting the survey
						SurveyMainMenu.this.startActivity(i);
						SurveyMainMenu.this.finish();
					});
			warnDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					this.getString(R.string.no),
					(DialogInterface.OnClickListener) (dialog, which) -> {
						// do noting
					});
			warnDialog.show();
		} else {
			this.startActivity(i);
			this.finish();
		}
	}

	/**
	 * Resumes the cancelled case selected in the spinner. The position indexes cancelledList,
	 * which matches the spinner order, and the interview receives the case's respid with the
	 * resume flag.
	 */
	public void callResumeCancelled(View view) {
		LinkedList<QDataInfo> list = this.cancelledList;
		int pos = this.spinner.getSelectedItemPosition();
		QDataInfo qdi = list.get(pos);
		String respid = qdi.respid;
		Intent i = new Intent(this, Interview.class);
		i.putExtra("resume", true);
		i.putExtra("respid", respid);
		SurveyMainMenu.this.startActivity(i);
		SurveyMainMenu.this.finish();
	}

	public void callDeleteCancelled(View view) {
		LinkedList<QDataInfo> list = this.cancelledList;
		int pos = this.spinner.getSelectedItemPosition();
		// Captured as final for the dialog callback, so the case chosen when the dialog opened is
		// deleted even if the selection changes later.
		final QDataInfo qdi = list.get(pos);
		AlertDialog warnDialog = AndroidDefaults.getDefaultAlertDialog(
				this, this.getString(R.string.dataset_delete_question));
		warnDialog.setTitle(this.spinner.getSelectedItem().toString());
		warnDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				this.getString(R.string.yes),
				(DialogInterface.OnClickListener) (dialog, which) -> {
					// The list and spinner are reloaded only after a successful move, and a toast
					// reports the result either way.
					boolean deleted = SurveyMainMenu.this.core
							.moveDatafileToDeletedFolder(qdi.filename);
					int msgId = R.string.dataset_not_deleted;
					if (deleted) {
						msgId = R.string.dataset_deleted;
						SurveyMainMenu.this.loadCancelledData();
					}
					Toast.makeText(SurveyMainMenu.this, msgId,
							Toast.LENGTH_LONG).show();
				});
		warnDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				this.getString(R.string.no),
				(DialogInterface.OnClickListener) (dialog, which) -> {
					// do noting
				});
		warnDialog.show();

	}

	/**
	 * Uploads the collected datasets to the configured server.
	 */
	public void callUploadData(View view) {
		// upload completed datasets and include cancelled ones?
		int numberOfDatasets = this.numCompleted + this.numCancelled;
		if (numberOfDatasets == 0) {
			Toast.makeText(
					this,
					R.string.no_data_for_upload,
					Toast.LENGTH_LONG).show();
			return;
		}
		AlertDialog warnDialog = AndroidDefaults.getDefaultAlertDialog(
				this, this.getString(R.string.upload));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Completed datasets are always uploaded, so this box is fixed as checked. Only the
		// cancelled-cases box changes the request, through the task's withBrk flag.
		CheckBox cb_datasets = new CheckBox(this);
		cb_datasets.setText(R.string.num_datasets);
		cb_datasets.setChecked(true);
		cb_datasets.setClickable(false);
		layout.addView(cb_datasets);
		CheckBox cb_breakoffs = new CheckBox(this);
		cb_breakoffs.setText(R.string.num_cancelled);
		layout.addView(cb_breakoffs);
		warnDialog.setView(layout);
		warnDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				this.getString(R.string.upload),
				(DialogInterface.OnClickListener) (dialog, which) -> {
					// The dialog is shown and assigned to process before the task starts, because
					// the task's progress updates and onAsyncTaskFinished both use it.
					SurveyMainMenu.this.process = SurveyMainMenu.this
							.showProgress();
					if (SurveyMainMenu.this.taskdata == null) {
						SurveyMainMenu.this.taskdata = new TaskData();
					}
					SurveyMainMenu.this.taskdata.uploadDataTask = new UploadDataTask(
							SurveyMainMenu.this, cb_breakoffs.isChecked());
					SurveyMainMenu.this.taskdata.uploadDataTask
							.execute(SurveyMainMenu.this.core
									.getSurveyName());
				});
		warnDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				this.getString(R.string.cancel),
				(DialogInterface.OnClickListener) (dialog, which) -> {
					// do noting
				});
		warnDialog.show();

	}

	/**
	 * Static, so it holds no hidden reference to an activity. The activity field is swapped by
	 * attach and detach across configuration changes, while the core and the application context
	 * stay valid for the background work.
	 */
	static class UploadDataTask extends AsyncTask<String, Void, List<String>> {
		private final boolean withBrk;
		private SurveyMainMenu activity;
		private MainFrameCore mainFrameCore;
		private final Context appContext;

		public UploadDataTask(SurveyMainMenu activity, boolean withBrk) {
			this.withBrk = withBrk;
			this.activity = activity;
			this.mainFrameCore = activity.core;
			this.appContext = activity.getApplicationContext();
		}

		public void detach() {
			this.activity = null;
		}

		public void attach(SurveyMainMenu activity) {
			this.activity = activity;
		}

		@Override
		protected List<String> doInBackground(String... params) {
			List<String> result = new LinkedList<>();
			// A missing survey argument ends with a single message and no upload.
			if (params == null || params.length <= 0) {
				result.add("unknown survey");
			} else {
				List<String> caseIds = new LinkedList<>();
				// Case ids are taken from the data file names before any upload. A failure to list
				// the files aborts the whole upload with one message.
				try {
					List<DataFile> cmplList = this.mainFrameCore
							.getResourceAccess().getDataFileList(
									params[0], this.withBrk);
					for (DataFile df : cmplList) {
						String lfd = FileDataManager
								.getLfdByFilename(df.name);
						caseIds.add(lfd);
					}
				} catch (IOException e) {
					result.add("error retrieving completed datasets");
					return result;
				}

				final int size = caseIds.size();
				int index = 0;
				for (String lfd : caseIds) {
					// The count shown is the number of cases finished before this one, e.g. 3
					// cases show 0 / 3, 1 / 3, 2 / 3.
					final int progress = index++;
					final SurveyMainMenu current = this.activity;
					if (current != null) {
						current.runOnUiThread(() -> {
							// The activity is read again on the UI thread because it may have been
							// detached after the runnable was posted.
							SurveyMainMenu shown = UploadDataTask.this.activity;
							if (shown != null && shown.process != null
									&& shown.process.isShowing()) {
								shown.process.setMessage(String.format(
										"%s (%d / %d)",
										shown.getString(R.string.uploading),
										progress, size));
							}
						});
					}
					List<File> filesToRemove = new LinkedList<>();
					File zippedCaseData = this.mainFrameCore
							.getResourceAccess().getDataZip(params[0],
									lfd, filesToRemove);
					// A case that cannot be packed is reported and skipped; the remaining cases
					// are still processed.
					if (zippedCaseData == null) {
						result.add("error while packing case " + lfd);
						continue;
					}

					// packing succeeded, now submit zip to the configured server
					String urlString = PreferenceManager
							.getDefaultSharedPreferences(this.appContext)
							.getString("pref_key_server_url", "");
					boolean successful = this.mainFrameCore
							.sendAndroidDataZip(params[0], lfd,
									zippedCaseData, urlString);
					if (successful) {
						result.add("uploading case " + lfd
								+ " successful!");

						// move uploaded case files to the data folder
						for (File file : filesToRemove) {
							this.mainFrameCore
									.getResourceAccess()
									.moveFileToDataFolder(params[0],
											lfd, new DatafileDescriptor(file),
											true);

							// if empty remove case directory
							File parent = file.getParentFile();
							if (parent != null) {
								File[] children = parent
										.listFiles();
								if (children.length == 0) {
									parent.delete();
								}
							}
						}

					} else {
						result.add("uploading case " + lfd
								+ " failed!");
					}

					// remove archived data
					zippedCaseData.delete();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final List<String> messages) {
			// When no activity is attached, e.g. during a configuration change, the results are
			// only logged and no toast is shown.
			if (this.activity == null) {
				Log.w("UploadDataTask",
						"onPostExecute() skipped -- no activity");
			} else {
				this.activity.onAsyncTaskFinished(this, messages);
			}
		}

	}

	/**
	 * Holder passed through the configuration change so a running upload task reaches the next
	 * activity instance.
	 */
	private static class TaskData {
		public UploadDataTask uploadDataTask = null;
	}

}
