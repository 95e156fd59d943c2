/*
 * Parses and writes survey log lines that carry, after the level and date stamp, an lfd value, a
 * screen name and the message, each separated by a space. getInstance slices the level and stamp
 * in the same column layout as ServerLogEntry, then splits the rest into exactly three parts.
 * toString writes the fields back in that order with "-" for an empty lfd or screen, so a written
 * line parses again.
 */
package quabedex.base.log;

import java.text.ParseException;
import java.util.Date;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.StringTools;

public class SurveyLogEntry extends LogEntry {

	private static final long serialVersionUID = -2131053869112591846L;

	
	public static SurveyLogEntry getInstance(String survey, String line) {
		if (StringTools.nullOrEmpty(survey) || line == null || line.length() < DF_LOG_SYMBOLS.length() + 2) {
			return null;
		}
		
		String d,tmp,lfd,screen,entry;
		
		SurveyLogEntry instance = new SurveyLogEntry();
		instance.setSurvey(survey);
		instance.setLevel(LOGLEVEL.getInstance(line.charAt(0)));
		// keine log-level-Kennzeichner?
		int offset = instance.getLevel() == LOGLEVEL.UNKNOWN ? 0 : 2;
		// The rest of the line begins one column past the stamp, so the line must reach at least
		// that far before the substring below.
		if (line.length() < DF_LOG_SYMBOLS.length() + offset + 1) {
			return null;
		}
		d = line.substring(offset, DF_LOG_SYMBOLS.length() + offset);
		// Log-Eintrag
		tmp = line.substring(DF_LOG_SYMBOLS.length() + offset + 1);
		
		Date date = null;
		try {
			date = DF_LOG.parse(d);
		} catch (ParseException e) {
			return null;
		}
		instance.setDate(date);
		
		// The limit of 3 keeps spaces inside the message: "7 S2 some text here" gives lfd "7",
		// screen "S2" and entry "some text here"; a rest with fewer than two spaces makes the
		// whole parse return null.
		String[] split = tmp.split(" ",3);
		if (split.length!=3) {
			return null;
		}
		
		entry = split[2];
		lfd = split[0];
		screen = split[1];
		instance.setLfd(lfd);
		instance.setScreen(screen);
		instance.setEntry(entry);
		
		return instance;
	}


	private String survey;
	private String lfd;
	private String screen;
	
	
	public String getSurvey() {
		return survey;
	}
	
	public void setSurvey(String survey) {
		this.survey = survey;
	}
	
	public String getLfd() {
		return lfd;
	}
	
	public void setLfd(String lfd) {
		this.lfd = lfd;
	}
	
	public String getScreen() {
		return screen;
	}
	
	public void setScreen(String screen) {
		this.screen = screen;
	}
	
	
	@Override
	public String toString() {
		String l = getLfd();
		if (StringTools.nullOrEmpty(l)){
			l="-";
		}
		String s=getScreen();
		if (StringTools.nullOrEmpty(s)){
			s="-";
		}
		return
				String.format("%c %s %s %s %s",
						getLevel().getShortcut(),
						DF_LOG.format(getDate()),
						l,
						s,
						getEntry()
						);		
	}
	
	

	
}
