/*
 * Holds one log line as a timestamp, level and text, and renders it as the level's shortcut
 * character, the bracketed date stamp and the text, separated by single spaces.
 */
package quabedex.base.log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import quabedex.base.enums.LOGLEVEL;

public class LogEntry implements Serializable {

	private static final long serialVersionUID = 1348366001611377245L;

	public static String DF_LOG_SYMBOLS = "[yyyy/MM/dd HH:mm:ss]";
	/**
	 * Subclasses use this one shared format both to write and to parse the stamp; because every
	 * field is fixed width, the stamp is as long as the pattern, 21 characters, and the parsers
	 * slice lines by that length.
	 */
	public static SimpleDateFormat DF_LOG = new SimpleDateFormat(DF_LOG_SYMBOLS);
	
	private Date date = new Date();
	private String entry;
	private LOGLEVEL level;
	
	public LogEntry() {
	}
	
	public LogEntry(LOGLEVEL level, String entry) {
		super();
		this.level = level;
		this.entry = entry;
	}
	
	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public String getEntry() {
		return entry;
	}
	
	public void setEntry(String entry) {
		this.entry = entry;
	}
	
	public LOGLEVEL getLevel() {
		return level;
	}
	
	public void setLevel(LOGLEVEL level) {
		this.level = level;
	}
	
	@Override
	public String toString() {
		return String.format("%c %s %s",level.getShortcut(), DF_LOG.format(date), entry);
	}
	
	
}
