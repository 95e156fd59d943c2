package de.jalvivan.q.exceptions;

import quabedex.base.InterviewDocument;

/**
 * A {@link CatiRequestFailedException} is thrown when a CATI communication request failed.
 */
public class CatiRequestFailedException extends RuntimeException {

private static final long serialVersionUID = 1L;
	
	private InterviewDocument interview;

	/**
	 * Constructs a CatiRequestFailedException.
	 * @param interview the interview object that caused the request.
	 * @param message the error message
	 */
	public CatiRequestFailedException(InterviewDocument interview, String message)
	{
		super(message);
		// The interview is only stored for callers to inspect; it may be null, and the exception
		// never reads it itself.
		this.interview = interview;
	}
	
	/**
	 * @return the affected interview database object, may be null.
	 */
	public InterviewDocument getInterview()
	{
		return this.interview;
	}
	
	/**
	 * @return a HTML page showing the exception message.
	 */
	public String getHtmlOutput()
	{
		// The message is appended straight after the heading, so the result is an HTML fragment
		// rather than a full page.
		return "<h1>GESS Cati communication error</h1>" + this.getMessage();
	}

}
