/*
 * Renders the quota admin page for one survey. checkPermission stores the login and requires the
 * editsurvey right. process then reads the "survey" parameter and calls adminShowquota, which
 * wraps a heading, the table from getQuotaTable and three action links (add, download, recount) in
 * a fore group and prints them in one go. The table is built from the quota list that file access
 * returns for the survey and the login id. When the login also has the editquota right, the table
 * sits inside a POST form with a checkbox per row, edit and delete buttons, and a small jQuery
 * script for select all or none.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.DOM_ELEMENT;
import quabedex.base.enums.USERRIGHT;
import quabedex.html.qview.HTMLTools;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;
import quabedex.interview.quotas.QuotaEntity;

@Route("showquota")
public class ShowQuota extends ServletCommand
{
    /**
     * Set by checkPermission and read by process, so checkPermission must run first on the same
     * instance.
     */
    protected LoginID login;

    @Override
    public boolean checkPermission(LoginID login)
    {
        if (login == null)
            return false;
        this.login = login;
        // The login is stored before the right is checked, so the field is filled even when this
        // returns false.
        return login.hasRight(USERRIGHT.editsurvey);
    }

    @Override
    public void process(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        // A missing "survey" parameter arrives here as null; escapeHtml and encodeParam turn it
        // into the text "null" through String.valueOf.
        adminShowquota(req, resp.getWriter(), login, req.getParameter("survey"));
    }

    /**
     * Calls getQuotaTable with separate edit and delete buttons, the users column, an empty
     * summary and no filter, so every quota of the survey is listed.
     */
    protected void adminShowquota(HttpServletRequest req, PrintWriter out, LoginID login,
            String survey)
    {
        StringList sl = new StringList();
        String ser = server.getServletPath();
        // Encoded once and reused in all three links; for example "a b&c" becomes "a+b%26c", so it
        // cannot break the query string.
        String surveyParam = encodeParam(survey);
        sl.add(HTMLTools.foreGrpBegin());
        sl.add("<h1>" + Resources.getResourceString("TITLE_QUOTA") + " (" + escapeHtml(survey) + ")</h1>");
        sl.addStrings(getQuotaTable(login, true, true, "", null, survey));
        // Add and recount go through the GUI.browse script call, recount as a POST, while download
        // is a plain href so the browser fetches the file directly.
        sl.add("<a class='" + Resources.getCssString(CSS_CLASS.CLICKABLE_AREA) + "' style='background-image:url(./css/qgui/icons/add_area.png);' href=\"javascript:GUI.browse('" + ser + "?survey=" + surveyParam + "&action=addquota');\">" + Resources.getResourceString("TXT_ADD") + "</a>");
        sl.add("<a class='" + Resources.getCssString(CSS_CLASS.CLICKABLE_AREA) + "' style='background-image:url(./css/qgui/icons/download.png);' href=\"" + ser + "?survey=" + surveyParam + "&action=downloadquota\">" + Resources.getResourceString("TXT_DOWNLOAD") + "</a>");
        sl.add("<a class='" + Resources.getCssString(CSS_CLASS.CLICKABLE_AREA) + "' style='background-image:url(./css/qgui/icons/refresh.png);' href=\"javascript:GUI.browse('" + ser + "?survey=" + surveyParam + "&action=countquota', 'POST');\">" + Resources.getResourceString("TXT_RECOUNT") + "</a>");
        sl.add(HTMLTools.foreGrpEnd());
        sl.print(out);
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the empty fallback is not reached in
     * practice.
     */
    private static String encodeParam(String s)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
    }

    /**
     * The "&" is replaced first so that the entities produced by the later replacements are not
     * escaped a second time; for example "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    protected static String escapeHtml(String s)
    {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * buttonsSeperated splits the footer into an edit cell and a delete cell, and withDesc adds
     * the users column, but only when editing is allowed. quotas is written into the hidden
     * "summary" field. A null quotaFilter shows every entry; otherwise only names in the set are
     * shown.
     */
    protected StringList getQuotaTable(LoginID login, boolean buttonsSeperated, boolean withDesc,
            String quotas, Set<String> quotaFilter, String survey)
    {
        // Viewing needs editsurvey, while the form, the checkboxes and the buttons need the
        // separate editquota right.
        boolean allowEdit = login.hasRight(USERRIGHT.editquota);
        LinkedList<QuotaEntity> quota = server.getFileAccess().getQuotaList(survey, login.getId());
        StringList sl = new StringList();
        // num counts every entry, including those the filter later hides, and goes into the hidden
        // "num" field. The checkbox names var1, var2 and so on count only the rows actually shown.
        int num = quota.size();
        if (num == 0)
        {
            sl.add(Resources.surroundWith(DOM_ELEMENT.DIV, Resources.getResourceString("LABEL_NO_QUOTA"),
                    CSS_CLASS.TITLE_INFO));
        }
        else
        {
            // table with buttons
            int cols;
            // cols is 5 for a read-only table, 6 with the checkbox column, and 7 when the users
            // column is added; it is used only for the footer colspans.
            if (allowEdit)
            {
                if (withDesc)
                    cols = 7;
                else
                    cols = 6;
                // The form is named "test" because the footer buttons pass that name to
                // showInFrame.
                sl.add("<form action=\"" + server.getServletPath() + "\" method=\"POST\" name=\"test\">");
                sl.add("<input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(survey) + "\">");
                sl.add("<input type=\"hidden\" name=\"action\" value=\"editquota\">");
                sl.add("<input type=\"hidden\" name=\"num\" value=\"" + num + "\">");
            }
            else
                cols = 5;
            int cnt = 0;
            sl.add("<table class=\"" + Resources.getCssString(CSS_CLASS.DEFAULT_TABLE) + "\">");
            sl.add("  <tr>");
            if (allowEdit)
                sl.add("    <th><input class='qquotacball' type='checkbox' checked><input class='qquotacbnone' type='checkbox'></th>");
            sl.add("    <th>" + Resources.getResourceString("TXT_NAME") + "</th>");
            sl.add("    <th>" + Resources.getResourceString("TXT_DESCRIPTION") + "</th>");
            sl.add("    <th>" + Resources.getResourceString("TXT_CURRENT") + "</th>");
            sl.add("    <th>" + Resources.getResourceString("TXT_TARGET") + "</th>");
            sl.add("    <th></th>");
            if (allowEdit && withDesc)
                sl.add("    <th>" + Resources.getResourceString("TXT_USER_WITH_ACCESS") + "</th>");
            sl.add("  </tr>");
            // all quota entries
            for (QuotaEntity entry : quota)
            {
                // Without a filter every entry passes; with one, only entries whose name is in the
                // set are rendered.
                if (quotaFilter != null? quotaFilter.contains(entry.getName()) : true)
                {
                    CSS_CLASS color = CSS_CLASS.QUOTA_UNDERFULL;
                    int progressBar;
                    // Colour follows current against target: equal is full, above is overfull,
                    // anything below keeps the underfull default.
                    if (entry.current == entry.target)
                        color = CSS_CLASS.QUOTA_FULL;
                    if (entry.current > entry.target)
                        color = CSS_CLASS.QUOTA_OVERFULL;
                    // bar width in percent, at most 110
                    if (entry.current > 0)
                    {
                        // A positive count starts at the 110 cap, which stays when the target is
                        // zero or negative or the percentage falls outside 0 to 110. For example,
                        // current 30 and target 40 give 75, while 50 of 40 gives 125 and stays
                        // capped at 110; a current of zero or below gives 0.
                        progressBar = 110;
                        if (entry.target > 0)
                        {
                            int percent = entry.current*100/entry.target;
                            if (percent <= 110 && percent >= 0)
                                progressBar = percent;
                        }
                    }
                    else
                        progressBar = 0;
                    // Incremented only for rendered rows, so checkbox names stay consecutive when
                    // a filter hides entries.
                    cnt++;
                    String varName = "var" + cnt;
                    String desc;
                    if (entry.desc != null)
                        desc = escapeHtml(entry.desc);
                    else
                        desc = "";
                    // An empty or missing description becomes a non-breaking space so the cell is
                    // still drawn.
                    if (desc.isEmpty())
                        desc = "&nbsp;";
                    // Used only in the users column, which appears when editing is allowed and
                    // withDesc is set.
                    String users = entry.getUserString();
                    if (users.length() == 0)
                        users = "&nbsp;";
                    sl.add("  <tr>");
                    // Each checkbox submits the escaped quota name under its own varN name.
                    if (allowEdit)
                        sl.add("<td><input class='qquotacb' type=\"checkbox\" name=\"" + varName
                                + "\" value=\"" + escapeHtml(entry.name) + "\"></td>");
                    sl.add("    <td class=\"" + Resources.getCssString(CSS_CLASS.QUOTA_ID) + "\">"
                            + escapeHtml(entry.name) + "</td>");
                    sl.add("    <td class=\"" + Resources.getCssString(CSS_CLASS.QUOTA_DESC) + "\">"
                            + desc + "</td>");
                    sl.add("    <td class=\"" + Resources.getCssString(color) + "\">"
                            + entry.current + "</td>");
                    sl.add("    <td class=\"" + Resources.getCssString(CSS_CLASS.QUOTA_TARGET) + "\">"
                            + entry.target + "</td>");
                    sl.add("    <td class=\"" + Resources.getCssString(CSS_CLASS.QUOTA_BAR) + "\">");
                    // The outer div draws the bar background and the inner div's width is the
                    // percentage computed above, so a full quota fills the cell.
                    sl.add("      " + Resources.surroundWith(DOM_ELEMENT.DIV, "<div class='" + Resources.getCssString(CSS_CLASS.QUOTA_BAR_FRONT) + "' style='width:" + progressBar + "%;'></div>", CSS_CLASS.QUOTA_BAR_BACK));
                    sl.add("    </td>");
                    if (allowEdit && withDesc)
                        sl.add("    <td>" + users + "</td>");
                    sl.add("  </tr>");
                }
            }
            // end of table
            if (allowEdit)
            {
                int cols1, cols2;
                // Splitting divides the columns into two footer cells whose colspans add up to the
                // table width; for example 7 columns give 3 and 4, and 6 give 3 and 3. cols is
                // reassigned to the first half for the edit cell.
                if (buttonsSeperated)
                {
                    cols1 = cols / 2;
                    if (cols % 2 == 0)
                        cols2 = cols1;
                    else
                        cols2 = cols1 + 1;
                    cols = cols1;
                }
                else
                    cols2 = cols;
                sl.add("  <tr>");
                sl.add("    <th colspan=\"" + cols + "\">");
                // Passes the caller's quotas text along with the form submission.
                sl.add("      <input type=\"hidden\" name=\"summary\" value=\"" + quotas + "\">");
                sl.add("      <input type=\"button\" onclick=\"showInFrame('test', 'edit');\" value=\""
                        + Resources.getResourceString("TXT_EDIT_SELECTED") + "\">");
                sl.add("    </th>");
                if (buttonsSeperated)
                {
                    sl.add("    <th colspan=\"" + cols2 + "\">");
                    sl.add("      <input type=\"button\" onclick=\"showInFrame('test', 'delete');\" value=\""
                            + Resources.getResourceString("TXT_DELETE_SELECTED") + "\">");
                    // The delete cell also holds a "confirm" checkbox with a label bound to it by
                    // id.
                    sl.add("      <input type=\"checkbox\" id=\"confirm\" name=\"confirm\" value=\"yes\">"
                            + Resources.surroundWith(DOM_ELEMENT.LABEL,
                                    Resources.getResourceString("TXT_YES_SURE"),
                                    CSS_CLASS.NONE, "confirm"));
                    sl.add("    </th>");
                }
                sl.add("  </tr>");
            }
            sl.add("</table>");
            sl.add("<script type='text/javascript'>");
            // Checking the select-all box checks itself and every row checkbox, and the
            // select-none box unchecks them, so the two boxes act as one-shot triggers.
            sl.add("  $('.qquotacball').change(function(){ $(this).add('.qquotacb').prop('checked', true); });");
            sl.add("  $('.qquotacbnone').change(function(){ $(this).add('.qquotacb').prop('checked', false); });");
            sl.add("</script>");
            sl.add("</form>");
        }
        // With no quotas the list holds only the "no quota" notice, and no form or table is
        // emitted.
        return sl;
    }
}
