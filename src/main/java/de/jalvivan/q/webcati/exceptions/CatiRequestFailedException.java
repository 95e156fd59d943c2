/*
 * Unchecked error that carries the interview it occurred in; getHtmlOutput puts a fixed h1 heading
 * in front of the message for display.
 */
package de.jalvivan.q.webcati.exceptions;

import quabedex.interview.InterviewDocument;

public class CatiRequestFailedException extends RuntimeException {
	  
	private static final long serialVersionUID = 1L;
	private InterviewDocument interview;
	
	public CatiRequestFailedException(InterviewDocument interview, String message) {
	  super(message);
	  this.interview = interview;
	}

	public InterviewDocument getInterview() {
		return interview;
	}
	
	public String getHtmlOutput () {
		return "<h1>GESS Cati communication error</h1>" + getMessage();  
	}
}
