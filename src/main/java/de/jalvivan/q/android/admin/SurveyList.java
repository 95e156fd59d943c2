package de.jalvivan.q.android.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.jalvivan.q.android.QUABEDEX;
import de.jalvivan.q.android.R;

import java.io.File;
import java.io.IOException;

import unnamed.ResponseWriter;
import unnamed.ServerRequests;
import unnamed.SurveyApi;
import unnamed.Utils;

/**
 * Activity displaying a list of remote surveys. Upon selection of a survey its statistics can be
 * opened, or it can be downloaded to the device.
 */
public class SurveyList extends Activity {

    /**
     * Started in onCreate only when the intent carries extras. Cancelled in onDestroy, so its
     * onPostExecute never runs against a destroyed activity.
     */
    private SurveyListLoadTask listTask;
    /**
     * Non-null only while a download runs. It is handed across configuration changes through
     * onRetainNonConfigurationInstance and cleared again in finishDownload.
     */
    private SurveyDownloadTask downloadTask = null;

    private SurveyApi surveyApi;
    private ListView surveyListView;
    private ProgressDialog progressDialog;
    private ProgressDialog listDialog;

    private QUABEDEX quabeDex;
    /**
     * The static SurveyDownloadTask reads these fields without an activity instance, which only
     * works because they are static. Every onCreate overwrites them for all instances.
     */
    private static String serverUrl;
    private static String company;
    private static String username;
    private static String password;

    /**
     * Called when the activity is first created. Reads the login data, sets the layout and starts
     * loading the survey list.
     *
     * @param savedInstanceState Bundle with previous state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_list_activity);

        // The application object must be a QUABEDEX. It supplies the SurveyApi that the download task
        // copies.
        quabeDex = (QUABEDEX) getApplication();
        surveyApi = quabeDex.getSurveyApi();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // An unset preference yields an empty server URL, which is passed on to the server
        // requests unchanged.
        serverUrl = prefs.getString("pref_key_server_url", "");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            company = extras.getString("company");
            username = extras.getString("username");
            password = extras.getString("password");

            // Returns what onRetainNonConfigurationInstance handed back before the recreation, or
            // null on a fresh start.
            downloadTask = (SurveyDownloadTask) getLastNonConfigurationInstance();
            if (downloadTask != null) {
                // activity was killed and recreated during download, re-attach the running task to this activity
                downloadTask.attach(this);
                // Dialog was lost also, so create a new one
                progressDialog = showProgressDialog();
            }

            // Indeterminate and not cancelable, so the user cannot dismiss it. showSurveys
            // dismisses it when the list request finishes, whatever the outcome.
            listDialog = ProgressDialog.show(this, getString(R.string.iLoading), getString(R.string.iLoadingData), true, false);
            listTask = new SurveyListLoadTask();
            listTask.execute(0);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After cancel, AsyncTask skips onPostExecute, so showSurveys never touches this activity
        // once it is gone.
        if (listTask != null)
            listTask.cancel(true);
        if (listDialog != null && listDialog.isShowing())
            listDialog.dismiss();
    }

    /**
     * Creates the context menu for this activity.
     *
     * @param menu The menu for the topbar
     * @return True if the menu was opened and shown successfully
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No item id is assigned. onOptionsItemSelected recognizes the item by its title text.
        menu.add(R.string.mnuClose).setIcon(R.drawable.exit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by title, so the strings here and in onCreateOptionsMenu must stay
        // identical.
        String command = item.getTitle().toString();

        if (command.equals(getString(R.string.mnuClose)))
            finish();

        // Every selection is reported as handled, including titles that match nothing.
        return true;
    }

    /**
     * Save the download task in case this activity gets killed (i.e. because of a device rotation).
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detach so the retained task holds no reference to the activity being destroyed. The new
        // instance calls attach in onCreate.
        if (downloadTask != null)
            downloadTask.detach();
        return downloadTask;
    }

    /**
     * Shows a set of actions when a user pressed on an item in the list
     *
     * @param survey Name/id of the survey the user selected
     */
    private void showActionDialog(final String survey) {
        final String statisticsLabel = getString(R.string.mnuStatistics);
        final String downloadLabel = getString(R.string.mnuDownload);

        final CharSequence[] actions =
                {statisticsLabel, downloadLabel};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.mnuSelectAction));
        builder.setItems(actions, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int action) {
                // The clicked index is mapped back to its label, and the label decides the action.
                // Index and action therefore stay paired through the actions array.
                String selectedAction = actions[action].toString();

                if (selectedAction.equals(statisticsLabel))
                    openStatistics(survey);
                else if (selectedAction.equals(downloadLabel))
                    confirmDownload(survey);

            }

        });
        builder.setNegativeButton(getString(R.string.mnuCancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing todo here
                    }

                });

        builder.create().show();
    }

    /**
     * Show a progress dialog while this activity does its asynchronous work.
     */
    private ProgressDialog showProgressDialog() {
        // Reuses a dialog that is still showing, so a new download or a re-attach does not stack
        // dialogs. The new dialog is not cancelable.
        if (progressDialog == null || !progressDialog.isShowing()) {
            return ProgressDialog.show(this, getString(R.string.iLoading), getString(R.string.iDownloading), false, false);
        } else {
            return progressDialog;
        }
    }

    /**
     * Ask the user if she really wants to overwrite the selected file
     *
     * @param surveyName Name of the survey selected by the user
     */
    private void confirmDownload(final String surveyName) {
        // The survey is stored as a file named after the survey, directly in the survey directory.
        // If that file exists, the user must confirm overwriting it.
        File targetSurvey = new File(Utils.getSurveyDirectory().getAbsolutePath() + "/" + surveyName);

        if (targetSurvey.exists()) {
            AlertDialog dialog = Utils.createAlertDialog(this, getString(R.string.iFileExists));

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.mnuOK), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    startDownload(surveyName);
                }

            });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.mnuCancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Nothing todo here - downloading is canceled
                }


            });

            dialog.show();

        } else {
            startDownload(surveyName);
        }
    }

    /**
     * Downloads the selected survey.
     *
     * @param surveyName User-selected survey we want downloaded
     */
    private void startDownload(String surveyName) {
        try {
            // Shown before the task starts, so finishDownload finds a dialog to dismiss.
            progressDialog = showProgressDialog();
            downloadTask = new SurveyDownloadTask(this);
            downloadTask.execute(surveyName);

        } catch (Exception e) {
            // Only exceptions thrown while starting the task land here. Download failures arrive
            // through finishDownload.
            Toast.makeText(SurveyList.this, getString(R.string.iError), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Opens the statistics activity for the given survey
     *
     * @param surveyName User-selected survey we want to display
     */
    private void openStatistics(String surveyName) {
        Intent intent = new Intent(SurveyList.this, SurveyStatistics.class);
        // Keys must match those read in SurveyStatistics.onCreate. Values are trimmed of
        // surrounding whitespace.
        intent.putExtra("company", company.trim());
        intent.putExtra("username", username.trim());
        intent.putExtra("password", password.trim());
        intent.putExtra("survey", surveyName.trim());
        startActivity(intent);
    }

    /**
     * Utility class to show the downloaded survey names in a listview
     */
    class SurveyNameAdapter extends ArrayAdapter<String> {
        String[] surveys;

        SurveyNameAdapter(Context context, int textViewResourceId, String[] items) {
            super(context, textViewResourceId, items);
            // Holds the same array the adapter was built with, so getView indexes the adapter's
            // own items.
            surveys = items;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Inflate only when no recycled row view is offered. Otherwise the recycled view is
            // reused and only its text is replaced.
            if (convertView == null) {
                LayoutInflater li = getLayoutInflater();
                convertView = li.inflate(R.layout.survey_list_item, parent, false);
            }

            TextView surveyName = (TextView) convertView.findViewById(R.id.survey_name);
            surveyName.setText(surveys[position]);
            return convertView;
        }

    }

    /**
     * Asynchronous Task downloading the server's available surveys.
     */
    class SurveyListLoadTask extends AsyncTask<Integer, Void, String[]> {

        @Override
        protected String[] doInBackground(Integer... params) {
            return loadSurveys(params);
        }

        /**
         * Returns a list of survey names found on the given server
         */
        protected String[] loadSurveys(Integer... params) {
            // A null writer means the request failed. It becomes a null result rather than an
            // empty list.
            ResponseWriter writer = ServerRequests.requestSurveys(serverUrl, company, username, password);

            String[] result;

            if (writer == null) {
                result = null;
            } else {
                result = writer.getLines();
            }

            return result;
        }

        protected void onPostExecute(String[] result) {
            showSurveys(result);
        }

        /**
         * Displays the downloaded list of survey names
         */
        protected void showSurveys(String[] rawSurveys) {
            // Dismissed first, so the dialog closes on success and failure alike.
            listDialog.dismiss();

            // Null signals a failed request, while an empty array is a valid, empty list.
            if (rawSurveys == null) {
                // An error occured during server communication
                Toast.makeText(SurveyList.this, getString(R.string.iError), Toast.LENGTH_LONG)
                        .show();
            } else {
                surveyListView = (ListView) findViewById(R.id.layout_list);
                surveyListView.setAdapter(new SurveyNameAdapter(SurveyList.this, R.layout.survey_list_item, rawSurveys));

                surveyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter holds strings, so the item is the survey name shown in the
                        // row.
                        String survey = (String) surveyListView.getItemAtPosition(position);
                        showActionDialog(survey);
                    }
                });

                // An empty list still gets its adapter and click listener. The user only gets a
                // notice.
                if (rawSurveys.length == 0) {
                    Toast.makeText(SurveyList.this, getString(R.string.iNoSurveysAvailable), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asynchronously downloads the requested survey from the server and saves it to the device.
     */
    static class SurveyDownloadTask extends AsyncTask<String, Void, Boolean> {

        /**
         * The class is static, so it reaches the activity only through this field, which attach
         * and detach swap across a configuration change.
         */
        private SurveyList activity;
        private SurveyApi surveyApi;
        private String surveyName;

        public SurveyDownloadTask(SurveyList activity) {
            this.activity = activity;
            // Copied at construction, so the background download does not need the activity, which
            // may be detached in the meantime.
            this.surveyApi = activity.surveyApi;
        }

        public void detach() {
            activity = null;
        }

        public void attach(SurveyList activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return downloadSurvey(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        /**
         * Downloads the selected survey and saves it to the device
         */
        protected Boolean downloadSurvey(String... params) {
            // Without a survey name the task reports failure instead of calling the API.
            if (params == null || params.length <= 0) {
                return false;
            } else {
                // Kept for handleResult, which passes it on to finishDownload to locate the
                // downloaded media.
                surveyName = params[0];
                return surveyApi.downloadSurvey(surveyName, serverUrl, company, username, password);
            }
        }

        /**
         * Passes the result to the attached activity
         *
         * @param success Success indicator of this task
         */
        protected void handleResult(Boolean success) {
            // Runs on the UI thread after the download. The activity attached at that moment
            // receives the result, so a task must be attached by then.
            activity.finishDownload(this, surveyName, success);
        }

    }

    /**
     * Cleans up media content, notifies the user of success or failure
     *
     * @param task       Task which initiated this call
     * @param surveyName Name of downloaded survey, used to determine the actual location on the
     *                   file system
     * @param success    Success indicator of this task
     */
    private void finishDownload(AsyncTask<String, Void, Boolean> task, String surveyName, boolean success) {
        // Clearing the field means onRetainNonConfigurationInstance retains nothing once the
        // download is over.
        downloadTask.detach();
        downloadTask = null;
        progressDialog.dismiss();

        if (success) {
            // Move the downloaded media to the other media
            File sourceMedia = new File(Utils.getSurveyDirectory().getAbsolutePath() + "/media/" + surveyName);
            if (sourceMedia.exists()) {
                File targetMedia = new File(Utils.getRootDirectory() + "/media/" + surveyName);
                // The move happens only when both resolved paths lie below their media directory.
                // A name containing ".." that resolves elsewhere is left where it is.
                if (isInsideDirectory(new File(Utils.getSurveyDirectory().getAbsolutePath() + "/media"), sourceMedia)
                        && isInsideDirectory(new File(Utils.getRootDirectory() + "/media"), targetMedia)) {
                    sourceMedia.renameTo(targetMedia);
                }
            }
            // File.delete removes a directory only when it is empty, so this directory stays if
            // anything remains inside it.
            new File(Utils.getSurveyDirectory().getAbsolutePath() + "/media").delete();
        }

        Toast.makeText(SurveyList.this, success ? getString(R.string.iSurveyDownloaded) : getString(R.string.iError), Toast.LENGTH_LONG).show();
    }

    /**
     * Checks whether the given file lies below the given directory
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison. The trailing
            // separator keeps a sibling from passing as inside: base "/x/media/" matches
            // "/x/media/s1" but not "/x/media2/s1".
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so no move happens.
            return false;
        }
    }
}
