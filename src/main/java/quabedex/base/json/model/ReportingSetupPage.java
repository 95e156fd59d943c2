/*
 * Gathers the data of the reporting settings page through setters and add methods. The label texts
 * are looked up from the resources when each instance is built, so every page gets the texts that
 * are in force at that moment. The file lists start empty and only grow, and a page can carry both
 * the existing tab files and the assigned tab files that are missing.
 */
package quabedex.base.json.model;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;

/**
 * Page for the reporting settings of a survey: the reporting configuration with the user filters,
 * the tab files there are, the tab files users are assigned but that are missing, a message, and
 * the labels of its fields.
 */
public class ReportingSetupPage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setConfigs is called.
	 */
	private ReportingConfig configs;
	/**
	 * Kept apart from visibilitySaveError, so the page can report a general error and a failed
	 * visibility save separately.
	 */
	private boolean error;
	private boolean visibilitySaveError;
	private String msg;
	/**
	 * Holds bare file names without their folders, as added by addGtcFiles.
	 */
	private final List<String> gtcFiles = new LinkedList<>();
	private final List<String> missingTabFiles = new LinkedList<>();

	//strings
	private String txtAccess = Resources.getResourceString("TXT_ACCESS_SETTINGS");
	/**
	 * Every text field from here on is filled by a key lookup at construction, so renaming a key
	 * changes only the label that field carries.
	 */
	private String txtCancelled = Resources.getResourceString("TXT_CANCELLED");
	private String txtCurrent = Resources.getResourceString("TXT_CURRENT");
	private String txtDescription = Resources.getResourceString("TXT_DESCRIPTION");
	private String txtFile = Resources.getResourceString("TXT_FILE");
	private String txtFinished = Resources.getResourceString("OV_FINISHED");
	private String txtIds = Resources.getResourceString("TXT_IDS");
	private String txtIgnored = Resources.getResourceString("TXT_IGNORED");
	private String txtLiveTabs = Resources.getResourceString("BUTTON_LIVETABS");
	private String txtMissingTabFile = Resources.getResourceString("ERR_MISSING_TABFILE");
	private String txtOverview = Resources.getResourceString("BUTTON_OVERVIEW");
	private String txtQuota = Resources.getResourceString("BUTTON_QUOTA");
	private String txtStatistics = Resources.getResourceString("BUTTON_STATISTICS");
	private String txtTables = Resources.getResourceString("BUTTON_TABLES");
	private String txtTotal = Resources.getResourceString("TXT_TOTAL");
	private String txtUser = Resources.getResourceString("TXT_USER_WITH_ACCESS");
	private String txtVariable = Resources.getResourceString("TXT_VARIABLE");
	private String selectFileMsg = Resources.getResourceString("MSG_SELECT_FILE");

	public void setConfigs(ReportingConfig configs) {
		this.configs = configs;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setVisibilitySaveError(boolean visibilitySaveError) {
		this.visibilitySaveError = visibilitySaveError;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * A null list is skipped, and otherwise each File adds its getName(), e.g. a file
	 * surveys/s1/main.gtc adds main.gtc. Calling it again appends again, so duplicates are kept.
	 */
	public void addGtcFiles(List<File> files) {
		if (files != null)
			for (File f : files)
				gtcFiles.add(f.getName());
	}

	/**
	 * Appends one name per call and keeps duplicates.
	 */
	public void addMissingTabFile(String tabfile) {
		missingTabFiles.add(tabfile);
	}
}
