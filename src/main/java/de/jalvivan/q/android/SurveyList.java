/*
 * Activity that lists the surveys returned by the MainFrameCore's resource access; tapping one
 * opens SurveyMainMenu with the trimmed name and closes this list. A single ArrayList is shared
 * with the adapter, so fetchSurveys refills it in place and updateSurveyList only notifies the
 * adapter. The options menu offers going back and, after a confirmation dialog, an external
 * storage migration check. MigrateTask runs that check in the background and then sets a migrated
 * flag in preferences; onDestroy cancels the task if one is set.
 */
package de.jalvivan.q.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.jalvivan.q.android.misc.ExternalStorageMigration;

import java.util.ArrayList;
import java.util.Arrays;

import quabedex.base.enums.USERROLE;
import quabedex.html.server.login.LoginID;

public class SurveyList extends Activity {

	private static final String BUNDLE_INTERVIEWER = "bInterviewer";

	/**
	 * The adapter holds this same instance, so it must be changed in place and never reassigned,
	 * or the adapter stops seeing updates.
	 */
	private final ArrayList<String> surveys = new ArrayList<>();
	private SurveyListAdapter adapter;
	private MigrateTask migrateTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.surveylist);
		// The list is filled before the adapter is built, and this relies on the application's
		// core having been created by init.
		fetchSurveys();

		final ListView lstSurveys = findViewById(R.id.lst_surveys);
		adapter = new SurveyListAdapter(this, R.layout.list_item, surveys);
		lstSurveys.setAdapter(adapter);
		// The item at the tapped position is the survey name string.
		lstSurveys.setOnItemClickListener(
				(parent, view, position, id) -> callMainIntent((String) lstSurveys.getItemAtPosition(position)));

	}

	public void fetchSurveys() {

		MainFrameCore core = ((QUABEDEX) getApplication()).getCore();
		LoginID tempLoginID = new LoginID("not_used", "not_used", "not_used","notUsed", "notUsed", USERROLE.full);
		// Clearing and refilling keeps the list the adapter holds; an empty result shows a toast
		// and leaves the list empty.
		surveys.clear();
		surveys.addAll(Arrays.asList(core.getResourceAccess().getSurveyList(tempLoginID).getStrings()));
		if (surveys.size() == 0) {
			Toast.makeText(this, getString(R.string.no_surveys), Toast.LENGTH_LONG).show();
		}
	}

	public void updateSurveyList() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.current_survey_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == R.id.currentSurveyListBackMenuItem) {

			finish();
		} else if (itemId == R.id.externalStorageMigrationMenuItem) {
			// The OK button runs the migration check directly on the UI thread, not through
			// MigrateTask.
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(getString(R.string.external_storage_migration_rational))
					.setPositiveButton(
							getString(R.string.ok),
							(dialog1, which) -> ExternalStorageMigration.INSTANCE.isThereDataToMigrate(this))
					.setNegativeButton(
							getString(R.string.cancel),
							(dialog1, which) -> {
							}).create();
			dialog.show();
		}

		// Both handled items still fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

	private class SurveyListAdapter extends ArrayAdapter<String> {

		/**
		 * This is the same list passed to super, read by position in getView.
		 */
		ArrayList<String> lst;

		SurveyListAdapter(Context context, int layoutID, ArrayList<String> lst) {
			super(context, layoutID, lst);
			this.lst = lst;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View itemView = convertView;
			// A recycled view is reused, and a new one is inflated only when none is given.
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(R.layout.list_item, parent, false);
			}

			TextView tv_label = itemView.findViewById(R.id.li_label);
			tv_label.setText(lst.get(position));

			return itemView;
		}
	}


	private void callMainIntent(String surveyName) {
		Intent i = new Intent(this, SurveyMainMenu.class);
		// The name is trimmed, so surrounding spaces in the listed name are not passed on.
		i.putExtra(getString(R.string.intent_survey), surveyName.trim());
		startActivity(i);

		// Finishing removes the list from the back stack, so going back from the survey menu does
		// not return here.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(migrateTask != null) {
			migrateTask.cancel(true);
		}
	}

	/**
	 * As a static nested class it holds no implicit activity reference, and attach swaps in the
	 * activity instance it uses.
	 */
	static class MigrateTask extends AsyncTask<Void, Void, Boolean> {
		private SurveyList surveyList;

		public MigrateTask(SurveyList surveyList) {
			this.surveyList = surveyList;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			ExternalStorageMigration.INSTANCE.isThereDataToMigrate(surveyList);
			return Boolean.TRUE;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(surveyList);
			// doInBackground always returns TRUE, so the flag is set after every completed run.
			sp.edit().putBoolean("pref_key_migrated", true).apply();
			super.onPostExecute(success);
		}

		public void attach(SurveyList sl) {
			this.surveyList = sl;
		}
	}
}
