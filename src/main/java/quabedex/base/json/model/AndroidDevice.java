/*
 * Holds the state of one Android device: its name, OS and app version, serial number, licence end,
 * installed surveys, device-owner status and the run and autostart flags of the kiosk and
 * network-blocker apps. The constructor tags the object with the android UI page through the
 * superclass and starts with an empty survey list, which grows through addSurvey or is swapped out
 * by setSurveyList. The label strings are looked up in Resources each time an instance is built,
 * so every device object carries the resource text current at that moment.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;

/**
 * This class contains all information about a single Android device: name, APK revision etc
 * as well as the list of surveys installed on it.
 *
 */

public class AndroidDevice extends Base implements Serializable {
	/**
	 * Fixed so a serialized device still deserializes after compatible class changes; changing it
	 * makes older streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 4128147862121590835L;

	/**
	 * Device name
	 */
	private String devicename;
	
	/**
	 * Android version
	 */
	private String androidOS;
	
	/**
	 * APK version
	 */
	private String qVersion;
	
	/**
	 * internal serial number 
	 */
	private BigInteger lfd;
	
	/**
	 * Null until setLicenseEnd is called; nothing in this class derives it from other fields.
	 */
	private Date licenseEnd;
	
	/**
	 * Created empty by the constructor so addSurvey works at once; setSurveyList swaps in the
	 * caller's list reference, and if that is null a later addSurvey throws NullPointerException.
	 */
	private List<Survey> surveyList;
	
	/**
	 * Device owner status, null if unknown.
	 */
	private Boolean deviceOwner;
	
	/**
	 * Kiosk Mode App status
	 */
	private boolean runningAppblock;
	
	/**
	 * Kiosk Mode App autostart
	 */
	private boolean autostartAppblock;

	/**
	 * Quabedex Network Blocker APP status
	 */
	private boolean runningNetblock;
	
	/**
	 * Quabedex Network Blocker APP autostart
	 */
	private boolean autostartNetblock;
	
	/**
	 * Like every label field below, filled from Resources when the object is built; none of them
	 * has a getter or setter here.
	 */
	private String txtAVP = Resources.getResourceString("TXT_AVP");
	private String buttonReset = Resources.getResourceString("TXT_RESET_APP");
	private String txtActivate = Resources.getResourceString("TXT_ACTIVATE");
	private String txtAppblock = Resources.getResourceString("TXT_APPBLOCK");
	private String txtAutostart = Resources.getResourceString("TXT_AUTOSTART");
	private String txtCancelled = Resources.getResourceString("TXT_CANCELLED");
	private String txtCompleted = Resources.getResourceString("TXT_COMPLETED");
	private String txtCurrentState = Resources.getResourceString("TXT_CURRENT_STATE");
	private String txtDeactivate = Resources.getResourceString("TXT_DEACTIVATE");
	private String txtDevicename = Resources.getResourceString("TXT_DEVICE");
	private String txtDeviceConnected = Resources.getResourceString("TXT_DEVICE_CONNECTED");
	private String txtDeviceNotFound = Resources.getResourceString("TXT_DEVICE_NOT_FOUND");
	private String txtInterviewer = Resources.getResourceString("TXT_INTERVIEWER");
	private String txtLicensingTitle = Resources.getResourceString("TXT_LICENSING_TITLE");
	private String txtLicensing = Resources.getResourceString("TXT_LICENSING");
	private String txtLicenseEnd = Resources.getResourceString("TXT_LICENSE_END");
	private String txtMediafiles = Resources.getResourceString("TXT_MEDIAFILES");
	private String txtNetblock = Resources.getResourceString("TXT_NETBLOCK");
	private String txtNoSurveys = Resources.getResourceString("TXT_NO_SURVEYS");
	private String txtOS = Resources.getResourceString("TXT_OS");
	private String txtOwnership = Resources.getResourceString("TXT_OWNERSHIP");
	private String txtSerial = Resources.getResourceString("TXT_QSERIAL");
	private String txtVersion = Resources.getResourceString("TXT_QVERSION");
	private String txtStart = Resources.getResourceString("TXT_START");
	private String txtStop = Resources.getResourceString("TXT_STOP");
	private String txtSurveysContained = Resources.getResourceString("TXT_SURVEYS_CONTAINED");
	/**
	 * Public and without accessors, so callers read and write it directly; it stays null until one
	 * does.
	 */
	public String errMsg;
	/**
	 * Public and false by default; nothing in this class sets it.
	 */
	public boolean noDevice;

	public String getDevicename() {
		return devicename;
	}

	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}

	public String getAndroidOS() {
		return androidOS;
	}

	public void setAndroidOS(String androidOS) {
		this.androidOS = androidOS;
	}

	public String getqVersion() {
		return qVersion;
	}

	public void setqVersion(String qVersion) {
		this.qVersion = qVersion;
	}

	public BigInteger getLfd() {
		return lfd;
	}

	public void setLfd(BigInteger lfd) {
		this.lfd = lfd;
	}

	public Date getLicenseEnd() {
		return licenseEnd;
	}

	public void setLicenseEnd(Date licenseEnd) {
		this.licenseEnd = licenseEnd;
	}

	public List<Survey> getSurveyList() {
		return surveyList;
	}

	public void setSurveyList(List<Survey> surveyList) {
		this.surveyList = surveyList;
	}
	
	/**
	 * Appends at the end of the list, keeping insertion order; a survey already present is added
	 * again, with no duplicate check.
	 */
	public void addSurvey(Survey survey) {
		surveyList.add(survey);
	}

	/**
	 * Boolean.TRUE.equals maps both null (unknown) and false to false, so this getter cannot tell
	 * an unknown owner status from a negative one.
	 */
	public boolean isDeviceOwner() {
		return Boolean.TRUE.equals(deviceOwner);
	}

	/**
	 * Takes a primitive, so once called the field is never null again through this class.
	 */
	public void setDeviceOwner(boolean deviceOwner) {
		this.deviceOwner = deviceOwner;
	}

	public boolean isRunningAppblock() {
		return runningAppblock;
	}

	public void setRunningAppblock(boolean runningAppblock) {
		this.runningAppblock = runningAppblock;
	}

	public boolean isAutostartAppblock() {
		return autostartAppblock;
	}

	public void setAutostartAppblock(boolean autostartAppblock) {
		this.autostartAppblock = autostartAppblock;
	}

	public boolean isRunningNetblock() {
		return runningNetblock;
	}

	public void setRunningNetblock(boolean runningNetblock) {
		this.runningNetblock = runningNetblock;
	}

	public boolean isAutostartNetblock() {
		return autostartNetblock;
	}

	public void setAutostartNetblock(boolean autostartNetblock) {
		this.autostartNetblock = autostartNetblock;
	}

	/**
	 * The list is built here rather than at the field so that every instance starts with an empty,
	 * non-null survey list.
	 */
	public AndroidDevice() {
		super(UI_PAGE.android);
		surveyList = new LinkedList<Survey>();
	}
}
