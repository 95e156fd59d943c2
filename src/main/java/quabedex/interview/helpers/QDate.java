/*
 * Holds one date and time as cached int fields, a backing Calendar and a text form laid out as
 * dd.MM.yyyy/HH:mm:ss. Each constructor fills the fields and then calls formatDateString. The
 * Calendar, String and no-argument constructors also set dayOfWeek. The millisecond-based
 * constructor routes through init and sets it too. Getters and the string methods read the cached
 * fields, while getMillis and compareTo read the Calendar.
 */
package quabedex.interview.helpers;

import java.text.DecimalFormat;
import java.util.Calendar;

import quabedex.base.ParserTools;

/**
 * Wrapper class for date and time.
 */
public class QDate {
	/**
	 * Zero-padding formatters for two-digit and four-digit fields, shared by formatDateString and
	 * getTimeString.
	 */
	private static final DecimalFormat df2 = new DecimalFormat("00");
	private static final DecimalFormat df4 = new DecimalFormat("0000");
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;
	/**
	 * Supplies getMillis and compareTo. The Calendar constructor keeps the caller's instance, so
	 * later changes to that instance move these results but not the cached fields.
	 */
	private Calendar c;
	private String dateString;
	private int dayOfWeek;

	/**
	 * creates a new QDate from a Calendar.
	 */
	public QDate(Calendar c) {
		init(c);
	}

	public QDate() {
		init(Calendar.getInstance());
	}

	public QDate(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		init(cal);
	}

	/**
	 * Parses by fixed positions: day 0-1, month 3-4, year 6-9, hour 11-12, minute 14-15. Separator
	 * characters are not checked. A string shorter than 16 characters ends in a
	 * StringIndexOutOfBoundsException from substring.
	 */
	public QDate(String date) { //date format: dd.mm.yyyy/hh:mm:ss
		if (date.length() < 10){
			System.out.println(date);
		}
		this.day = ParserTools.parseInt(date.substring(0, 2));
		this.month = ParserTools.parseInt(date.substring(3, 5));
		this.year = ParserTools.parseInt(date.substring(6, 10));
		this.hour = ParserTools.parseInt(date.substring(11, 13));
		this.minute = ParserTools.parseInt(date.substring(14, 16));
		// Seconds are read only when the text is exactly 19 characters long; any other length
		// leaves them 0.
		this.second = (date.length() == 19) ? ParserTools.parseInt(date.substring(17, 19)) : 0;
		formatDateString();
		c = Calendar.getInstance();
		// Calendar months are zero-based.
		c.set(this.year, this.month -1, this.day, this.hour, this.minute, this.second);
		// Zeroing milliseconds makes two QDates parsed from the same text give equal getMillis and
		// compare as 0.
		c.set(Calendar.MILLISECOND, 0);
		dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
	}

	private void init(Calendar c) {
		this.c = c;
		day = c.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0, so the stored month runs 1 to 12.
		month = 1 + c.get(Calendar.MONTH);
		year = c.get(Calendar.YEAR);
		second = c.get(Calendar.SECOND);
		minute = c.get(Calendar.MINUTE);
		hour = c.get(Calendar.HOUR_OF_DAY);
		dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		formatDateString();
	}

	public String toString() {
		return this.dateString;
	}

	/**
	 * Compact sortable form yyyyMMdd_HHmmss.
	 */
	public String filenameString() {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df4 = new DecimalFormat("0000");
		return df4.format(this.year) + df2.format(this.month) + df2.format(this.day) + "_" + df2.format(this.hour) + df2
			.format(this.minute) + df2.format(this.second);
	}
	
	public String filenameDate() {
		DecimalFormat df2 = new DecimalFormat("00");
		DecimalFormat df4 = new DecimalFormat("0000");
		return df4.format(this.year) + df2.format(this.month) + df2.format(this.day);
	}

	private void formatDateString() {
		this.dateString = df2.format(this.day) + "." + df2.format(this.month) + "." + df4.format(this.year) + "/" + df2
			.format(this.hour) + ":" + df2.format(this.minute) + ":" + df2.format(this.second);
	}

	public long getMillis() {
		return this.c.getTimeInMillis();
	}

	public int getYear() {
		return this.year;
	}
	public int getMonth() {
		return this.month;
	}
	public int getDay() {
		return this.day;
	}
	public int getHour() {
		return this.hour;
	}
	public int getMinute() {
		return this.minute;
	}
	public int getSecond() {
		return this.second;
	}
	public int getDayOfWeek() {
		return dayOfWeek;
	}
	public String getTimeString() {
		return df2.format(this.hour) + ":" + df2.format(this.minute) + ":" + df2.format(this.second);
	}

	/**
	 * compares two dates
	 */
	public int compareTo(QDate other) {
		// Compares instants through the Calendars; a negative result means this date is earlier.
		return c.compareTo(other.c);
	}
}
