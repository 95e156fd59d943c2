package quabedex.base.json.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * What one user may see in the reporting of a survey (stored per user in reporting.json): overview,
 * statistics, tables (with the tab file), live tabs, and the quota variables (null = all quotas,
 * empty = none).
 */
public class ReportingUserFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean overview;
	private boolean stats;
	private boolean tables;
	private boolean livetabs;
	private String tabfile;
	private List<String> quotavars;

	public boolean isOverview() {
		return overview;
	}

	public void setOverview(boolean overview) {
		this.overview = overview;
	}

	public boolean isStats() {
		return stats;
	}

	public void setStats(boolean stats) {
		this.stats = stats;
	}

	public boolean isTables() {
		return tables;
	}

	public void setTables(boolean tables) {
		this.tables = tables;
	}

	public boolean isLivetabs() {
		return livetabs;
	}

	public void setLivetabs(boolean livetabs) {
		this.livetabs = livetabs;
	}

	public String getTabfile() {
		return tabfile;
	}

	public void setTabfile(String tabfile) {
		this.tabfile = tabfile;
	}

	/** True if the user sees at least one quota (all quotas when no list is set). */
	public boolean isQuota() {
		return quotavars == null || !quotavars.isEmpty();
	}

	/** The quota variables the user sees, null for all. */
	public List<String> getQuotavars() {
		return quotavars;
	}

	public void setQuotavars(List<String> quotavars) {
		this.quotavars = quotavars;
	}

	/** Quota variables as entered in the form (names separated by blanks, commas or semicolons), null for all. */
	public void setQuotavars(String quotavars) {
		if (quotavars == null) {
			this.quotavars = null;
			return;
		}
		this.quotavars = new LinkedList<>();
		if (!quotavars.trim().isEmpty())
			this.quotavars.addAll(Arrays.asList(quotavars.trim().split("[\\s,;]+")));
	}
}
