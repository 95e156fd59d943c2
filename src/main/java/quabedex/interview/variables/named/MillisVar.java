/*
 * Time variable whose value is the current time in milliseconds since the epoch.
 */
package quabedex.interview.variables.named;

import java.util.Date;

import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.interview.InterviewDocument;

/**
 * Variable to get millis since 1970 (unix timestamp)
 */
public class MillisVar extends TimeVar
{
	
	public MillisVar(String name, boolean liveUpdate, InterviewDocument doc)
	{
		super(name, liveUpdate, doc);
		// A 15-column field, which fits current millisecond timestamps of 13 digits.
		setAsciiFormat(new AsciiFormatDescriptor(1, 15, "0"));
	}
	
	@Override
	protected void setValue()
	{
		val=new Date().getTime();
	}
}
