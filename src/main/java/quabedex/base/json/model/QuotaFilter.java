package quabedex.base.json.model;

import java.io.Serializable;
import java.util.List;

/**
 * Entry of the older quotafilter.json of a survey: the quota variables a user sees. Read once when
 * reporting.json is first built.
 */
public class QuotaFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userid;
	private List<String> quotavars;

	public String getUserid() {
		return userid;
	}

	public List<String> getQuotavars() {
		return quotavars;
	}
}
