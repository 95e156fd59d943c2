package quabedex.base.json.model;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.SurveyServer;

/**
 * Data of the server status page: interviews started since the server start, memory and disk use,
 * and the running interviews (one ActiveCase each).
 */
public class ServerStatusData implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final long MB = 1024L * 1024L;

	private int casesStarted;
	/** memory in use / the most the JVM will use, in MB */
	private final long memoryUsed;
	private final long memoryMax;
	/** space used and total of the disk with the surveys, in MB */
	private final long diskUsed;
	private final long diskTotal;
	private final List<ActiveCase> cases = new LinkedList<>();

	public ServerStatusData(SurveyServer server) {
		Runtime rt = Runtime.getRuntime();
		memoryUsed = (rt.totalMemory() - rt.freeMemory()) / MB;
		memoryMax = rt.maxMemory() / MB;
		File root = new File(server.getSurveyRoot() == null ? "." : server.getSurveyRoot());
		diskTotal = root.getTotalSpace() / MB;
		diskUsed = (root.getTotalSpace() - root.getUsableSpace()) / MB;
	}

	public void setCasesStarted(int casesStarted) {
		this.casesStarted = casesStarted;
	}

	/** Adds the state of a running interview. */
	public void add(HTMLMainFrame frame) {
		cases.add(new ActiveCase(frame));
	}
}
