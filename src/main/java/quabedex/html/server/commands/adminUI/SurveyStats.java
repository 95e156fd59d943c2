/*
 * Renders survey statistics for users with the viewreporting right. The survey's log and its
 * reporting config are read through file access and fed into the base statistics class, which is
 * then asked for totals and counter lines. Three tables follow: overview, cancellations after a
 * question, and completions after a question. printStatsTableToList appends each table with a
 * count and a percentage per counter and, for the cancelled and completed tables, a pie chart
 * drawn by the wi_printStatsPie script function. All output is collected in one StringList and
 * printed at the end.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringEscapeUtils;

import quabedex.base.Resources;
import quabedex.base.StatsCounter;
import quabedex.base.StringList;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.model.ReportingConfig;
import quabedex.html.qview.HTMLTools;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;

@Route("surveystats")
public class SurveyStats extends ServletCommand
{

    @Override
    public boolean checkPermission(LoginID login)
    {
        if (login == null)
            return false;
        return login.hasRight(USERRIGHT.viewreporting);
    }

    @Override
    public void process(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        StringList sl = new StringList();
        PrintWriter out = resp.getWriter();
        String survey = req.getParameter("survey");

        sl.add(HTMLTools.foreGrpBegin());
        // A missing "survey" parameter shows as "null" in the heading, since escapeHtml uses
        // String.valueOf.
        sl.add("<h1>" + Resources.getResourceString("TITLE_STATISTICS") + " (" + escapeHtml(survey) + ")</h1>");

        StringList log = server.getFileAccess().getLog(survey);
        // Without a log, only the heading is printed and no tables follow.
        if (log == null) // no log file
        {
            sl.print(out);
            return;
        }

        ReportingConfig rc =  server.getFileAccess().getReportingConfig(survey);
        if (rc == null)
        {
            // The error message names reporting.json as the file that could not be read.
            sl.add(String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), "reporting.json"));
            sl.print(out);
            return;
        }

        // The fully qualified name is needed because this command class has the same simple name.
        quabedex.base.SurveyStats stats = new quabedex.base.SurveyStats(rc);
        // The log is read into stats before any total or line list is requested below.
        stats.readLog(log);
        // Overviews
        int total = stats.getTotalContacts();
        List<StatsCounter> lines = stats.statLines();
        // Only the overview table is printed without a total row; the other two pass true for
        // showTotal.
        printStatsTableToList(Resources.getResourceString("STAT_OVERVIEW"), lines, total, sl, false);
        // Cancelled
        total = stats.getCancelled();
        lines = stats.cancelLines();
        printStatsTableToList(Resources.getResourceString("STAT_CANCELLED_AFTER_Q"), lines, total, sl, true);
        // Completed
        total = stats.getCmpl();
        lines = stats.cmplLines();
        printStatsTableToList(Resources.getResourceString("STAT_COMPLETED_AFTER_Q"), lines, total, sl, true);

        sl.add(HTMLTools.foreGrpEnd());

        sl.print(out);
    }

    private static String escapeHtml(String s)
    {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * The pie chart is chosen by comparing the title with the localized resource strings, so
     * callers must pass exactly those strings for a chart to appear.
     */
    private void printStatsTableToList(String title, List<StatsCounter> lines, int total,
            StringList sl, boolean showTotal)
    {
        // Cancelled and completed stats are also shown as pie graph
        boolean showPieChart;
        String pieChartID = "", pieChartData = "";

        if (title.equals(Resources.getResourceString("STAT_COMPLETED_AFTER_Q")))
        {
            showPieChart = true;
            pieChartID = "cmplPieChart";
        }
        else if (title.equals(Resources.getResourceString("STAT_CANCELLED_AFTER_Q")))
        {
            showPieChart = true;
            pieChartID = "cancelPieChart";
        }
        else
        {
            showPieChart = false;
        }

        DecimalFormat twoDec = new DecimalFormat("0.0");
        List<StatsCounter> outputList = new LinkedList<>();

        for (StatsCounter counter : lines)
        {
            outputList.add(counter);

            // Builds a JavaScript array literal from the counter descriptions (escaped for
            // ECMAScript) and counts. For example, counters Q1 with 5 and Q2 with 3 give
            // "['Q1',5],['Q2',3],", which becomes "[['Q1',5],['Q2',3]]" after the trailing comma
            // is stripped and the result wrapped.
            pieChartData = pieChartData.concat(String.format("['%s',%d],", StringEscapeUtils.escapeEcmaScript(counter.getDesc()), counter.getCount()));
        }

        // remove trailing ',' in chart data
        if(pieChartData.endsWith(","))
            pieChartData = pieChartData.substring(0, pieChartData.length()-1);
        // With no lines this yields "[[]]", but the chart is then switched off below anyway.
        pieChartData = String.format("[[%s]]", pieChartData);

        // no data, no need for charts
        if(outputList.size() == 0)
        {
            showPieChart = false;
        }

        // Absolute numbers/percentage
        sl.add("<table class=\"" + Resources.getCssStrings(CSS_CLASS.STATISTICS_TABLE, CSS_CLASS.DEFAULT_TABLE) + "\">");
        sl.add("  <tr>");
        sl.add("    <th>" + title + "</th>");
        sl.add("    <th>#</th>");
        sl.add("    <th>%</th>");

        // The chart cell spans the header row, the total row, one row per counter and the closing
        // spacer row. Every call that can show a chart also passes showTotal as true.
        if (showPieChart)
            sl.add("    <th rowspan=\"" + (2+outputList.size()+1) + "\"><div class=\"statspiechart\" id=\""
                    + pieChartID + "\"></div></th>");
        sl.add("  </tr>");

        // overall total
        if (showTotal)
        {
            sl.add("  <tr>");
            sl.add("    <td class=\"" + Resources.getCssString(CSS_CLASS.STATISTICS_DESC) + "\">"
                    + Resources.getResourceString("TXT_TOTAL") + "</td>");
            sl.add("    <td class=\"" + Resources.getCssString(CSS_CLASS.STATISTICS_ABSOLUTE) + "\">"
                    + total + "</td>");
            sl.add("    <td class=\"" + Resources.getCssString(CSS_CLASS.STATISTICS_PERCENT) + "\">"
                    + twoDec.format((double) 100) + "%</td>");
            sl.add("  </tr>");
        }
        // Print list of stats
        for (StatsCounter sc : outputList)
        {
            int num = sc.getCount();
            double perc;
            // A zero total would make the double division yield NaN, so 0% is shown instead.
            // Otherwise, for example, 3 of 8 gives 37.5%.
            if (total == 0) // all other counters are 0 anyway
                perc = 0;
            else
            perc = ((double)num*100)/total;

            sl.add("  <tr>");
            sl.add("    <td class=\"" + Resources.getCssString(CSS_CLASS.STATISTICS_DESC) + "\">"
                    + sc.getDesc() + "</td>");
            sl.add("    <td class=\"" + Resources.getCssString(CSS_CLASS.STATISTICS_ABSOLUTE) + "\">"
                    + num + "</td>");
            sl.add("    <td class=\"" + Resources.getCssString(CSS_CLASS.STATISTICS_PERCENT) + "\">"
                    + twoDec .format(perc) + "%</td>");
            sl.add("  </tr>");
        }

        sl.add("  <tr>");
        // An empty spacer row spans all three data columns.
        sl.add("    <td colspan=\"3\" style=\"height:auto;\"></td>");
        sl.add("  </tr>");
        sl.add("</table>");

        if (showPieChart)
        {
            sl.add("<script type=\"text/javascript\">");
            // Emitted after the table so that the div with pieChartID already exists when the
            // script runs.
            sl.add("  wi_printStatsPie(\"" + pieChartID + "\", " + pieChartData + ");");
            sl.add("</script>");
        }
    }

}
