/*
 * A request frame that carries a list of respid strings, exposed through a getter and with no
 * setter.
 */
package de.jalvivan.q.webcati.model;

import java.util.List;

import quabedex.base.json.model.http.RequestFrame;

public class DeleteCasesByRespidRequestFrame extends RequestFrame
{
	private static final long serialVersionUID = -7028346818537847254L;

	/** 
	 * Liste von Respids
	 */
	private List<String> respids;

	public List<String> getRespids() {
		return respids;
	}
}
