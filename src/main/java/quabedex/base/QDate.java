/*
 * Holds one date and time as separate integer fields plus a cached "DD.MM.YYYY/hh:mm:ss" string,
 * built from a Calendar, the current time, epoch milliseconds or a parsed string. Each constructor
 * fills the fields and the string before returning, and the Calendar kept in c backs getMillis and
 * compareTo.
 */
package quabedex.base;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * implementation of date information
 */
public class QDate{
    /**
     * Pad to fixed widths, so month 7 formats as "07" and year 5 as "0005".
     */
    private static final DecimalFormat df2=new DecimalFormat("00");
    private static final DecimalFormat df4=new DecimalFormat("0000");
    private int year,month,day,hour,minute,second,dayOfWeek;
    private String dateString;
    private Calendar c;

    // ------------------------------------------------------------------------------
    // constructors
    // ------------------------------------------------------------------------------

    /**
     * convert a java Calendar date into a QDate date
     *
     * @param cal a java date to extract information from
     */
    public QDate(Calendar cal){
	init(cal);
    }

    /**
     * extract current time and create a date out of it, including day, month, year and time (to full seconds)
     */
    public QDate(){
	Calendar cal = Calendar.getInstance();
	init(cal);
    }

    /**
     * The milliseconds are read through a Calendar in the default time zone and locale.
     */
    public QDate(long millis){
	Calendar cal = Calendar.getInstance(); 
	cal.setTimeInMillis(millis);
	init(cal);
    }

    /**
     * create a date from a string in 'DD.MM.YYYY/hh:mm:ss' format
     *
     * @param s the datestring (exact 19 chars or truncated version (without seconds)) 
     */
    public QDate(String s){
	if(s.length()<10) System.out.println(s);
	// Fields are read at fixed offsets: day 0-1, month 3-4, year 6-9, hour 11-12, minute 14-15.
	// Seconds come from 17-18 only at exactly 19 chars, so a 16-char string gets second 0.
	// Anything shorter than 16 chars makes substring throw.
	day=ParserTools.parseInt(s.substring(0,2));
	month=ParserTools.parseInt(s.substring(3,5));
	year=ParserTools.parseInt(s.substring(6,10));
	hour=ParserTools.parseInt(s.substring(11,13));
	minute=ParserTools.parseInt(s.substring(14,16));
	if(s.length()==19) 
	    second=ParserTools.parseInt(s.substring(17,19));
	else
	    second=0;
	formatDateString();
	c=Calendar.getInstance();
	// Calendar months are zero-based, hence month-1; clearing milliseconds keeps getMillis on
	// whole seconds, so two dates parsed from one string compare equal.
	c.set(year,month-1,day,hour,minute,second);
	c.set(Calendar.MILLISECOND,0);
	dayOfWeek=c.get(Calendar.DAY_OF_WEEK);
    }

    private void init(Calendar cal) {
	c=cal;
	day=cal.get(Calendar.DAY_OF_MONTH);
	// Adding 1 turns the zero-based Calendar month into 1 to 12.
	month=(cal.get(Calendar.MONTH))+1;
	year=cal.get(Calendar.YEAR);
	second=cal.get(Calendar.SECOND);
	minute=cal.get(Calendar.MINUTE);
	hour=cal.get(Calendar.HOUR_OF_DAY);
	dayOfWeek=cal.get(Calendar.DAY_OF_WEEK);
	formatDateString();
    }

    // ------------------------------------------------------------------------------
    // auxiliary output functions
    // ------------------------------------------------------------------------------

    public String toString(){
	return dateString;
    }

    public String filenameString(){
	DecimalFormat df2=new DecimalFormat("00");
	DecimalFormat df4=new DecimalFormat("0000");
	// Produces "YYYYMMDD_hhmmss", which sorts by time when compared as text.
	return df4.format(year)+df2.format(month)+df2.format(day)+"_"+
	    df2.format(hour)+df2.format(minute)+df2.format(second);
    }

    public String filenameDate(){
	DecimalFormat df2=new DecimalFormat("00");
	DecimalFormat df4=new DecimalFormat("0000");
	return df4.format(year)+df2.format(month)+df2.format(day);
    }

    /**
     * Each constructor calls this after setting the fields, so toString never returns null.
     */
    private void formatDateString(){
	dateString=df2.format(day)+"."+df2.format(month)+"."+df4.format(year)+"/"+
	    df2.format(hour)+":"+df2.format(minute)+":"+df2.format(second);
    }

    // ------------------------------------------------------------------------------
    // getter functions
    // ------------------------------------------------------------------------------

    public long getMillis(){
	return c.getTimeInMillis();
    }

    public int getYear(){return year;}

    public int getMonth(){return month;}

    public int getDay(){return day;}

    public int getHour(){return hour;}

    public int getMinute(){return minute;}

    public int getSecond(){return second;}

    public int getDayOfWeek() {return dayOfWeek;}

    public String getTimeString(){return df2.format(hour)+":"+df2.format(minute)+":"+df2.format(second);}

    // ------------------------------------------------------------------------------
    // comparison
    // ------------------------------------------------------------------------------

    public int compareTo(QDate date){
	// Orders by the instants of the two Calendars and returns negative, zero or positive.
	return c.compareTo(date.c);
    }
}
