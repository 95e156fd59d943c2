/*
 * Changes a survey's stored settings through one of three actions, checked in this order:
 * incversion raises the version by one, setsettings copies form fields into the settings, and
 * reset with sure performs a reset. The first matching action saves through the file access and
 * returns. Each path replies through the JSON handler's editSurvey with a status message. A
 * request with none of these parameters writes no response. checkPermission must run first,
 * because process relies on the login it stores.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.SurveySettings;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.JsonRequestHandler;
import quabedex.html.server.SurveysManager;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;

@Route("setsurveysettings")
public class SetSurveySettings extends ServletCommand
{
	/**
	 * Stored by checkPermission and used for the admin check, for the reset call and in every
	 * editSurvey reply.
	 */
	private LoginID login;

	@Override
	// ...................................................................................................................
	public boolean checkPermission(LoginID pLoginID)
	// ...................................................................................................................
	{
		// A null login is refused and the field keeps any earlier value.
		if (pLoginID==null)
			return false;
		else
			login=pLoginID;
		return pLoginID.hasRight(USERRIGHT.editsurvey);
	}

	@Override
	// ...................................................................................................................
	public void process(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException
	// ...................................................................................................................
	{
		String sSurvey=pRequest.getParameter("survey");
		SurveySettings surveySettings;
		IResourceAccess fSet=server.getFileAccess();

		boolean bForce,bReset,bBackup;
		long surveyVersion;
		JsonRequestHandler jsonHandler = server.getJsonHandler();

		surveySettings=fSet.getSurveySettings(sSurvey);

		// Without readable settings, only an error naming config.json is returned and no action is
		// taken.
		if(surveySettings==null)
		{
			jsonHandler.editSurvey(pResponse,login,sSurvey,String.format("%s [%s]",Resources.getResourceString("ERR_READ_FILE"),"config.json"));
			return;
		}
		if(pRequest.getParameter("incversion")!=null)
		{
			// For example, version 7 becomes 8 and is saved at once; all other parameters are
			// ignored.
			surveySettings.setVersion(surveySettings.getVersion()+1);
			fSet.setSurveySettings(sSurvey,surveySettings);
			jsonHandler.editSurvey(pResponse,login,sSurvey,Resources.getResourceString("EDIT_STATE_SAVED"));
			return;
		}

		if(pRequest.getParameter("setsettings")!=null)
		{
			// Only a status that parses to 1 activates the survey; any other value deactivates it.
			surveySettings.setActive(ParserTools.parseInt(pRequest.getParameter("status"))==1);
			// version must be present and numeric, because Long.parseLong throws otherwise. 0
			// keeps the current value, e.g. 0 leaves version 7 and 9 sets 9.
			surveyVersion=Long.parseLong(pRequest.getParameter("version"));
			if(surveyVersion!=0L)
				surveySettings.setVersion(surveyVersion);
			surveySettings.setTitle(pRequest.getParameter("title"));
			// The checkbox fields count as set only when their parameters are present.
			surveySettings.setTestmode(pRequest.getParameter("idtestmode")!=null);
			surveySettings.setAcceptUnknownIDs(pRequest.getParameter("idunknown")!=null);
			surveySettings.setUsesCookies(pRequest.getParameter("usecookies")!=null);
			surveySettings.setUrlParameter(pRequest.getParameter("idurlname"));
			surveySettings.setCapiMode(pRequest.getParameter("capimode"));
			surveySettings.setCapiSyncMode(pRequest.getParameter("capisyncmode"));
			surveySettings.setCapiSyncApiKey(pRequest.getParameter("capisyncapikey"));

			// only admins may change the target server
			if(login.isAdmin())
				surveySettings.setServer(pRequest.getParameter("server"));

			surveySettings.setTags(pRequest.getParameter("tags"));
			fSet.setSurveySettings(sSurvey,surveySettings);
			jsonHandler.editSurvey(pResponse,login,sSurvey,Resources.getResourceString("EDIT_STATE_SAVED"));
			return;
		}

		// reset survey (needs confirmation):

		bReset=pRequest.getParameter("reset")!=null;
		// Without sure, a reset request changes nothing and the reply carries an empty message.
		bForce=pRequest.getParameter("sure")!=null;

		if(bReset)
		{
			String sMessage="";

			if(bForce)
			{
				bBackup=pRequest.getParameter("backup")!=null;
				// The earlier active flag is kept so that every exit path can restore it. The
				// survey is saved as inactive before interviews are stopped.
				boolean bActive=surveySettings.getActive();
				surveySettings.setActive(false);
				fSet.setSurveySettings(sSurvey,surveySettings);

				// timeout all running interviews:
				for (HTMLMainFrame htmlFrame : SurveysManager.getInterviews(sSurvey))
				{
					try
					{
						htmlFrame.timeout();
					}
					catch (Exception e)
					{
						// A failure for one interview is added to the message with its getLfd
						// value, and the loop goes on with the others.
						sMessage+=String.format("<br>%s [%s]",Resources.getResourceString("ERR_STOP_INTERVIEW"),htmlFrame.getLfd());
						System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
						e.printStackTrace();
					}
				}

				// Non-admins always get a backup, while admins get one only when asked. A failed
				// backup is logged and reported, and the reset does not go ahead.
				if (!login.isAdmin()||bBackup)
					try
					{
						fSet.backupSurvey(sSurvey);
					}
					catch (Exception e)
					{
						System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
						e.printStackTrace();
						// The active flag is restored and saved before replying, so a failed
						// backup does not leave the survey switched off.
						surveySettings.setActive(bActive);
						fSet.setSurveySettings(sSurvey,surveySettings);
						jsonHandler.editSurvey(pResponse,login,sSurvey,e.toString()+sMessage);
						return;
					}
				// After the reset the earlier active state is restored. The success text goes in
				// front of any interview errors collected above.
				server.getIdAccess(sSurvey).resetSurvey(login,sSurvey);
				surveySettings.setActive(bActive);
				fSet.setSurveySettings(sSurvey,surveySettings);
				sMessage=Resources.getResourceString("EDIT_SURVEY_RESET")+sMessage;
			}
			// This reply is also sent when sure was missing; sMessage is still empty in that case.
			jsonHandler.editSurvey(pResponse,login,sSurvey,sMessage);
		}
	}


}
