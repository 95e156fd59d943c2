/*
 * Runs a script check on a survey for users who may edit surveys. It builds a simulated interview
 * screen whose debug output is gathered into a list of text lines, starts its interview document,
 * and then sorts those lines into errors, warnings and plain report text. The error and warning
 * counts pick the colors and the closing message. The result is written as one HTML table: a
 * summary with error links, a defines input with a refresh link, and the full report.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.DOM_ELEMENT;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLDebugApplicationContext;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.qview.HTMLTools;
import quabedex.html.qview.QHTMLPrintStream;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.JavaSession;
import quabedex.html.server.login.LoginID;
import quabedex.interview.InterviewDocument;

@Route("checkskript2")
public class ScriptCheck extends ServletCommand
{	
	@Override
	public boolean checkPermission(LoginID id) 
	{
		// Without a login there is no access; otherwise the editsurvey right decides.
		if (id == null) return false;
		return id.hasRight(USERRIGHT.editsurvey);
	}
	
	//escapes a value for use in HTML text and attributes
	private static String escapeHtml(String value)
	{
		// Null stays null, and StringBuilder.append then prints it as "null". The ampersand is
		// replaced first, so entities produced by the later replacements are not escaped again,
		// e.g. "a<b" becomes "a&lt;b".
		if (value == null) return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		final String whitelist = request.getParameter("whitelist");
		final String defines = request.getParameter("defines");
		final String survey = request.getParameter("survey");		
		final StringBuilder html = new StringBuilder();
		final String defines_display_string;
		final String[] defines_array;
		
		if (StringTools.notNullOrEmpty(defines))
		{
			// Splits on each single whitespace character, so "A  B" yields "A", "" and "B".
			defines_array = defines.split("\\s");
			// Single quotes are dropped because this text is later placed inside a single-quoted
			// value attribute.
			defines_display_string = defines.replace("'", "");
		}
		else
		{
			// Null means no defines are passed to the simulated frame.
			defines_array = null;
			defines_display_string = "";
		}
			
		html.append(HTMLTools.foreGrpBegin());
		html.append("<h1>").append(Resources.getResourceString("TITLE_SCRIPTCHECK")).append(" (").append(escapeHtml(survey)).append(")</h1>");
		
		final List<String> text = new LinkedList<>();
		final StringBuilder summary = new StringBuilder();
		final StringBuilder complete = new StringBuilder();
				
		//fake a screen
		HTMLMainFrame testscreen = new HTMLMainFrame(request, server, 
				new HTMLDebugApplicationContext(new QHTMLPrintStream(text)), survey, 
				"9999", "99990001", JavaSession.NotUsed, defines_array, whitelist, false); 
		// The text list was handed to the QHTMLPrintStream of the debug context, so the lines read
		// back below come from building and starting this screen.
		InterviewDocument testdoc = testscreen.getInterviewDocument();
		
		// Startup runs only when the frame produced a document.
		if (testdoc != null) testdoc.performStartup(new QServletRequest(request), false, false);
		
		//remember errors and warnings in a summary
		//there's HTML tags so this section gets very messy!
		final String warningstring = Resources.getResourceString("TXT_WARNING");
		final String errorstring = Resources.getResourceString("TXT_ERROR");
		
		int errorcount = 0;
		int warningcount = 0;
		String temp;
		
		for (final String textline : text)
		{			
			// The error prefix is tested first, so a line that matches both prefixes counts as an
			// error.
			if (textline.startsWith(errorstring))
			{
				errorcount++;
				// The summary link targets #errN, and the full-report span gets "err" plus the
				// same number as an extra argument, so the second error links '#err2' to "err2".
				summary.append(Resources.surroundWith(DOM_ELEMENT.SPAN, "<a href='#err"+ errorcount  +"'>" + textline + "</a>",CSS_CLASS.SCRIPTCHECK_ERROR));
				complete.append(Resources.surroundWith(DOM_ELEMENT.SPAN, textline,CSS_CLASS.SCRIPTCHECK_ERROR, "err" + errorcount));
			}
			else if (textline.startsWith(warningstring))
			{
				warningcount++;
				// The same warning span is reused in the summary and the full report.
				temp = Resources.surroundWith(DOM_ELEMENT.SPAN, textline,CSS_CLASS.SCRIPTCHECK_WARNING);
				summary.append(temp);
				complete.append(temp);
			}
			else
			{
				complete.append(textline);
			}
		}
		
		// Screens are counted only when there are no errors; the zero used otherwise is shown as
		// "?".
		final int screencount = errorcount == 0 ? testdoc.countScreens() : 0;  //no screen counting if an error occurred
		CSS_CLASS color = CSS_CLASS.SUCCESS_MSG; 
		CSS_CLASS color_errors = CSS_CLASS.SUCCESS_MSG;
		CSS_CLASS color_warnings = CSS_CLASS.SUCCESS_MSG;
		String finished_msg = Resources.getResourceString("SC_FINISHED_OK");		
			
		if (warningcount > 0)
		{
			color_warnings = CSS_CLASS.WARNING_MSG;
			color = CSS_CLASS.WARNING_MSG;
			finished_msg = Resources.getResourceString("SC_FINISHED_WARNING");
		}
		
		// Errors are checked after warnings, so they override the overall color and message. With
		// one warning and one error, the result is ERROR_MSG and SC_FINISHED_ERROR, while the
		// warnings cell keeps WARNING_MSG.
		if (errorcount > 0)
		{
			color_errors = CSS_CLASS.ERROR_MSG;
			color = CSS_CLASS.ERROR_MSG;
			finished_msg = Resources.getResourceString("SC_FINISHED_ERROR");
		}
		
		//survey name as a JavaScript string literal inside an HTML attribute
		final String survey_js = escapeHtml(survey == null ? null : survey.replace("\\", "\\\\").replace("'", "\\'"));
		
		//now put it all together!
		html.append("<table class=\"").append(Resources.getCssStrings(CSS_CLASS.DEFAULT_TABLE, CSS_CLASS.SCRIPTCHECK_TABLE)).append("\"><tr><th>");
		// The input shows the current defines so that the refresh link can resend them.
		html.append(Resources.getResourceString("TXT_SUMMARY")).append("</th><th>Defines: <input type='text' id='q-scriptcheck-defines' value='");
		html.append(defines_display_string).append("'></th><th><a class=\"").append(Resources.getCssString(CSS_CLASS.REFRESHABLE)).append("\" ");
		// survey_js is already escaped for a single-quoted JavaScript string inside a
		// double-quoted attribute.
		html.append("onclick=\"GUI.scriptcheck.refresh('").append(survey_js).append("');\"></a></th></tr><tr><th class=\"").append(Resources.getCssString(color)).append("\" colspan=\"3\">");
		html.append(finished_msg);
		html.append("</th></tr><tr><th class=\"").append(Resources.getCssString(color_errors)).append("\">").append(Resources.getResourceString("TXT_ERRORS")).append(": ").append(errorcount).append("</th><th>");
		
		// A count of zero, either from errors or from no screens, is displayed as "?".
		final String screentext = screencount > 0 ? "" + screencount : "?";				
		html.append(Resources.getResourceString("TXT_SCREENS")).append(": ").append(screentext).append("</th><th class=\"").append(Resources.getCssString(color_warnings)).append("\">");
        html.append(Resources.getResourceString("TXT_WARNINGS")).append(": ").append(warningcount).append("</th></tr><tr><td colspan=\"3\">");
		html.append(summary);
		html.append("</td></tr><tr><th colspan=\"3\">");
		html.append(Resources.getResourceString("SC_FULL_REPORT"));
		html.append("</th></tr><tr><td colspan=\"3\">");
		html.append(complete).append("</td></tr></table>").append(HTMLTools.foreGrpEnd());
		
		// The whole page fragment is written in one call after all counts are known.
		response.getWriter().write(html.toString());
	}
}
