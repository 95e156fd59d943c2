/*
 * Turns toMillis(day, month, year, hour, minute, second) into epoch milliseconds. The constructor
 * only stores the tokens, and init splits them at the commas and parses each of the six parts into
 * an expression. Each evaluation reads the current values of these parts and builds the instant
 * with Calendar in the default time zone.
 */
package quabedex.interview.variables.computation;

import java.util.Calendar;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

class CToMillis extends Function
{

	private final Token[] t;
	private Variable day, month, year, hour, minute, second;
	private final ApplicationContext ac;

	CToMillis(Token[] t,InterviewDocument interview)
	{
		super(interview);
		ac=interview.getApplicationContext();
		this.t = t;
	}

	@Override
	public void init()
	{
		List<Token[]> ll=Token.split(t, Tok.COMMA);
		// A count other than six parts leaves every field null. Evaluation then returns 0, and the
		// declaration falls back to the raw tokens.
		if (ll.size() != 6)
		{
			if (ac.debug())
				ac.syntaxError("ToMillis bad syntax " + Token.getString(t));
			return;
		}
		day = ComputeParser.parse(ll.get(0),interview);
		month = ComputeParser.parse(ll.get(1),interview);
		year = ComputeParser.parse(ll.get(2),interview);
		hour = ComputeParser.parse(ll.get(3),interview);
		minute = ComputeParser.parse(ll.get(4),interview);
		second = ComputeParser.parse(ll.get(5),interview);
	}

	@Override
	public ValueHolder getValueHolder()
	{

		// Any unparsed part, including the case where init never ran, yields 0.
		if (day == null || month == null || year == null || hour == null || minute == null || second == null)
		{
			System.out.println("Error ToMillis " + Token.getString(t));
			return new ValueHolder(0D);
		}
		// Each part is truncated toward zero, so 14.7 becomes 14.
		int day_ = (int) day.getValueHolder().getValue();
		int month_ = (int) month.getValueHolder().getValue();
		int year_ = (int) year.getValueHolder().getValue();
		int hour_ = (int) hour.getValueHolder().getValue();
		int minute_ = (int) minute.getValueHolder().getValue();
		int second_ = (int) second.getValueHolder().getValue();
		// Uses the default time zone. set() leaves the milliseconds of the current time in place,
		// so they are set to 0.
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence month_ - 1: toMillis(1,3,y,0,0,0) sets day 1 of
		// March. Calendar is lenient by default, so out-of-range fields roll over, e.g. day 32 of
		// month 1 gives February 1.
		c.set(year_, month_ - 1, day_, hour_, minute_, second_);
		c.set(Calendar.MILLISECOND, 0);
		return new ValueHolder(c.getTimeInMillis());


	}

	@Override
	public String getDeclaration()
	{
		if (day == null || month == null || year == null || hour == null || minute == null || second == null)
			return "toMillis(" + Token.getString(t) + ")";
		return "toMillis(" + day.getDeclaration() + "," + month.getDeclaration() + "," + year.getDeclaration() + "," + hour.getDeclaration() + "," + minute.getDeclaration() + "," + second.getDeclaration() + ")";
	}

}
