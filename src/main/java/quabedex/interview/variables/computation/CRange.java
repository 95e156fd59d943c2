/*
 * Holds the two bounds of a start:end range as parsed expressions. They are built from the token
 * runs on either side of the range and evaluated on request through getStart and getEnd.
 */
package quabedex.interview.variables.computation;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Token;

public class CRange extends Variable
{

	private final Variable start;
	private final Variable end;

	protected CRange(InterviewDocument interview,Token[] start,  Token[] end)
	{
		super(null);
		this.start = ComputeParser.parse(start,interview);
		this.end = ComputeParser.parse(end,interview);
		// A bound that fails to parse, or that parses to an expression with no value, is reported
		// in debug mode. The field keeps whatever parse returned, possibly null.
		if (this.start == null || this.start.getValueHolder() == null)
		{
			printError(start, interview);
		}
		if (this.end == null || this.end.getValueHolder() == null)
		{
			Token[] x = end;
			printError(x,interview);
		}
	}

	private void printError(Token[] start, InterviewDocument interview)
	{
		interview.syntaxErrorOnDebug("Invalid range definition: " + Token.getString(start));
	}

	public ValueHolder getStart()
	{
		return start.getValueHolder();
	}

	public ValueHolder getEnd()
	{
		return end.getValueHolder();
	}


	@Override
	public String describe()
	{
		// Renders as the two described bounds joined by a colon, e.g. 1:5.
		return start.describe() + ":" + end.describe();
	}
	
}
