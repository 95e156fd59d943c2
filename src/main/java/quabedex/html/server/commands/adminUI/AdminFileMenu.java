/*
 * Renders an HTML fragment listing a survey's text files and media files, for logins holding the
 * editsurvey right. Both lists come from the server's IResourceAccess. Each name is checked on
 * disk under the matching root to mark directories and, for text files, to decide whether download
 * and edit links appear. Per-file encoding data fills the last three text columns. An empty or
 * null list is replaced by an error message div, and the assembled lines are printed straight to
 * the response writer.
 */
package quabedex.html.server.commands.adminUI;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.DOM_ELEMENT;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.filesystem.EncodingResult;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.html.qview.HTMLTools;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;

@Route("filemenu")
public class AdminFileMenu extends ServletCommand
{

@Override
public boolean checkPermission(LoginID loginID)
	{
	// Without a login there is nothing to check rights against, so access is denied.
	if(loginID==null) return false;
	return loginID.hasRight(USERRIGHT.editsurvey);
	}

@Override
public void process(HttpServletRequest request, HttpServletResponse response)
throws ServletException, IOException
{
	StringList s=new StringList();
	
	String survey=request.getParameter("survey");
	
	s.add(HTMLTools.foreGrpBegin());
	// The survey name comes from the request and is escaped here; a null survey prints as the text
	// "null", because escapeHtml returns null and string concatenation renders it that way.
	s.add("<h1>"+Resources.getResourceString("TITLE_FILEMENU")+" ("+escapeHtml(survey)+")"+"</h1>");
	
	IResourceAccess r=server.getFileAccess();
	StringList txtFiles=r.getTextFileList(survey);
	if(txtFiles!=null && !txtFiles.isEmpty())
		{
		s.add("  <table class=\""+Resources.getCssString(CSS_CLASS.DEFAULT_TABLE)+"\">");
		s.add("    <tr>");
		s.add("      <th colspan=\"6\">"+Resources.getResourceString("FILEMENU_SURVEY_FILES")+"</th>");
		s.add("    </tr>");
		s.add("    <tr>");
		s.add("      <th>"+Resources.getResourceString("TXT_FILE")+"</th>");
		s.add("      <th></th>");
		s.add("      <th></th>");
		s.add("      <th>"+Resources.getResourceString("TXT_ENCODING")+"</th>");
		s.add("      <th>"+Resources.getResourceString("TXT_AUTO")+"</th>");
		s.add("      <th>encoding.lst</th>");
		s.add("    </tr>");		
		// With a null survey this path reads ".../null/text/", which matches the "null" used in
		// the links below.
		final String path=r.getSurveyRoot()+"/"+survey+"/text/";
		// URLEncoder.encode cannot take null, so the parameter falls back to the literal "null"; a
		// survey such as "my survey" is sent as "my+survey".
		final String surveyParam=survey==null?"null":URLEncoder.encode(survey,"UTF-8");
		for(final String filename:txtFiles)
			{
			File f=new File(path+filename);
			// Directories are shown as "./name/" and get neither a download nor an edit link,
			// since both links require f.isFile().
			String fn=f.isDirectory()?"./"+filename+"/":filename;
			String dl=f.isFile()?"<a class=\""+Resources.getCssString(CSS_CLASS.DOWNLOADABLE)+"\" href=\""+server.getServletPath()+"?survey="+surveyParam+"&action=getfile&filename="+URLEncoder.encode(filename,"UTF-8")+"\"></a>":"";
			// The edit link exists only in the local version and only for regular files ending in
			// .q, .msg or .txt; it fires an AJAX POST with action=openfile and location=text
			// instead of navigating away.
			String edt=ConfigStuff.isLocalVersion() && f.isFile() && (f.getName().endsWith(".q") || f.getName().endsWith(".msg") || f.getName().endsWith(".txt")) ? "<a role='button' class=\""+Resources.getCssString(CSS_CLASS.EDITABLE)+"\" onClick=\"$.ajax({url:'"+server.getServletPath()+"?survey="+surveyParam+"&location=text&action=openfile&filename="+URLEncoder.encode(filename,"UTF-8")+"', method:'POST'});\"></a>":"";
			final EncodingResult encodingResult=r.getFileEncoding(survey,filename);
			// A null encoding leaves the cell empty instead of printing "null".
			String enc=encodingResult.encoding==null?"":encodingResult.encoding;
			// ENC_DETECTED ticks the Auto column and ENC_FILE ticks the encoding.lst column; any
			// other type leaves both cells empty.
			String str=encodingResult.type==EncodingResult.ENC_DETECTED?"<img src=\"./css/qgui/icons/accept.png\">":"";
			String lst=encodingResult.type==EncodingResult.ENC_FILE?"<img src=\"./css/qgui/icons/accept.png\">":"";
			s.add("    <tr>");
			s.add("      <td class=\""+Resources.getCssString(CSS_CLASS.FILENAME)+"\">"+fn+"</td>");
			s.add("      <td>"+dl+"</td>");
			s.add("      <td>"+edt+"</td>");
			s.add("      <td>"+enc+"</td>");
			s.add("      <td>"+str+"</td>");
			s.add("      <td>"+lst+"</td>");
			s.add("    </tr>");
			}
		s.add("  </table>");		
		}
	else
		s.add(Resources.surroundWith(DOM_ELEMENT.DIV,Resources.getResourceString("FILEMENU_NO_SURVEY_FILES"),CSS_CLASS.ERROR_MSG));

	StringList mediaFiles=r.getMediaFileList(survey);
	if(mediaFiles!=null && !mediaFiles.isEmpty())
		{
		s.add("  <table class=\""+Resources.getCssString(CSS_CLASS.DEFAULT_TABLE)+"\">");
		s.add("    <tr>");
		s.add("      <th colspan=\"1\">"+Resources.getResourceString("FILEMENU_MEDIA_FILES")+"</th>");
		s.add("    </tr>");
		// Media names are resolved against the survey's media root, not the text path, and only
		// the directory check is made.
		final String path=r.getMediaRoot(survey)+"/";
		for(String filename:mediaFiles)
			{
			File f=new File(path+filename);
			if(f.isDirectory()) filename="./"+filename+"/";
			s.add("    <tr>");
			s.add("      <td class=\""+Resources.getCssString(CSS_CLASS.FILENAME)+"\">"+filename+"</td>");
			s.add("    </tr>");
			}
		s.add("  </table>");		
		}
	else
		s.add(Resources.surroundWith(DOM_ELEMENT.DIV,Resources.getResourceString("FILEMENU_NO_MEDIA_FILES"),CSS_CLASS.ERROR_MSG));
	s.add(HTMLTools.foreGrpEnd());

	s.print(response.getWriter());
	}

/**
 * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
 * &quot;c&quot;; null is passed through unchanged.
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
