/*
 * Holds the data for the start-interview page. It passes UI_PAGE.startinterview to Base, keeps the
 * survey name given to the constructor, and loads its labels and one CSS class string from
 * Resources when the object is built. Whether the robot section is shown is fixed at construction
 * from ConfigStuff.isLocalVersion().
 */
package quabedex.base.json.model;

import quabedex.base.Resources;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.UI_PAGE;

public class StartInterviewPage extends Base
{
	private static final long serialVersionUID = 4722769355746021152L;
	private final String cssTable = Resources.getCssString(CSS_CLASS.START_TABLE);
	/**
	 * Unlike the other labels this one is not final: it starts as the TXT_RESPID resource text,
	 * and setIdparam can replace it, after which getIdparam returns the new value.
	 */
	private String idparam = Resources.getResourceString("TXT_RESPID");
	private final String mainHeader = Resources.getResourceString("TITLE_START_INTERVIEW");
	private final String txtDefines = Resources.getResourceString("TXT_DEFINES");
	private final String txtDefinesInfo = Resources.getResourceString("INFO_START_DEFINES");
	private final String txtId = Resources.getResourceString("TXT_ID");
	private final String txtIdInfo = Resources.getResourceString("INFO_ID");
	private final String txtMissingId = Resources.getResourceString("START_MISSING_ID");
	private final String txtStartTest = Resources.getResourceString("TXT_TESTMODE");
	private final String txtStartSingle = Resources.getResourceString("TXT_START_SINGLE");
	private final String txtStartMulti = Resources.getResourceString("TXT_START_MULTI");
	private final String txtRobot = Resources.getResourceString("TXT_ROBOT");
	private final String txtStartRobot = Resources.getResourceString("TXT_START_ROBOT");
	private final String txtRobotDelay = Resources.getResourceString("TXT_ROBOT_DELAY");
	private final String txtRobotDelayTT = Resources.getResourceString("TXT_ROBOT_DELAY_TOOLTIP");
	private final String txtRobotUrl = Resources.getResourceString("TXT_ROBOT_LINK");
	private final String txtRobotUrlMissing = Resources.getResourceString("TXT_ROBOT_LINK_MISSING");
	private final String txtRobotUrlTT = Resources.getResourceString("TXT_ROBOT_LINK_TOOLTIP");
	private final String txtRobotWidth = Resources.getResourceString("TXT_ROBOT_WIDTH");

	private String survey;
	private boolean showRobot;


	public StartInterviewPage(final String survey)
	{
		super(UI_PAGE.startinterview);
		this.survey = survey;
		// Read once here, so a later change in the local-version setting does not affect a page
		// that already exists.
		this.showRobot = ConfigStuff.isLocalVersion();
	}
	
	


	public String getIdparam()
	{
		return idparam;
	}


	public void setIdparam(final String idparam)
	{
		this.idparam = idparam;
	}

}
