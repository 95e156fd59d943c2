/*
 * Holds the four AsyncTasks used by Main, one field each, so the whole set can pass from one
 * activity instance to the next on a configuration change. Each task keeps a Main reference that
 * detach clears and attach sets. onPostExecute calls back only while a task is attached, and
 * otherwise logs and drops the result. The background work covers the application context update,
 * the license request, the revision check against the release version, and the APK download into
 * the cache directory.
 */
package de.jalvivan.q.android.main;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.jalvivan.q.android.FileStructure;
import de.jalvivan.q.android.QUABEDEX;
import de.jalvivan.q.android.R;
import de.jalvivan.q.android.misc.AndroidDefaults;
import de.jalvivan.q.android.services.Licensing;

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

import quabedex.base.configurations.ConfigStuff;
import quabedex.base.datatransfer.requests.admin.CapiLicenseRequest;

public class TaskData {

        /**
         * Set and cleared by Main; null means no task of that kind is pending.
         */
        public InitTask initTask;
        public LicensingTask licensingTask;
        public DownloadTask downloadTask;
        public UpdateTask updateTask;

        TaskData() {}

        // async task to init and maybe update QUABEDEX context
        protected static class InitTask extends AsyncTask<Void, Void, QUABEDEX.Returncode> {

            /**
             * The application context stays valid while the activity is detached.
             */
            private QUABEDEX ctxt;
            private Main activity;

            public InitTask(Main activity) {
                this.activity = activity;
                ctxt = (QUABEDEX) activity.getApplicationContext();
            }

            public void detach() {
                activity = null;
            }

            public void attach(Main activity) {
                this.activity = activity;
            }

            @Override
            protected QUABEDEX.Returncode doInBackground(Void... data) {
                // The context is updated only when required; otherwise OK is returned with no work
                // done.
                if (ctxt.contextUpdateRequired())
                    return ctxt.updateContext();
                else
                    return QUABEDEX.Returncode.OK;
            }

            @Override
            protected void onPostExecute(QUABEDEX.Returncode result) {
                // A result that arrives while the task is detached is lost and only logged.
                if (activity == null) {
                    Log.w(InitTask.class.getSimpleName(), "onPostExecute() skipped -- no activity");
                } else {
                    activity.onInitTaskFinished(result);
                }
            }
        }

        // async task to request the CapiLicenseRequest
        protected static class LicensingTask extends AsyncTask<String, Void, CapiLicenseRequest> {

            private Main activity;
            /**
             * Stored during doInBackground and read in onPostExecute, which AsyncTask runs after
             * it, so the callback gets the code together with its response.
             */
            private String code;

            public LicensingTask(Main activity) {
                this.activity = activity;
            }

            public void detach() {
                activity = null;
            }

            public void attach(Main activity) {
                this.activity = activity;
            }

            @Override
            protected CapiLicenseRequest doInBackground(String... data) {
                // Without an argument the result is null and code stays null.
                if (data != null && data.length > 0) {
                    code = data[0];
                    return Licensing.INSTANCE.getLicenseRequest(code);
                }
                else
                    return null;
            }

            @Override
            protected void onPostExecute(CapiLicenseRequest result) {
                if (activity == null) {
                    Log.w(LicensingTask.class.getSimpleName(), "onPostExecute() skipped -- no activity");
                } else {
                    activity.onLicensingTaskFinished(code, result);
                }
            }
        }

        // async task to download application update
        protected static class DownloadTask extends AsyncTask<String, Integer, File>{

            private Main activity;

            public DownloadTask(Main activity){this.activity = activity;}

            public void detach() {
                activity = null;
            }

            public void attach(Main activity) {
                this.activity = activity;
            }

            @Override
            protected File doInBackground(String... data) {
                // The file name comes from the revision: "3.2" gives qandroid_3.2.apk, fetched
                // from the update server and stored under the same name in the cache directory.
                String apk_file = "qandroid_" + data[0] +".apk";
                File file = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    File cacheDir = FileStructure.INSTANCE.cache();
                    File target = new File(cacheDir.getAbsolutePath()+"/"+apk_file);
                    // A revision containing path parts such as "../" would resolve outside the
                    // cache directory. The canonical parent check turns that into an IOException
                    // and a null result.
                    File targetParent = target.getCanonicalFile().getParentFile();
                    if (targetParent == null || !targetParent.equals(cacheDir.getCanonicalFile()))
                        throw new IOException("invalid update file name: " + apk_file);
                    URL url = new URL(AndroidDefaults.getUpdateServerUrl()+"/"+apk_file);
                    URLConnection con = url.openConnection();
                    con.connect();
                    // The length is -1 when the server sends none. It is taken from the first
                    // connection, while the data comes from a second one opened by openStream.
                    int length = con.getContentLength();
                    input = new BufferedInputStream(url.openStream());
                    file=target;
                    // An older file of the same name is removed before writing.
                    if (file.exists()) file.delete();
                    output = new FileOutputStream(file);
                    byte data1[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data1)) != -1) {
                        total+=count;
                        // progress is only known if the server sent a content length
                        if (length > 0)
                            publishProgress((int) (total*100 / length));
                        output.write(data1, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e) {
                    // Any failure removes the partial file and returns null, which Main reports
                    // with a toast.
                    if(file!=null && file.exists()) file.delete();
                    file = null;
                } finally {
                    // Streams already closed on success are closed again here, which has no
                    // effect.
                    try { if (output != null) output.close(); } catch (IOException ignored) {}
                    try { if (input != null) input.close(); } catch (IOException ignored) {}
                }
                return file;
            }

            protected void onProgressUpdate(Integer... progress) {
                // while detached there is no dialog: the new activity's dialog takes the next update
                if (activity != null)
                    activity.getProgressDialog().setProgress(progress[0]);
            }

            protected void onPostExecute(File file) {
                if (activity == null) {
                    Log.w(DownloadTask.class.getSimpleName(), "onPostExecute() skipped -- no activity");
                } else {
                    activity.onDownloadTaskFinished(file);
                }
            }
        }

        // async task to request newest revision_number
        protected static class UpdateTask extends AsyncTask<Void, Void, UpdateRequestResult>{

            private Main activity;

            private final Context context;

            /**
             * The application context is kept for string lookups in doInBackground while the
             * activity may be detached.
             */
            public UpdateTask(Main activity){this.activity = activity; context = activity.getApplicationContext();}

            public void detach() {
                activity = null;
            }

            public void attach(Main activity) {
                this.activity = activity;
            }

            @Override
            protected UpdateRequestResult doInBackground(Void... data) {
                UpdateRequestResult result = new UpdateRequestResult();
                String revision;
                String[] components_int;
                String[] components_rel;

                HttpURLConnection conn = null;
                try {
                    // The first line of the response at this address is taken as the newest
                    // revision.
                    URL url = new URL(AndroidDefaults.getUpdateServerUrl() + AndroidDefaults.LATEST_VERSION);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.connect();
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    revision = in.readLine();
                    in.close();
                } catch (IOException e) {
                    result.error = true;
                    result.message = context.getString(R.string.update_connection_error);
                    return result;
                } finally {
                    if (conn != null) conn.disconnect();
                }
                if (revision==null) {
                    result.error = true;
                    result.message = context.getString(R.string.update_revision_missing);
                    return result;
                }
                // Dot-separated parts are compared as integers from left to right. The first
                // larger server part means newer. A smaller part, or all parts equal up to the
                // server's last part, means no update. For example, 1.4.2 against 1.4.1 breaks at
                // 2>1 and is offered, while 1.4 against 1.4.1 is refused. A single-part revision
                // skips the comparison and is always offered.
                components_int = revision.split("\\.");
                components_rel = ConfigStuff.releaseVersion.split("\\.");
                if(components_int.length!=1) for (int i=0; i<components_int.length && i<components_rel.length; i++) {
                    int diff = Integer.parseInt(components_int[i]) - Integer.parseInt(components_rel[i]);
                    if (diff > 0) break;
                    if (diff < 0 || i == components_int.length - 1){
                        result.error = true;
                        result.message = context.getString(R.string.update_not_necessary);
                        return result;
                    }
                }
                result.revision = revision;
                return result;
            }

            protected void onPostExecute(UpdateRequestResult result) {
                if (activity == null) {
                    Log.w(UpdateTask.class.getSimpleName(), "onPostExecute() skipped -- no activity");
                } else {
                    activity.onUpdateTaskFinished(result);
                }
            }
        }

}
