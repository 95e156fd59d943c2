package de.jalvivan.q.webcati.model;

import quabedex.base.json.model.http.RequestFrame;
import quabedex.interview.quotas.QuotaSortingDefinition;

/**
 * Request frame of the getquota action: one page (1-based) of the survey's quotas, filtered by a
 * search text and the state "open" or "closed", sorted by the given definitions.
 */
public class GetQuotaRequestFrame extends RequestFrame {

	private static final long serialVersionUID = -3630117624018512345L;

	private String query;

	private String state;

	private Integer limit;

	private Integer page;

	private QuotaSortingDefinition[] sort;

	public String getQuery() {
		return query;
	}

	public String getState() {
		return state;
	}

	public Integer getLimit() {
		return limit;
	}

	public Integer getPage() {
		return page;
	}

	public QuotaSortingDefinition[] getSort() {
		return sort;
	}
}
