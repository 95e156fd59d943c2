/*
 * Renders a three-step HTML page that uploads a survey either to a remote server or, in local
 * builds with an ADB app, to a connected Android device. Each request posts back through the same
 * GET form, and the step comes from which parameters are present: with none, the target is chosen;
 * with target or toAndroid, the destination is asked whether it accepts the survey and options are
 * offered; with a non-empty mode, a zip archive is built and sent. checkPermission must run before
 * process, since process reads the login it stores. All markup is collected in a StringList and
 * written to the response once at the end.
 */
package quabedex.html.server.commands.adminUI;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.datatransfer.android.usb.ADBRequest;
import quabedex.base.datatransfer.requests.admin.SurveyUploadRequest;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.DOM_ELEMENT;
import quabedex.base.enums.SU_RETURN_CODE;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.filesystem.filefilter.SurveyTransferFileFilter;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLTools;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;

@Route("sendsurvey")
public class SendSurvey extends ServletCommand
{
	/**
	 * Set by checkPermission and read by process for the admin flag and for the credentials sent
	 * to the target server; it stays null if checkPermission never received a login.
	 */
	private LoginID login;

	@Override
	// ...................................................................................................................
	public boolean checkPermission(LoginID pLoginID)
	// ...................................................................................................................
	{
		// A null login is refused before anything is stored, so the field keeps whatever it held
		// before.
		if (pLoginID==null)
			return false;
		else
			login=pLoginID;
		// The login is stored even when the editsurvey right is missing and false is returned.
		return pLoginID.hasRight(USERRIGHT.editsurvey);
	}

	@Override
	// ...................................................................................................................
	public void process(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException
	// ...................................................................................................................
	{
		// sSurvey comes straight from the request and may be null; every place it is echoed into
		// markup passes through escapeHtml first.
		String target,mode,sSurvey=pRequest.getParameter("survey");
		String sOptions,sButtons;
		// These flags are read only in step 3, from the checkboxes that step 2 rendered.
		boolean bToAndroid,bGtcfolder,bTextfolder,bMediafolder,bQuota,bIds,bDatasets,bConfigs,bCounter,bBackup;
		boolean bExist;
		SurveyTransferFileFilter filter;
		File archive;
		StringList content = new StringList();
		// Starts as NACK so that a step-2 request that throws falls through to the
		// connection-error branch.
		SU_RETURN_CODE returnCode=SU_RETURN_CODE.NACK;

		// Hidden survey and action fields travel with this form, so every following request keeps
		// the survey and returns to this command.
		final String sFormBegin = "  <form id=\"sendsurvey\" action=\"" + server.getServletPath() + "\" method=\"GET\" name=\"sendsurvey\">";
		final String sSurveyMessage = "    <input type=\"hidden\" name=\"survey\" value=\"";
		final String sActionMessage = "    <input type=\"hidden\" name=\"action\" value=\"sendsurvey\">";
		// The call is left open on purpose: the step-1 buttons append either ");" or ",
		// 'toAndroid');" to complete it.
		final String sScriptSetValue_Open = "showInFrame('sendsurvey'";
		final String sScriptSetValue_Close = "        </td>";
		final String sRowBegin = "      <tr>";
		final String sRowEnd = "      </tr>";
		final String sTableEnd = "    </table>";
		final String sFormEnd = "  </form>";

		// get parameters:

		content.add (HTMLTools.foreGrpBegin());
		content.add ("<h1>" + Resources.getResourceString("TITLE_SERVER_UPLOAD")+" (" + escapeHtml(sSurvey) + ")</h1>");

		target = pRequest.getParameter("target");
		mode = pRequest.getParameter("mode");
		// Only the parameter's presence counts; its value is never read.
		bToAndroid = pRequest.getParameter("toAndroid")!=null;

		// determine step:

		int step = 1;
		// && binds tighter than ||, so step 2 needs a non-empty target or toAndroid. A non-empty
		// mode then overrides both, e.g. target=x with mode=1 gives step 3. Exactly one of the
		// three blocks below runs.
		if (target != null && target.length() != 0 || bToAndroid)
			step = 2;
		if (mode != null && mode.length() > 0)
			step = 3;

		content.add (sFormBegin);
		content.add (sSurveyMessage + escapeHtml(sSurvey) + "\">");
		content.add(sActionMessage);

		// three steps: (1) no target selected: choose; (2) target selected: report state and options; (3) create archive and upload:

		if (step == 1)
		{
			// *******************************************************************************************************************************************
			// **** prompt for target
			// *******************************************************************************************************************************************
			SurveySettings surveySettings = server.getFileAccess().getSurveySettings(sSurvey);
			// Stays null when the survey has no settings, which hides the server choice below.
			String sServer;

			if (surveySettings == null)
			{
				sServer=null;
			}
			else
			{
				sServer=surveySettings.getServer();
			}

			content.add ("    <table class=\"" + Resources.getCssString(CSS_CLASS.DEFAULT_TABLE) + "\">");
			content.add(sRowBegin);
			content.add("        <th>" + Resources.getResourceString("SU_TARGET_SERVER") + "</th>");
			content.add(sRowEnd);
			content.add(sRowBegin);
			content.add("        <td style=\"height:100px;\">");
			content.add(Resources.getResourceString(login.isAdmin() ? "MSG_SERVER_SELECT_ADMIN" : "MSG_SERVER_SELECT"));

			// Without a configured server there is no hidden target and no Next button, so only
			// the message is shown and server upload cannot continue.
			if (StringTools.notNullOrEmpty(sServer))
			{
				content.add("          <input type='hidden' name=\"target\" value=\"" + escapeHtml(sServer)+"\">");
				content.add("          <div class='uploadserver'>" + escapeHtml(sServer) + "</div>");
			}
			content.add (sScriptSetValue_Close);
			content.add (sRowEnd);

			if (StringTools.notNullOrEmpty(sServer))
			{
				content.add(sRowBegin);
				// When the form is resubmitted, the hidden target field written above makes that
				// request step 2.
				content.add("        <th><input type=\"button\" onclick=\"" + sScriptSetValue_Open + ");\" value=\"" + Resources.getResourceString("BUTTON_NEXT") + "\"></th>");
				content.add(sRowEnd);
			}

			content.add(sTableEnd);

			// The device table appears only in the local version with an ADB app available.
			if (ConfigStuff.isLocalVersion()&&server.adbAppExists())
			{
				// add table for ADB dataexport:
				AndroidDevice device = new AndroidDevice();

				// Any failure while querying the device is treated as "no device": the default
				// object is kept and flagged, so no Android button is offered.
				try
				{
					device=ADBRequest.getInstance(server.getAdbApp()).getAndroidDevice();
				}
				catch (Exception e)
				{
					device.noDevice=true;
				}

				String sDeviceText = device.noDevice ? Resources.getResourceString("ADB_NO_DEVICE_CONNECTED") : device.getDevicename();

				content.add("    <table class=\"" + Resources.getCssString(CSS_CLASS.DEFAULT_TABLE) + "\">");
				content.add(sRowBegin);
				content.add("        <th colspan='2'>" + Resources.getResourceString("TITLE_ADB_DEVICE") + "</th>");
				content.add(sRowEnd);
				content.add(sRowBegin);
				content.add("        <td style=\"height:100px;\"><img style=\"height:85px;\" src=\"./css/qgui/icons/android_tablet.png\"></td>");
				content.add("        <td>" + sDeviceText + "</td>");
				content.add(sRowEnd);

				if (!device.noDevice)
				{
					content.add(sRowBegin);
					// The extra 'toAndroid' argument makes the next request step 2 even though no
					// target is set.
					content.add("        <th colspan=\"2\"><input type=\"button\" onclick=\"" + sScriptSetValue_Open + ", 'toAndroid');\" value=\""	+ Resources.getResourceString("BUTTON_NEXT") + "\"></th>");
					content.add (sRowEnd);
				}
				content.add (sTableEnd);
			}
		}

		if (step == 2)
		{
			// *******************************************************************************************************************************************
			// **** get serverreturn code and display options
			// *******************************************************************************************************************************************

			returnCode = SU_RETURN_CODE.NACK;

			// The destination is only asked whether it will take the survey. Exceptions are logged
			// and leave NACK, which shows the connection error in the default branch.
			if (bToAndroid)
			{
				try
				{
					returnCode=ADBRequest.getInstance(server.getAdbApp()).requestSurveyUpload(sSurvey);
				}
				catch (Exception e)
				{
					System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
					e.printStackTrace();
				}
			}
			else
			{
				// The target server is queried with the stored login's company, name and password,
				// so checkPermission must have stored a login.
				SurveyUploadRequest request = new SurveyUploadRequest(target, login.getCompany(), login.getName(), login.getPasswd(), sSurvey);

				try
				{
					request.perform(server.getProxy());
					returnCode = request.getIndividualContent();
				}
				catch (IOException e)
				{
					System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
					e.printStackTrace();
				}
			}

			sOptions="";
			sButtons="";

			// ACK puts all options inside a hidden div with defaults pre-checked (datasets
			// unchecked), so those defaults are submitted without being shown. SURVEY_EXISTS shows
			// the options unchecked, and it is the only case that offers cb_backup, checked by
			// default.
			switch (returnCode)
			{
				case ACK:
					content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString("SU_SERVER_READY"), CSS_CLASS.INFO_MSG));
					if(bToAndroid)
						content.add ("    <input type=\"hidden\" name=\"toAndroid\">");
					// The target is echoed in a hidden field so step 3 still knows the
					// destination. For Android it may be null, and string concatenation then
					// writes the text "null".
					content.add ("    <input type=\"hidden\" name=\"target\" value=\"" + escapeHtml(target)+"\">");

					sButtons = "<input type=\"button\" value=\"" + Resources.getResourceString("BUTTON_UPLOAD_SURVEY") + "\" onclick=\"GUI.uploadsurvey();\">";
					sOptions = Resources.getResourceString("SU_AUTO_OPTIONS") +
							"<div style='display:none;'><input name=\"cb_gtcfolder\" id=\"cb_gtcfolder\" type=\"checkbox\" checked>" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_GTCFOLDER"), CSS_CLASS.NONE, "cb_gtcfolder") + "<br>" +
							"<input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\" checked>" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_TEXTFOLDER"), CSS_CLASS.NONE, "cb_textfolder") + "<br>" +
							"<input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\" checked>" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_MEDIA"), CSS_CLASS.NONE, "cb_mediafolder") + "<br>" +
							"<input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\" checked>" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_QUOTA"), CSS_CLASS.NONE, "cb_quota") + "<br>" +
							"<input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\" checked>" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_IDS"), CSS_CLASS.NONE, "cb_ids") + "<br>" +
							"<input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\" checked>" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_COUNTER"), CSS_CLASS.NONE, "cb_counter") + "<br>" +
							"<input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_DATA"), CSS_CLASS.NONE, "cb_datasets") + "<br>" +
							"<input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\" checked>" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_CONFIGS"), CSS_CLASS.NONE, "cb_configs")+"</div>";
					break;
				case SURVEY_EXISTS:
					content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString("SU_SURVEY_EXISTS"), CSS_CLASS.WARNING_MSG));
					if(bToAndroid)
						content.add ("    <input type=\"hidden\" name=\"toAndroid\">");
					content.add ("    <input type=\"hidden\" name=\"target\" value=\"" + escapeHtml(target)+"\">");

					sButtons = "<input type=\"button\" value=\"" + Resources.getResourceString("BUTTON_UPLOAD_SURVEY") + "\" onclick=\"GUI.uploadsurvey();\">";
					sOptions =
							"<input name=\"cb_gtcfolder\" id=\"cb_gtcfolder\" type=\"checkbox\">" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_GTCFOLDER"), CSS_CLASS.NONE, "cb_gtcfolder") + "<br>" +
									"<input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\">" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_TEXTFOLDER"), CSS_CLASS.NONE, "cb_textfolder") + "<br>" +
									"<input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\">" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_MEDIA"), CSS_CLASS.NONE, "cb_mediafolder") + "<br>" +
									"<input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\">" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_QUOTA"), CSS_CLASS.NONE, "cb_quota") + "<br>" +
									"<input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\">" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_IDS"), CSS_CLASS.NONE, "cb_ids") + "<br>" +
									"<input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\">" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_COUNTER"), CSS_CLASS.NONE, "cb_counter") + "<br>" +
									"<input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_DATA"), CSS_CLASS.NONE, "cb_datasets") + "<br>" +
									"<input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\">" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_CONFIGS"), CSS_CLASS.NONE, "cb_configs") + "<br>" +
									"<input name=\"cb_backup\" id=\"cb_backup\" type=\"checkbox\" checked>" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_BACKUP"), CSS_CLASS.NONE, "cb_backup");
					break;
				case NO_ACCESS:
					content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString("SU_ERR_NO_ACCESS"), CSS_CLASS.ERROR_MSG));
					break;
				case SURVEY_ACTIVE:
					content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString("SU_SURVEY_ACTIVE"), CSS_CLASS.ERROR_MSG));
					break;
				default:
					content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString("ERR_SERVER_CONNECT"), CSS_CLASS.ERROR_MSG));
					break;
			}

			// For Android the option set is replaced with the media checkbox alone, because step 3
			// forces all the other flags.
			if(returnCode==SU_RETURN_CODE.ACK||returnCode==SU_RETURN_CODE.SURVEY_EXISTS)
			{
				if(bToAndroid)
					sOptions=Resources.getResourceString("SU_ANDROID_INFO")+"<br><br><input name=\"cb_mediafolder\" id=\"cb_mediafolder\" type=\"checkbox\" checked>" + Resources.surroundWith(DOM_ELEMENT.LABEL, Resources.getResourceString("SU_MEDIA"), CSS_CLASS.NONE, "cb_mediafolder");

				content.add ("    <table class=\"" + Resources.getCssString(CSS_CLASS.DEFAULT_TABLE) + " " + Resources.getCssString(CSS_CLASS.SERVER_UPLOAD_TABLE) + "\">");
				content.add(sRowBegin);
				content.add("        <th>" + Resources.getResourceString("SU_OPTIONS") + "</th>");
				content.add(sRowEnd);
				content.add ("      <tr><td style='text-align:center;'>" + sOptions + "</td></tr>");
				content.add(sRowBegin);
				content.add("        <th>" + sButtons + "</th>");
				content.add(sRowEnd);
				content.add(sTableEnd);
			}
		}

		if (step == 3)
		{
			// *******************************************************************************************************************************************
			// **** finally create zipfile and upload
			// *******************************************************************************************************************************************

			// get options from previous page:

			bGtcfolder=pRequest.getParameter("cb_gtcfolder")!=null;
			bTextfolder=pRequest.getParameter("cb_textfolder")!=null;
			bMediafolder=pRequest.getParameter("cb_mediafolder")!=null;
			bQuota=pRequest.getParameter("cb_quota")!=null;
			bIds=pRequest.getParameter("cb_ids")!=null;
			bDatasets=pRequest.getParameter("cb_datasets")!=null;
			bConfigs=pRequest.getParameter("cb_configs")!=null;
			bCounter=pRequest.getParameter("cb_counter")!=null;
			bBackup=pRequest.getParameter("cb_backup")!=null;

			// For Android, only the user's media choice is kept. IDs are included only when the
			// survey's CAPI mode is sample, and backup is never used on this path.
			if(bToAndroid)
			{
				SurveySettings surveySettings=server.getFileAccess().getSurveySettings(sSurvey);
				bIds=surveySettings!=null&&surveySettings.getCapiMode()== CAPI_INTERVIEW_MODE.sample;
				bCounter=true;
				bConfigs=true;
				bTextfolder=true;
				bGtcfolder=false;
				bDatasets=false;
				bQuota=true;
			}

			// The filter covers every content type except media and backup; media is passed
			// separately to getSurveyZip and backup to the server upload.
			filter=new SurveyTransferFileFilter(sSurvey,bTextfolder,bGtcfolder,bDatasets,bQuota,bIds,bConfigs,bCounter);

			// When the filter accepts nothing and media is unchecked, no archive is built and only
			// an info message is shown.
			if (filter.acceptsNone()&&!bMediafolder)
				content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString("SU_NONE"), CSS_CLASS.INFO_MSG));
			else
			{
				// The progress entry is removed in the finally block, so it is released even if
				// building or sending the archive throws.
				Progress pr=server.getProgress(pRequest,Resources.getResourceString("BUTTON_UPLOAD_SURVEY"));
				try
				{
				pr.setMessage(Resources.getResourceString("TXT_PREPARING_DATA"));

				// Names have one-second resolution, e.g. survey s1 gives temp/s1_ followed by the
				// timestamp and .zip. If that file exists, the loop keeps rebuilding the name
				// until the clock moves on.
				do
				{
					// find an unused archive file name:
					String sTime=new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
					archive= FileAccess.getFileObject(server.getConfigRoot(), "temp", sSurvey+"_"+sTime+".zip");
				} while (archive.exists());

				// Reset before the attempt, so an exception leaves it false and selects the
				// generic zip error below.
				bExist=false;

				try
				{
					// A false return sets bExist. If no archive exists afterwards, the
					// empty-archive message is chosen; if one does exist, the transfer still
					// proceeds. On an exception any partial archive is deleted, which leads to the
					// generic zip error.
					bExist=!server.getFileAccess().getSurveyZip(archive,sSurvey,filter,bMediafolder);
				}
				catch (Exception e)
				{
					System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
					e.printStackTrace();
					if (archive.exists())
						archive.delete();
				}

				// creating zipfile produced error:
				if(!archive.exists())
					content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString(bExist?"SU_ERR_ZIP_EMPTY":"SU_ERR_ZIP"), CSS_CLASS.ERROR_MSG));
				else
				{
					// send to tablet:
					if(bToAndroid)
					{
						try
						{
							// ADB exceptions become TRANSFER_ERROR, which the switch below reports
							// as a connection error.
							returnCode=ADBRequest.getInstance(server.getAdbApp()).uploadSurvey(pr,sSurvey,archive);
						}
						catch (Exception e)
						{
							System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
							e.printStackTrace();
							returnCode=SU_RETURN_CODE.TRANSFER_ERROR;
						}
					}
					else
					// send to server:
					{
						// bBackup is only set when the SURVEY_EXISTS page offered the backup
						// checkbox.
						returnCode = server.getQDataServ().sendSurveyZip(pr, target, login, sSurvey, archive, bBackup);
					}

					switch (returnCode)
					{
						case ACK:
							content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString("SU_UPLOAD_SUCCESSFUL"), CSS_CLASS.INFO_MSG));
							break;
						case NO_ACCESS:
							content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString("SU_ERR_NO_ACCESS"), CSS_CLASS.ERROR_MSG));
							break;
						case SURVEY_ACTIVE:
							content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString("SU_SURVEY_ACTIVE"), CSS_CLASS.ERROR_MSG));
							break;
						case NACK:
							// A target starting with http: (in any case) gets its own connection
							// message; any other target gets the general one.
							content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString(!target.toLowerCase().startsWith("http:")?"ERR_SERVER_CONNECT":"ERR_SERVER_CONNECT_HTTP"), CSS_CLASS.ERROR_MSG));
							break;
						default:
							content.add (Resources.surroundWith (DOM_ELEMENT.DIV, Resources.getResourceString("ERR_SERVER_CONNECT"), CSS_CLASS.ERROR_MSG));
							break;
					}

					// The temporary archive is deleted after every transfer attempt, whatever the
					// result.
					if (archive.exists())
						archive.delete();
				}
				}
				finally
				{
					server.removeProgress(pr);
				}
			}
		}

		// Form and group are closed for every step, and the collected markup is written to the
		// response only here.
		content.add (sFormEnd);
		content.add (HTMLTools.foreGrpEnd());
		content.print(pResponse.getWriter());
	}

	/**
	 * Null passes through unchanged. The five characters below are replaced, e.g. a<b"c becomes
	 * a&lt;b&quot;c. Both quote kinds are escaped, so the result fits single- or double-quoted
	 * attributes.
	 */
	private static String escapeHtml(String s)
	{
		if (s==null)
			return null;
		// The initial capacity equals the input length and grows as entities are added.
		StringBuilder sb=new StringBuilder(s.length());
		for (int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
}
