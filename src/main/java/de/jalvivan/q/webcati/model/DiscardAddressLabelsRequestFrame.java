/*
 * A request frame holding a single boxed Long studyGop, read through its getter, so it can be
 * null.
 */
package de.jalvivan.q.webcati.model;

import quabedex.base.json.model.http.RequestFrame;

public class DiscardAddressLabelsRequestFrame extends RequestFrame {
	private static final long serialVersionUID = -4055617567680931371L;
	public DiscardAddressLabelsRequestFrame() {}
	
	private Long studyGop;	

	public Long getStudyGop() {
		return studyGop;
	}
}
