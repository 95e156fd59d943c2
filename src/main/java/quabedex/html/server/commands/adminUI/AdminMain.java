/*
 * Builds the admin menu page. It contains a survey selector, then button groups for survey work,
 * reporting and configuration, each shown only when the login holds the matching rights or role.
 * checkPermission stores the login in a field that process then passes to adminMain, so it must
 * run first on the same instance. adminMain records the requested survey in the survey order,
 * sorts the login's surveys by that order, and settles which survey the reporting group uses. All
 * markup is collected in a StringList inside one form and handed to server.adminSend together with
 * the response writer.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.DOM_ELEMENT;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.StringTools;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;

@Route("admin")
public class AdminMain extends ServletCommand
{

/**
 * Set only by checkPermission; if process ran without it, adminMain would throw a
 * NullPointerException at loginID.getId().
 */
private LoginID loginID;

@Override
public boolean checkPermission(LoginID loginID)
	{
	if(loginID==null) return false;
	this.loginID=loginID;
	// Any logged-in user may open the menu; individual buttons are filtered by rights further
	// down.
	return true;
	}

@Override
public void process(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
	adminMain(request,loginID,response.getWriter(),request.getParameter("survey"));
	}

public void adminMain(HttpServletRequest request, LoginID loginID, PrintWriter out, String survey)
{
IResourceAccess r=server.getFileAccess();
// This call comes before getSurveyOrder below reads the order map used for sorting.
r.add2SurveyOrder(loginID.getId(),survey);

// Only the presence of the parameter counts; any value, even an empty one, turns on restricted
// mode.
boolean restricted=(request.getParameter("restricted")!=null);
boolean fixedSurvey=false;
final String btnCls=Resources.getCssString(CSS_CLASS.MENU_BUTTON);
StringList s=new StringList();
s.add("<form action=\""+server.getServletPath()+"\" method=\"GET\" name=\"qmenu\">");
s.add("<input type=hidden name=action value=adminmenu>");
String[] surveyList=r.getSurveyList(loginID).getStrings();
// in restricted mode the requested survey has to be one of the assigned surveys
if(surveyList!=null && restricted)
	{
	// Example: survey "s2" with list [s1, s2] clears the flag in the loop, while survey "s9"
	// leaves it set, and the no-assignment message is shown.
	fixedSurvey=true;
	for(String sysID:surveyList)
		{
		if(sysID.equals(survey))
			{
			fixedSurvey=false;
			break;
			}
		}
	}
// a requested survey keeps its preselection, otherwise the first active survey is preselected
String firstActive=survey;
String firstInactive=null;
// A null or empty list also lands here, whether or not restricted mode is on, and survey is then
// left as requested.
if(surveyList==null || surveyList.length==0 || fixedSurvey)
	{
	s.add(Resources.surroundWith(DOM_ELEMENT.DIV,Resources.getResourceString("ERR_NO_ASSIGNMENT"),CSS_CLASS.ERROR_MSG));
	}
else
	{
	final SurveyOrder surveyOrder=r.getSurveyOrder();
	// A missing order, or no entry for this login, leaves every survey unranked.
	final Map<String,Long> order=surveyOrder==null?null:surveyOrder.get(loginID.getId());
	LinkedList<String> surveys=new LinkedList<>(Arrays.asList(surveyList));
	
	// Ranked surveys come before unranked ones, higher order values first; unranked pairs fall
	// back to reverse case-insensitive name order. With order {a:5, c:9}, the list [a, b, c, D]
	// sorts to c, a, D, b.
	surveys.sort(new Comparator<String>()
		{
		@Override
		public int compare(String o1, String o2)
			{
			Long i1=null;
			Long i2=null;
			
			if(order!=null)
				{
				i1=order.get(o1);
				i2=order.get(o2);
				}

			if(i1==null && i2==null) 
				return o2.toLowerCase().compareTo(o1.toLowerCase());

			if(i1==null) return 1;
			if(i2==null) return -1;
			
			return i2.compareTo(i1);
			}			
		});	
	
	s.add("<table>");
	s.add("  <tr><th>"+Resources.getResourceString("MENU_SURVEY")+"</th></tr>");
	s.add("  <tr>");
	s.add("    <td>");
	if(restricted)
		{
		// In restricted mode the survey is shown read-only and escaped, and the selector and
		// preselection logic are skipped; a null survey shows as "null".
		s.add("      <input type='text' value='"+escapeHtml(survey)+"' class=\"survey_select\" name=\"survey\" readonly>");
		}
	else
		{
		LinkedList<String> activeSurveys=new LinkedList<>();
		LinkedList<String> inactiveSurveys=new LinkedList<>();
		
		for(String sysID:surveys)
			{
			// Surveys without settings are left out of both groups.
			SurveySettings settings=r.getSurveySettings(sysID);
			if(settings!=null)
				{
				String title=settings.getTitle();
				String titleStr=StringTools.nullOrEmpty(title)?"":" ("+title+")";
				String option="";
				// A survey matching the requested one is marked selected whether it is active or
				// inactive.
				if(survey!=null && survey.equals(sysID))
					option=" selected";
				if(settings.getActive())
					{
					// firstActive starts as the requested survey, so automatic preselection only
					// happens when no survey was requested; the first active survey in sorted
					// order is then selected.
					if(firstActive==null)
						{
						option=" selected";
						firstActive=sysID;
						}
					activeSurveys.add(String.format("<option value=\"%s\"%s>%s%s</option>",sysID,option,sysID,titleStr));
					}
				else
					{
					if(firstInactive==null) firstInactive=sysID;
					inactiveSurveys.add(String.format("<option value=\"%s\"%s>%s%s</option>",sysID,option,sysID,titleStr));
					}
				}
			}
		
		// If no survey was requested and none is active, the first inactive survey is used for the
		// reporting section but is not marked selected in the list.
		survey=firstActive!=null?firstActive:firstInactive;
		s.add("      <select class=\"survey_select\" name=\"survey\" onchange=\"refreshAdmin()\">");
		if(!activeSurveys.isEmpty())
			{
			s.add("        <optgroup label=\""+Resources.getResourceString("TXT_ACTIVE_SURVEYS")+"\">");
			s.addStrings(activeSurveys);
			s.add("        </optgroup>");
			}
		if(!inactiveSurveys.isEmpty())
			{
			s.add("        <optgroup label=\""+Resources.getResourceString("TXT_DISABLED_SURVEYS")+"\">");
			s.addStrings(inactiveSurveys);
			s.add("        </optgroup>");		
			}
		s.add("      </select>");
		s.add("      <img id='survey_select_sort_icon' src='./css/qgui/icons/arrow_down.png' onclick='GUI.menu.select.toggleSort()'>");
		}
	// These buttons sit inside the else branch, so they appear only when a survey list is actually
	// shown.
	if(loginID.hasRight(USERRIGHT.editsurvey))
		{
		s.add("      <a class=\""+btnCls+"\" onclick=\"showInFrame('qmenu', 'start');\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_START"),CSS_CLASS.NONE)+"</a>");
		s.add("      <a class=\""+btnCls+"\" onclick=\"showInFrame('qmenu', 'edit');\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_EDIT"),CSS_CLASS.NONE)+"</a>");
		s.add("      <a class=\""+btnCls+"\" onclick=\"showInFrame('qmenu', 'sendsurvey');\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_UPLOAD"),CSS_CLASS.NONE)+"</a>");
		}
	if(loginID.hasRole(USERROLE.translator))
		s.add("      <a class=\""+btnCls+"\" onclick=\"showInFrame('qmenu', 'translation');\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_TRANSLATION"),CSS_CLASS.NONE)+"</a>");

	if(loginID.hasARight(USERRIGHT.exportdata,USERRIGHT.editdatasets))
		s.add("      <a class=\""+btnCls+"\" onclick=\"GUI.menu.dataexport();\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_DATA_EXPORT"),CSS_CLASS.NONE)+"</a>");
	s.add("    </td>");
	s.add("  </tr>");
	s.add("</table>");
	}
	
if(survey!=null && loginID.hasRight(USERRIGHT.viewreporting))
	{
	ReportingUserFilter f=r.getReportingUserFilter(survey,loginID.getId());
	// The reporting table is emitted only if at least one reporting view is enabled, so no empty
	// heading appears.
	if(f.isQuota() || f.isStats() || f.isTables() || f.isOverview() || f.isLivetabs())
	   {
        s.add("<table>");
        s.add("<tr><th>"+Resources.getResourceString("MENU_REPORTING")+"</th></tr>");
        s.add("<tr><td>");
	   if(f.isOverview())
	       s.add("<a class=\""+btnCls+"\" onclick=\"showInFrame('qmenu', 'surveyoverview')\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_OVERVIEW"),CSS_CLASS.NONE)+"</a>");
	   if(f.isQuota())
	       s.add("<a class=\""+btnCls+"\" onclick=\"showInFrame('qmenu', 'summary')\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_QUOTA"),CSS_CLASS.NONE)+"</a>");
	   if(f.isStats())
	       s.add("<a class=\""+btnCls+"\" onclick=\"changeFormAction('qmenu', 'surveystats'); showInFrame('qmenu', ''); changeFormAction('qmenu', 'adminmenu');\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_STATISTICS"),CSS_CLASS.NONE)+"</a>");
	   // Live tables additionally need the server version and a configured live-tabs URL.
	   if(ConfigStuff.isServerVersion() && StringTools.notNullOrEmpty(server.getLiveTabsUrl()) && f.isLivetabs())
	       s.add("<a class=\""+btnCls+"\" onclick=\"GUI.menu.livetabs();\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_LIVETABS"),CSS_CLASS.NONE)+"</a>");
	   if(f.isTables())
			{
	       // Without gtcAppExists the tables button stays visible but gets the inactive class, a
	       // tttitle tooltip text and no click handler.
	       s.add("<a"+(r.gtcAppExists() ? "" : " tttitle=\""+ Resources.getResourceString("INFO_NO_GTC")+"\"")+" class=\""+(r.gtcAppExists() ? btnCls : Resources.getCssString(CSS_CLASS.MENU_BUTTON_INACTIVE))+"\" "+(r.gtcAppExists() ? "onclick=\"GUI.menu.tables();\"" : "")+">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_TABLES"),CSS_CLASS.NONE)+"</a>");
			}
        s.add("</td></tr>");
        s.add("</table>");
	   }
    }

if(loginID.hasARight(USERRIGHT.editsurvey,USERRIGHT.createsurvey,USERRIGHT.editusers,USERRIGHT.viewserverstatus))
	{
	s.add("<table>");
	s.add("  <tr><th>"+Resources.getResourceString("MENU_CONFIG")+"</th></tr>");
	s.add("  <tr>");
	s.add("    <td>");
	if(loginID.hasRight(USERRIGHT.editsurvey))
		{
		s.add("      <a class=\""+btnCls+"\" onclick=\"showInFrame('qmenu', 'overview')\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_OVERVIEW"),CSS_CLASS.NONE)+"</a>");
		if(ConfigStuff.isLocalVersion() && server.adbAppExists())
			s.add("      <a class=\""+btnCls+"\" onclick=\"showInFrame('qmenu', 'androidmenu')\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_ANDROID"),CSS_CLASS.NONE)+"</a>");
		}
	if(loginID.hasRight(USERRIGHT.createsurvey))
		s.add("      <a class=\""+btnCls+"\" onclick=\"showInFrame('qmenu', 'new')\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_SURVEY_MANAGER"),CSS_CLASS.NONE)+"</a>");
	if(loginID.hasRight(USERRIGHT.editusers))
		s.add("      <a class=\""+btnCls+"\" onclick=\"showInFrame('qmenu', 'userconfig')\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_USER"),CSS_CLASS.NONE)+"</a>");
	// The documentation button depends only on the local version, not on a right, but it only
	// appears once this group is shown.
	if(ConfigStuff.isLocalVersion())
		s.add("      <a class=\""+btnCls+"\" onclick=\"showInFrame('qmenu', 'doc')\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_DOC"),CSS_CLASS.NONE)+"</a>");
	// The status view is requested by POST, then the form is switched back to GET for the other
	// buttons.
	if(loginID.hasRight(USERRIGHT.viewserverstatus))
		s.add("      <a class=\""+btnCls+"\" onclick=\"GUI.setHttpPost('qmenu'); showInFrame('qmenu', 'status'); GUI.setHttpGet('qmenu');\">"+Resources.surroundWith(DOM_ELEMENT.SPAN,Resources.getResourceString("BUTTON_STATUS"),CSS_CLASS.NONE)+"</a>");
	s.add("    </td>");
	s.add("  </tr>");
	s.add("</table>");
	}

s.add("</form>");
// The script turns the survey fields into chosen() widgets, inserts tooltips such as the one on
// the inactive tables button, and passes the license right and license state to
// GUI.showLicensedIcon.
s.add("<script type='text/javascript'>$('.survey_select').chosen();"
+ "GUI.insertTooltips(); GUI.showLicensedIcon("+loginID.hasRight(USERRIGHT.license)+", "+server.getLicense().isLicensed()+", \""+server.getLicense().getLicenseInfo()+"\", "+ "\""+Resources.getResourceString("TXT_LICENSING_TITLE")+"\", \""+Resources.getResourceString("TXT_LICENSING")+"\")</script>");

server.adminSend(loginID,s,null,null,out,true);
}

/**
 * Maps &, <, >, double quotes and single quotes to entities, so it's becomes it&#39;s; null stays
 * null.
 */
private static String escapeHtml(String str)
	{
	if(str==null) return null;
	StringBuilder sb=new StringBuilder(str.length());
	for(char c:str.toCharArray())
		{
		switch(c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
	return sb.toString();
	}

}
