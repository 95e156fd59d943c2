/*
 * Builds a millisecond timestamp from six arguments in the order day, month, year, hour, minute,
 * second. init() splits the arguments and parses each one. getValue evaluates each part, truncates
 * it to an int and sets the parts on a Calendar in the default time zone.
 */
package quabedex.base.variables.computation;

import java.util.Calendar;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

class CToMillis extends Variable {
    private final Token[] t;
    private Variable day,month,year,hour,minute,second;
private final ApplicationContext ac;

    CToMillis(Token[] t,InterviewDocument interview) {
	super(interview);
	ac=interview.getApplicationContext();
	this.t=t;
    }

    @Override
    public void init() {
	List<Token[]> sl = Token.split(t,7);
	// Any count other than six leaves all parts null, so getValue prints an error and returns 0.0.
	if (sl.size()!=6) {
	    if (ac.debug())
		ac.syntaxError("ToMillis bad syntax " + Token.getString(t));
	    return;
	}
	day=ComputeParser.parse(sl.get(0),interview);
	month=ComputeParser.parse(sl.get(1),interview);
	year=ComputeParser.parse(sl.get(2),interview);
	hour=ComputeParser.parse(sl.get(3),interview);
	minute=ComputeParser.parse(sl.get(4),interview);
	second=ComputeParser.parse(sl.get(5),interview);
    }

    @Override
    public ValueHolder getValue() {
	if (day==null || month==null || year==null || hour==null || minute==null || second==null) {
	    System.out.println("Error ToMillis " + Token.getString(t));
	    return new ValueHolder(0.0);
	}
	// The int cast truncates toward zero, so 2.9 becomes 2.
	int day_val=(int)day.getValue().val;
	int month_val=(int)month.getValue().val;
	int year_val=(int)year.getValue().val;
	int hour_val=(int)hour.getValue().val;
	int minute_val=(int)minute.getValue().val;
	int second_val=(int)second.getValue().val;
	// Calendar starts from the current time in the default time zone; set() leaves the millisecond
	// field at its current value, so it is set to 0 below.
	Calendar c=Calendar.getInstance();
	// Calendar months count from zero, so month 3 is passed as 2. A default Calendar is lenient,
	// so out-of-range parts roll over: minute 75 becomes minute 15 of the next hour.
	c.set(year_val, month_val-1, day_val, hour_val, minute_val, second_val);
	c.set(Calendar.MILLISECOND, 0);
	return new ValueHolder((long)c.getTimeInMillis());
    }
}
