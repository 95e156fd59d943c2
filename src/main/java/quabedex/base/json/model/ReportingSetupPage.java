package quabedex.base.json.model;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Page for the reporting settings of a survey: the reporting configuration with the user filters,
 * the tab files there are, the tab files users are assigned but that are missing, and a message.
 */
public class ReportingSetupPage implements Serializable {

	private static final long serialVersionUID = 1L;

	private ReportingConfig configs;
	private boolean error;
	private boolean visibilitySaveError;
	private String msg;
	private final List<String> gtcFiles = new LinkedList<>();
	private final List<String> missingTabFiles = new LinkedList<>();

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

	public void addGtcFiles(List<File> files) {
		if (files != null)
			for (File f : files)
				gtcFiles.add(f.getName());
	}

	public void addMissingTabFile(String tabfile) {
		missingTabFiles.add(tabfile);
	}
}
