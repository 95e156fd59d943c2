/*
 * Builds the view model for the server status page. It passes UI_PAGE.serverstatus to Base, fills
 * a block of label strings from Resources when the object is constructed, and composes a version
 * line from ConfigStuff. The isAdmin flag and maxIdleSeconds are the only values with accessors,
 * and the caller sets them after construction; until then they are false and 0.
 */
package quabedex.base.json.model;

import quabedex.base.Resources;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.UI_PAGE;

public class ServerStatusPage extends Base
{
	private static final  long serialVersionUID = -7438920049019708637L;
	private boolean isAdmin;
	private int maxIdleSeconds;


	/**
	 * Each label below is looked up by its resource key once per instance, at construction, so a
	 * later change in Resources shows only in pages built afterwards; these fields have no
	 * accessors in this class.
	 */
	private String mainHeader = Resources.getResourceString("TITLE_SERVER_ACTIVITY");
	private String txtAutoReload = Resources.getResourceString("TXT_AUTO_RELOAD");
	private String txtCaseId = Resources.getResourceString("TXT_CASE");
	private String txtCasesOpened = Resources.getResourceString("SA_COMPLETES");
	private String txtCurrentScreen = Resources.getResourceString("TXT_CURRENT_SCREEN");
	private String txtDate = Resources.getResourceString("TXT_DATE");
	private String txtDiskspace = Resources.getResourceString("SA_DISK_USAGE");
	private String txtDownload = Resources.getResourceString("TXT_DOWNLOAD");
	private String txtFreeze = Resources.getResourceString("BUTTON_FREEZE");
	private String txtLastAction = Resources.getResourceString("TXT_LAST_ACTION");
	private String txtMemory = Resources.getResourceString("SA_MEMORY_USAGE");
	private String txtMemoryMax = Resources.getResourceString("SA_MEMORY_USAGE_MAX");
	private String txtNo = Resources.getResourceString("TXT_NO");
	private String txtObserve = Resources.getResourceString("TXT_OBSERVE");
	private String txtProgress = Resources.getResourceString("TXT_PROGRESS");
	private String txtRequestLog = Resources.getResourceString("TXT_REQUEST_LOG");
	private String txtRespId = Resources.getResourceString("TXT_RESPID");
	private String txtServerLog = Resources.getResourceString("TXT_SERVER_LOG");
	private String txtStarted = Resources.getResourceString("TXT_STARTED");
	private String txtSurvey = Resources.getResourceString("TXT_SURVEY");
	private String txtTimeout = Resources.getResourceString("SA_TIMEOUT_INTERVAL");
	private String txtVersion = Resources.getResourceString("SA_Q_VERSION");
	
	private String version;


	public ServerStatusPage()
	{
		super(UI_PAGE.serverstatus);
		// The line starts as release date plus release version, then one space-prefixed tag is
		// appended for each ConfigStuff flag that is true, in the fixed order HTML, JSON, SERVER,
		// LOCAL, ANDROID, CAPI, WC, LIC. The checks are independent, so with only the HTML and
		// SERVER flags set the string ends in ") HTML SERVER".
		version = ConfigStuff.releaseDate + " (Version: " + ConfigStuff.releaseVersion + ")";
		if (ConfigStuff.isHtmlVersion())
			version += " HTML";
		if (ConfigStuff.isJsonVersion())
			version += " JSON";
		if (ConfigStuff.isServerVersion())
			version += " SERVER";
		if (ConfigStuff.isLocalVersion())
			version += " LOCAL";
		if (ConfigStuff.isAndroid())
			version += " ANDROID";
		if (ConfigStuff.isCapi())
			version += " CAPI";
		if (ConfigStuff.isWebCati())
			version += " WC";
		if (ConfigStuff.isLicenseMode())
			version += " LIC";
	}


	public boolean isAdmin()
	{
		return isAdmin;
	}


	public void setAdmin(final boolean isAdmin)
	{
		this.isAdmin = isAdmin;
	}


	public int getMaxIdleSeconds()
	{
		return maxIdleSeconds;
	}


	public void setMaxIdleSeconds(final int maxIdleSeconds)
	{
		this.maxIdleSeconds = maxIdleSeconds;
	}

}
