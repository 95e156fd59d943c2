/*
 * Validates a multipart feedback upload, builds a Feedback record from the request parameters and
 * the user agent, and stores it with the uploaded file's stream through the server's file access.
 * Each failed check writes a FeedbackResponse whose success flag is not set and whose error text
 * ends in a short tag naming the failed step, then returns. Only a completed write sets success
 * and the success text.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import quabedex.base.Resources;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.FeedbackResponse;
import quabedex.base.misc.StringTools;
import quabedex.html.RequestUtils;
import quabedex.html.server.JsonRequestHandler;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;

@Route("feedback")
public class AdminFeedback extends ServletCommand
{
@Override
public void process(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
{
	FeedbackResponse res=new FeedbackResponse();
	
	if(!RequestUtils.isMultipart(request))
		{
		res.setMsg(Resources.getResourceString("TXT_FEEDBACK_ERROR")+" (!multipart)");
		JsonRequestHandler.writeAsJson(response,res);
		return;
		}

	Part part=RequestUtils.getMultipartFile(request);
	if(part==null)
		{
		res.setMsg(Resources.getResourceString("TXT_FEEDBACK_ERROR")+" (!file)");
		JsonRequestHandler.writeAsJson(response,res);
		return;
		}
	
	// resolution is read but left out of the required check below, so it may be null or empty in
	// the stored record.
	String survey=request.getParameter("survey");
	String lfd=request.getParameter("lfd");
	String screen=request.getParameter("screen");
	String resolution=request.getParameter("resolution");
	String msg=request.getParameter("msg");
	
	if(StringTools.anyNullOrEmpty(survey,lfd,screen,msg))
		{
		res.setMsg(Resources.getResourceString("TXT_FEEDBACK_ERROR")+" (!params)");
		JsonRequestHandler.writeAsJson(response,res);
		return;
		}
	
	InputStream is=null;
	// An IOException is swallowed here and leaves is null, so it is reported through the "(!is)"
	// branch instead of propagating.
	try {is=part.getInputStream();} catch(IOException e) {}
	if(is==null)
		{
		res.setMsg(Resources.getResourceString("TXT_FEEDBACK_ERROR")+" (!is)");
		JsonRequestHandler.writeAsJson(response,res);
		return;
		}

	Feedback fb=new Feedback();
	fb.setSurvey(survey);
	fb.setLfd(lfd);
	fb.setScreen(screen);
	fb.setResolution(resolution);
	fb.setMsg(msg);
	fb.setUserAgent(RequestUtils.getUserAgent(request));
	
	// The stream is handed over open, and the boolean result alone decides between the error reply
	// and the success reply.
	if(!server.getFileAccess().writeFeedback(fb,is))
		{
		res.setMsg(Resources.getResourceString("TXT_FEEDBACK_ERROR")+" (!writeFeedback)");
		JsonRequestHandler.writeAsJson(response,res);
		return;
		}
	
	res.setSuccess(true);
	res.setMsg(Resources.getResourceString("TXT_FEEDBACK_SUCCESS"));
	JsonRequestHandler.writeAsJson(response,res);
		
}

}
