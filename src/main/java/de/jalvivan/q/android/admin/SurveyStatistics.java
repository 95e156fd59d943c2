/*
 * Shows one survey's statistics from the server on three swipeable pages: a summary table, a
 * second table built from getQuotaList, and an HTML graphic page. onCreate reads the login data
 * and survey id from the intent extras and the server URL from default preferences, then attaches
 * StatisticsPagerAdapter and a page indicator to the ViewPager. When the pager first instantiates
 * a page, the adapter inflates its layout, shows that page's progress dialog and starts that
 * page's AsyncTask. The task fetches lines through ServerRequest on a worker thread and builds the
 * page on the UI thread. The loaded array, shared by the activity and the adapter, makes each page
 * load only once until the Reload menu entry clears its flag, and onDestroy cancels running tasks.
 */
package de.jalvivan.q.android.admin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import de.jalvivan.q.android.FileStructure;
import de.jalvivan.q.android.R;
import de.jalvivan.q.android.misc.BarView;
import de.jalvivan.q.android.misc.ServerRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import quabedex.base.StringList;

/**
 * Activity displaying the given survey's statistics (summary, table and graphic page) loaded from
 * the server.
 */
public class SurveyStatistics extends FragmentActivity {

    /**
     * Login data and survey id from the intent extras; they stay null when the activity is started
     * without extras, and every request passes them on as they are.
     */
    private String serverUrl;
    private String company;
    private String username;
    private String password;
    private String survey;

    private StatisticsPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Fixed page count; getCount, the range check in reloadPage and the size of loaded all depend
     * on it.
     */
    private final int pageCount = 3;
    /**
     * One flag per page, set when instantiatePage starts that page's task and cleared only by
     * reloadPage; while a flag is set, the pager gets the container back instead of a new view.
     */
    private boolean[] loaded = new boolean[pageCount];

    /**
     * Holds this activity so the inner adapter and tasks can inflate views and show dialogs and
     * toasts.
     */
    private Context context;

    /** Local copy of the graphic page, loaded into its WebView. */
    private final File statisticsFile = new File(FileStructure.INSTANCE.cache(), "statistics.html");

    /**
     * One progress dialog per page; each is dismissed by its task's display step or by onDestroy.
     */
    private ProgressDialog summaryProgress;
    private ProgressDialog tableProgress;
    private ProgressDialog htmlProgress;

    /**
     * Kept so onDestroy can cancel each page's running request.
     */
    private StatisticsPagerAdapter.StatisticsSummaryTask summaryTask;
    private StatisticsPagerAdapter.StatisticsTableTask tableTask;
    private StatisticsPagerAdapter.StatisticsHtmlTask htmlTask;

    /**
     * Called when the activity is first created. Inititialises layout.
     *
     * @param savedInstanceState Bundle with saved activity state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_view);

        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            company = extras.getString("company");
            username = extras.getString("username");
            password = extras.getString("password");
            survey = extras.getString("survey");
        }

        // read server url from preferences (before the pager starts the pages' requests)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Empty string when no server URL has been stored in preferences; it must be read here
        // because the pager starts page requests as soon as the adapter is set.
        serverUrl = prefs.getString("pref_key_server_url", "");
        // Initialise pager elements
        pagerAdapter = new StatisticsPagerAdapter();
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // The indicator follows page changes through the pager listener and takes its titles from
        // the adapter through PageTitleProvider, starting at page 0.
        ViewPagerIndicator indictor = (ViewPagerIndicator) findViewById(R.id.indicator);
        pager.setOnPageChangeListener(indictor);
        indictor.init(0, pagerAdapter.getCount(), pagerAdapter);
        Resources resources = getResources();
        indictor.setArrows(resources.getDrawable(R.drawable.right_arrow), resources.getDrawable(R.drawable.left_arrow));

    }

    /**
     * Called when the activity is destroyed. Stops all threads.
     */
    @Override
    public void onDestroy() {
        // A cancelled AsyncTask does not run onPostExecute, so its dialog would never be dismissed
        // by the task; that is why every dialog still showing is dismissed here.
        super.onDestroy();
        if (summaryTask != null)
            summaryTask.cancel(true);
        if (tableTask != null)
            tableTask.cancel(true);
        if (htmlTask != null)
            htmlTask.cancel(true);
        for (ProgressDialog progress : new ProgressDialog[] {summaryProgress, tableProgress, htmlProgress})
            if (progress != null && progress.isShowing())
                progress.dismiss();
    }


    /**
     * Creates the activity's menu
     *
     * @param menu The menu to fill
     * @return If the menu was successfully created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.mnuReload).setIcon(R.drawable.refresh);
        menu.add(R.string.mnuClose).setIcon(R.drawable.exit);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs the correct action when a user selects an item in the menu
     *
     * @param item The item of the menu that was selected
     * @return If the click was successfully performed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu entries are matched by their localized title text, so the strings used in
        // onCreateOptionsMenu and here must stay the same.
        String command = item.getTitle().toString();

        if (command.equals(getString(R.string.mnuReload))) {
            reloadPage();
        } else if (command.equals(getString(R.string.mnuClose))) {
            finish();
        }

        // True is returned for every item, including ones matched by neither branch.
        return true;
    }

    /**
     * Reloads the current page
     */
    private void reloadPage() {
        // Only the visible page is reloaded: for page 1, loaded[1] is cleared, the child at index
        // 1 is removed, and notifyDataSetChanged makes the pager instantiate pages again, where
        // pages 0 and 2 still return the container while page 1 inflates a new view and fetches
        // its data again.
        int currentPage = pager.getCurrentItem();

        if (currentPage >= 0 && currentPage < pageCount) {
            // Allow the page to be reloaded
            loaded[currentPage] = false;

            // Remove the view from the pager to force a reload of it's data
            pager.removeView(pager.getChildAt(currentPage));

            // Force change
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the pages lazily: each layout is inflated and its request started the first time the
     * pager instantiates that position, and the views are added straight into the ViewPager.
     */
    class StatisticsPagerAdapter extends BasePagerAdapter implements ViewPagerIndicator.PageTitleProvider {

        /**
         * Returns the title of a single page. A page number outside of the valid page number scope
         * results in an empty string.
         *
         * @param page Number of the page, ranging from 0 to 2
         * @return Title of the selected page
         */
        @Override
        public String pageTitle(int page) {
            // Positions outside 0 to 2 keep this empty title.
            String title = "";

            switch (page) {
                case 0:
                    // Each title starts with the survey id in brackets, followed by the localized
                    // page name.
                    title = "[" + survey + "] " + getString(R.string.iPageSummary);
                    break;
                case 1:
                    title = "[" + survey + "] " + getString(R.string.iPageTable);
                    break;
                case 2:
                    title = "[" + survey + "] " + getString(R.string.iPageGraphic);
                    break;
            }

            return title;
        }

        @Override
        public Object instantiatePage(View body, final int position) {
            // An already loaded page returns the container itself, which isViewFromObject matches
            // against none of the child views.
            if (loaded[position])
                return body;

            View view = null;
            // Views are inflated without a parent, so they get their layout inside the pager only
            // through the addView call below.
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (position) {
                case 0: {
                    // The flag is set before the request starts, so instantiating this page again
                    // while the request runs does not start a second one.
                    loaded[position] = true;
                    view = li.inflate(R.layout.survey_statistics_summary_view, null);
                    summaryProgress = ProgressDialog.show(context, getString(R.string.iLoading), getString(R.string.iLoadingData), true, false);
                    summaryTask = new StatisticsSummaryTask();
                    // The new view goes to the task, which keeps it as its container and fills the
                    // summary table once the response arrives.
                    summaryTask.execute(view);
                }
                break;
                case 1: {
                    loaded[position] = true;
                    view = li.inflate(R.layout.survey_statistics_table_view, null);
                    tableProgress = ProgressDialog.show(context, getString(R.string.iLoading), getString(R.string.iLoadingData), true, false);
                    tableTask = new StatisticsTableTask();
                    tableTask.execute(view);
                }
                break;
                case 2: {
                    loaded[position] = true;
                    view = li.inflate(R.layout.survey_statistics_html_view, null);
                    // Uses the activity reference directly instead of the context field; both
                    // refer to this activity.
                    htmlProgress = ProgressDialog.show(SurveyStatistics.this, getString(R.string.iLoading), getString(R.string.iLoadingData), true, false);
                    htmlTask = new StatisticsHtmlTask();
                    // The HTML task does not use the view it gets; showHtml later looks up the
                    // WebView through the activity's findViewById, which searches the whole
                    // content view, including views inside the pager.
                    htmlTask.execute(view);
                }
                break;
            }

            // view stays null only for positions outside 0 to 2.
            if (view != null) {
                // If the user views page 2 before page 1 the view which has been added first needs to be
                // in section 1, therefore we have to force it's position in the body here.
                if (((ViewPager) body).getChildCount() < position)
                    ((ViewPager) body).addView(view);
                else
                    ((ViewPager) body).addView(view, position);
                // The added view itself is returned as the page object, so isViewFromObject can
                // match it by identity.
                return view;
            } else {
                // Reached only for positions outside the page range.
                return body;
            }
        }

        /**
         * Since nothing is removed here, reloadPage removes the old view itself before the page is
         * built again.
         */
        @Override
        public void destroyItem(View container, int position, Object view) {
            // Intentionally not implemented - pages stay in the pager
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        // Every page is treated as changed, so all pages get recreated
        @Override
        public int getItemPosition(Object object) {
            // With POSITION_NONE, notifyDataSetChanged in reloadPage makes
            // the pager instantiate pages again, and the loaded flags decide which actually
            // reload.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check, which works because instantiatePage returns the view it added.
            return view == object;
        }

        /**
         * finishUpdate and startUpdate need no work because pages are added directly in
         * instantiatePage.
         */
        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is handed to the pager for saving or restoring.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void startUpdate(View container) {
        }

        /**
         * Asynchronous task retrieving the server's html page
         */
        class StatisticsHtmlTask extends AsyncTask<View, Void, String[]> {

            @Override
            protected String[] doInBackground(View... v) {
                return loadHtml(v);
            }

            @Override
            protected void onPostExecute(String[] result) {
                showHtml(result);
            }

            /**
             * Runs on the worker thread; returns null when ServerRequest gives no response,
             * otherwise the response lines, which showHtml writes to a file.
             */
            protected String[] loadHtml(View... v) {
                StringList response = ServerRequest.getGtcTables(serverUrl, company, username, password, survey);

                String[] result;
                if (response == null) {
                    result = null;
                } else {
                    result = response.getStrings();
                }
                return result;
            }

            protected void showHtml(String[] rawHtml) {
                // Runs on the UI thread; the dialog is dismissed first so it closes on both the
                // error and the success path.
                htmlProgress.dismiss();
                final WebView webView = (WebView) findViewById(R.id.webview);

                // Overriding onJsAlert only to call super keeps the default alert handling for the
                // page's scripts.
                WebChromeClient client = new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        return super.onJsAlert(view, url, message, result);
                    }
                };
                webView.setWebChromeClient(client);
                // JavaScript runs for the server's page; zoom controls and vertical scrollbars let
                // pages larger than the screen be viewed.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setLightTouchEnabled(true);
                webView.setVerticalFadingEdgeEnabled(true);
                webView.setVerticalScrollBarEnabled(true);
                webView.setVerticalScrollbarOverlay(true);

                if (rawHtml == null) {
                    // An error occurred during communication with the server
                    webView.loadData(SurveyStatistics.this.getString(R.string.iErrorNoHtml), "text/html", "utf-8");
                } else {
                    // Save page locally and load it from there
                    if (statisticsFile.exists()) {
                        // Any older copy is removed before the new page is written in its place.
                        statisticsFile.delete();
                    }
                    try {
                        PrintWriter out = new PrintWriter(new FileOutputStream(statisticsFile));
                        // Lines are written back to back with no separator added, so any line
                        // breaks must already be part of the strings.
                        for (String line : rawHtml) {
                            out.write(line);
                        }
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException nfe) {
                        // A file that cannot be opened is only logged; the URL below is loaded
                        // either way.
                        nfe.printStackTrace();
                    }

                    // The WebView reads the cached copy through a file URL built from the file's
                    // absolute path.
                    webView.loadUrl(("file:///" + statisticsFile.getAbsolutePath()));
                }
            }
        }

        /**
         * Asynchronous task retrieving the server's statistics table
         */
        class StatisticsTableTask extends AsyncTask<View, Void, String[]> {
            /**
             * Set on the worker thread in loadTable and read in showTable, which AsyncTask runs
             * after doInBackground has finished.
             */
            View container;

            @Override
            protected String[] doInBackground(View... v) {
                return loadTable(v);
            }

            @Override
            protected void onPostExecute(String[] result) {
                showTable(result);
            }

            protected String[] loadTable(View... v) {
                container = v[0];
                // Same pattern as loadHtml: a null response gives a null result, which showTable
                // reports with a toast.
                StringList response = ServerRequest.getQuotaList(serverUrl, company, username, password, survey);

                String[] result;
                if (response == null) {
                    result = null;
                } else {
                    result = response.getStrings();
                }
                return result;
            }

            protected void showTable(String[] rawTable) {
                // The display is fetched once; its width chooses the layout for all rows below.
                tableProgress.dismiss();
                Display metrics = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (rawTable == null) {
                    Toast.makeText(context, getString(R.string.iErrorNoTable), Toast.LENGTH_LONG).show();
                } else {
                    TableLayout table = (TableLayout) container.findViewById(R.id.tableSurveyTable);

                    // One params object with a 10 pixel left margin is reused for the value cells
                    // of every row.
                    TableRow.LayoutParams tblRowCellParam = new TableRow.LayoutParams(LayoutParams.FILL_PARENT);
                    tblRowCellParam.leftMargin = 10;

                    // Response lines come in pairs: an even line holds identifier, hits and
                    // percentage separated by single spaces, the next odd line holds the question
                    // text; odd lines are only read through i + 1. A null even line skips its
                    // pair.
                    for (int i = 0; i < rawTable.length; i++) {
                        if (rawTable[i] == null)
                            continue;

                        // Trimmed, then split on single spaces, so row[0], row[1] and row[2] are
                        // the first three tokens; two spaces in a row yield an empty token.
                        String[] row = rawTable[i].trim().split(" ");
                        if (i % 2 == 0) {
                            TableRow tblRow = new TableRow(context);
                            tblRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                            TableRow.LayoutParams tblRowCellQuestion = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

                            TextView question = new TextView(context);

                            // On a last even line with no following question line, the question
                            // cell stays empty.
                            if (rawTable.length > i + 1) {
                                String rawQuestion = rawTable[i + 1];

                                question.setTypeface(Typeface.DEFAULT_BOLD);
                                question.setTextSize(getResources().getDimension(R.dimen.iSmallTextSize));
                                question.setText(rawQuestion);
                            }

                            TextView textIdentifier = new TextView(context);
                            textIdentifier.setTextSize(getResources().getDimension(R.dimen.iSmallTextSize));
                            textIdentifier.setText(row[0]);

                            TextView textHits = new TextView(context);
                            textHits.setTextSize(getResources().getDimension(R.dimen.iSmallTextSize));
                            textHits.setText(row[1]);
                            textHits.setGravity(Gravity.RIGHT);

                            TextView textPercents = new TextView(context);
                            textPercents.setTextSize(getResources().getDimension(R.dimen.iSmallTextSize));
                            textPercents.setText(row[2]);
                            textPercents.setGravity(Gravity.RIGHT);

                            // Bar width is hits times 100 divided by the percentage, for example 3
                            // hits at 50 give 100.0 / 50 * 3 = 6; if either token is not an
                            // integer the width stays 0.
                            double width = 0;
                            try {
                                int hits = Integer.parseInt(row[1]);
                                int percentage = Integer.parseInt(row[2]);
                                width = Math.round(100.0 / percentage * hits);
                            } catch (NumberFormatException e) {
                                // Non-numeric values give an empty bar
                            }

                            BarView bar = new BarView(context, 100, 10, width);
                            bar.setTextSize(getResources().getDimension(R.dimen.iSmallTextSize));

                            // Screens at least 600 pixels wide get one row per entry with the
                            // question after the four value cells; narrower screens get two rows,
                            // the question spanning four columns above the values.
                            if (metrics.getWidth() >= 600) {
                                // Column 4 holds the question in the wide layout and is made
                                // shrinkable so long questions wrap instead of widening the table.
                                table.setColumnShrinkable(4, true);
                                tblRowCellQuestion.leftMargin = 10;

                                tblRow.addView(textIdentifier, tblRowCellParam);
                                tblRow.addView(textHits, tblRowCellParam);
                                tblRow.addView(textPercents, tblRowCellParam);
                                tblRowCellParam.gravity = Gravity.CENTER_VERTICAL;
                                tblRow.addView(bar, tblRowCellParam);
                                // The question is added at the end of the row
                                tblRow.addView(question, tblRowCellQuestion);

                                table.addView(tblRow);
                            } else {
                                tblRowCellQuestion.span = 4;
                                tblRow.addView(question, tblRowCellQuestion);
                                table.addView(tblRow);

                                // Second row holds the values
                                tblRow = new TableRow(context);
                                tblRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                                tblRow.addView(textIdentifier, tblRowCellParam);
                                tblRow.addView(textHits, tblRowCellParam);
                                tblRow.addView(textPercents, tblRowCellParam);
                                tblRowCellParam.gravity = Gravity.CENTER_VERTICAL;
                                tblRow.addView(bar, tblRowCellParam);

                                table.addView(tblRow);

                                // Only display a separator if it's not the last entry
                                if (i < rawTable.length - 2) {
                                    // With 6 lines, pairs start at 0, 2 and 4; separators follow
                                    // the pairs at 0 and 2, while for 4 the check 4 < 4 fails.
                                    View line = new View(context);
                                    line.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, 1));
                                    line.setBackgroundColor(getResources().getColor(R.color.iLineBackground));

                                    table.addView(line);
                                }
                            }
                        }
                    }

                    // Only a response with no lines at all shows this notice; a response whose
                    // lines are all null shows neither rows nor the notice.
                    if (rawTable.length == 0) {
                        LinearLayout error = (LinearLayout) container.findViewById(R.id.tableTableError);
                        TextView errorText = new TextView(context);
                        errorText.setText(getString(R.string.iNoTableAvailable));
                        errorText.setGravity(Gravity.CENTER_HORIZONTAL);

                        error.addView(errorText, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                    }
                }
            }
        }

        /**
         * Asynchronous task retrieving the server's statistics summary.
         */
        class StatisticsSummaryTask extends AsyncTask<View, Void, String[]> {
            /**
             * Set on the worker thread in loadSummary and read in showSummary after the request
             * ends.
             */
            View container;

            @Override
            protected String[] doInBackground(View... v) {
                return loadSummary(v);
            }

            @Override
            protected void onPostExecute(String[] result) {
                showSummary(result);
            }

            protected String[] loadSummary(View... v) {
                container = v[0];
                // A null response gives a null result, which showSummary reports with a toast.
                StringList response = ServerRequest.getStatsList(serverUrl, company, username, password, survey);

                String[] result;
                if (response == null) {
                    result = null;
                } else {
                    result = response.getStrings();
                }
                return result;
            }

            protected void showSummary(String[] rawSummary) {
                // Dismissed first so the dialog closes on the error and the success path alike.
                summaryProgress.dismiss();

                if (rawSummary == null) {
                    // An error occured during server communication
                    Toast.makeText(context, getString(R.string.iErrorNoTable), Toast.LENGTH_LONG).show();
                } else {
                    // Column 1 is made stretchable so it takes the width left over by the value
                    // column.
                    TableLayout table = (TableLayout) container.findViewById(R.id.tableSurveySummary);
                    LinearLayout error = (LinearLayout) container.findViewById(R.id.tableSummaryError);
                    table.setColumnStretchable(1, true);

                    for (int i = 1; i < rawSummary.length; i++) {
                        String line = rawSummary[i];
                        String[] row = null;
                        if (line != null)
                            row = line.trim().split(" ");

                        if (row != null) {
                            TableRow.LayoutParams tblRowCellParam = new TableRow.LayoutParams();

                            TableRow tblRow = new TableRow(context);
                            tblRow.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

                            String label;
                            TextView textView;

                            // A single token is a section header, two or more a value row; an
                            // empty or blank line splits into one empty token and so becomes a
                            // header.
                            switch (row.length) {
                                case 0:
                                    break;
                                case 1:
                                    textView = new TextView(context);
                                    textView.setTypeface(Typeface.DEFAULT_BOLD);

                                    // The checks run in order, and a later match overwrites the
                                    // text of an earlier one; if none matches, the header has no
                                    // text.
                                    if (row[0].contains("stats:"))
                                        textView.setText(R.string.iHeaderStats);
                                    if (row[0].contains("complete:"))
                                        textView.setText(R.string.iHeaderCompleteStats);
                                    if (row[0].contains("cancel:"))
                                        textView.setText(R.string.iHeaderCancelStats);

                                    // Headers span both columns, with a 15 pixel top margin to set
                                    // sections apart.
                                    tblRowCellParam.span = 2;
                                    tblRowCellParam.topMargin = 15;
                                    tblRow.addView(textView, tblRowCellParam);
                                    break;
                                default:
                                    // Tokens between the first and the last are joined with single
                                    // spaces as the label, the first is dropped and the last is
                                    // the value: "a Total answers 42" gives label "Total answers"
                                    // and value "42", and exactly two tokens give an empty label.
                                    label = "";

                                    for (int j = 1; j < row.length - 1; j++) {
                                        label += row[j];
                                        if (j < row.length - 2)
                                            label += " ";
                                    }

                                    // The value is added before the label, so column 0 holds
                                    // values and the stretchable column 1 holds labels.
                                    tblRowCellParam.leftMargin = 10;

                                    textView = new TextView(context);
                                    textView.setText(row[row.length - 1]);
                                    tblRow.addView(textView, tblRowCellParam);

                                    textView = new TextView(context);
                                    textView.setText(label);
                                    tblRow.addView(textView, tblRowCellParam);
                                    break;
                            }

                            table.addView(tblRow, tblRowCellParam);
                        }
                    }

                    // As with the table, only an empty response shows this notice; a response
                    // holding just the skipped first line shows neither rows nor the notice.
                    if (rawSummary.length == 0) {
                        TextView errorText = new TextView(context);
                        errorText.setText(getString(R.string.iNoSummaryAvailable));
                        errorText.setGravity(Gravity.CENTER_HORIZONTAL);

                        error.addView(errorText, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                    }
                }
            }
        }
    }
}
