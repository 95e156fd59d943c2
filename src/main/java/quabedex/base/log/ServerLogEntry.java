/*
 * Parses a line in the layout LogEntry.toString writes back into an entry, returning null when the
 * line is null or too short, or its date stamp does not parse.
 */
package quabedex.base.log;

import java.text.ParseException;
import java.util.Date;

import quabedex.base.enums.LOGLEVEL;

public class ServerLogEntry extends LogEntry {

	private static final long serialVersionUID = 3748969200808634986L;


	public static ServerLogEntry getInstance(String line) {
		if (line == null || line.length() < DF_LOG_SYMBOLS.length() + 2) {
			return null;
		}
		ServerLogEntry instance = new ServerLogEntry();
		instance.setLevel(LOGLEVEL.getInstance(line.charAt(0)));
		// keine log-level-Kennzeichner?
		int offset = instance.getLevel() == LOGLEVEL.UNKNOWN ? 0 : 2;
		// The offset covers the level character and its space, so with a known level the stamp
		// spans columns 2 to 22 and the text starts at 24; with UNKNOWN the stamp starts at column
		// 0, and a line ending right after the stamp yields empty text.
		String d = line.substring(offset, DF_LOG_SYMBOLS.length() + offset);
		// Log-Eintrag
		String entry = line.substring(Math.min(DF_LOG_SYMBOLS.length() + offset + 1, line.length()));
		
		Date date = null;
		try {
			date = DF_LOG.parse(d);
		} catch (ParseException e) {
			return null;
		}
		instance.setDate(date);
		instance.setEntry(entry);
		
		return instance;
	}

}
