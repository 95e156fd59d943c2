package de.jalvivan.q.webcati;

import quabedex.base.json.model.http.RequestFrame;

class DiscardAddressLabelsRequestFrame extends RequestFrame {
	private static final long serialVersionUID = -4055617567680931371L;
	/**
	 * No-argument constructor; studyGop starts as null, the Long default.
	 */
	public DiscardAddressLabelsRequestFrame() {}
	
	private Long studyGop;	
}
