package de.jalvivan.q.webcati.model;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Request frame of the changequota action: the quotas to change, found by name.
 */
public class ChangeQuotaRequestFrame extends RequestFrame {

	private static final long serialVersionUID = 5203787435617470147L;

	private List<Quota> quotas = new ArrayList<>();

	public List<Quota> getQuotas() {
		return quotas;
	}
}
