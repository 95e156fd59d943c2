/*
 * Renders a chart of recent interview activity into an HTML string list. Log entries are counted
 * per time bucket for starts, finishes and cancellations, and each count array becomes a list of
 * [hoursOffset,count] points. A table and a script call to wi_printStatsPlot are then appended,
 * with localized axis and series labels. The defaults cover 12 buckets of 6 hours, which is the
 * last 72 hours.
 */
package quabedex.html.server;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.SurveyLogAction;
import quabedex.base.enums.CSS_CLASS;
import quabedex.interview.helpers.QDate;

/**
 * Graphical functions for the Web-Server
 *
 */
public class GraphicalFunctions {
	
	public static final int DEFAULT_STEPS = 12;
	public static final int DEFAULT_STEPSIZE = 6; //* in hours*
	
	public static void printJqplotSurveyLogChartToList(final StringList sl, 
			final LinkedList<SurveyLogAction> surveyLog, String title) {
		printJqplotSurveyLogChartToList(sl, surveyLog, DEFAULT_STEPSIZE, 
				DEFAULT_STEPS, title);
	}
	
	public static void printJqplotSurveyLogChartToList(final StringList sl, 
			final LinkedList<SurveyLogAction> surveyLog, final int stepSize, 
			final int steps, String title) {
		// If title, sl or surveyLog is null, nothing is written.
		if (title != null && sl != null && surveyLog != null) {
			Map<Integer, int[]> logsMap = getLogsMap(surveyLog, stepSize, steps);
			
			//data array is: [started, finished, cancelled]
			int[] started = logsMap.get(SurveyLogAction.START);
			int[] finished = logsMap.get(SurveyLogAction.FINISH);
			int[] cancelled = logsMap.get(SurveyLogAction.CANCEL);
			String dataString = "[" + 
					makeJqplotArray(started, stepSize) + ", " +
					makeJqplotArray(finished, stepSize) + ", " + 
					makeJqplotArray(cancelled, stepSize) +
					"]";
			
			sl.add("<table class=\"" + Resources.getCssStrings(
					CSS_CLASS.DEFAULT_TABLE, CSS_CLASS.OVERVIEW_TABLE) + "\">");
			sl.add("  <tr>");
			sl.add("    <th>" + title + "</th>");
			sl.add("  </tr>");
			sl.add("  <tr>");
			sl.add("    <td>");
			sl.add("      <div class=\"overviewcharts\" id=\"" + 
					title + "_chart\"></div>");
			sl.add("    </td>");
			sl.add("  </tr>");
			sl.add("</table>");
			sl.add("<script type=\"text/javascript\">");
			sl.add("  wi_printStatsPlot(\"" + title + "_chart\", " + dataString + ", " +
					"\"" + Resources.getResourceString("TXT_HOURS") + "\", " +
					"\"" + Resources.getResourceString("TXT_NUM_INTERVIEWS") + "\", " +
					"\"" + Resources.getResourceString("OV_STARTED") + "\", " + 
					"\"" + Resources.getResourceString("OV_FINISHED") + "\", " + 
					"\"" + Resources.getResourceString("OV_CANCELLED") + "\"" + ");");
			sl.add("</script>");
		}
	}
	
	private static String makeJqplotArray(int[] data, int stepSize) {
		//example: data = {0, 0, 0, 0, 1, 0, 0, 2, 0}; stepSize = 2;
		StringBuilder jqplotArray = new StringBuilder();
		jqplotArray.append("[");
		// X values run from -(n-1)*stepSize up to 0, so the newest bucket sits at 0; with the
		// defaults that is -66 to 0 in steps of 6, and an empty array gives just "[]".
		int offset = -(data.length - 1) * stepSize;
		
		for (int i = 0, len = data.length; i < len; i++) {
			// result: [[-16,0],[-14,0],[-12,0],[-10,0],[-8,1],
			//		[-6,0],[-4,0],[-2,2],[0,0]]
			jqplotArray.append("[" + offset + "," + data[i] + "],");
			offset += stepSize;
		}
		
		String jqplotArr = jqplotArray.toString();
		if (jqplotArr.endsWith(",")) {
			jqplotArr = jqplotArr.substring(0, jqplotArr.length() - 1);
		}
		
		jqplotArr += "]";
		return jqplotArr;
	}
	
	/**
	 * Creates all log data to be used for future chart generation.
	 * @param surveyLog SurveyLog array
	 * @param stepSize the steps between each data collection. 
	 * 		Submitting stepSize of 5 will result in stops at 5, 10, 15.. hours
	 * @param steps number of steps.
	 * @return {@link Map} with data {Log-Index => counts per step}
	 */
	private static Map<Integer, int[]> getLogsMap(
			LinkedList<SurveyLogAction> surveyLog, int stepSize, int steps) {
		//Log-Index => data[]
		int[] started = new int[steps];
		int[] completed = new int[steps];
		int[] cancel = new int[steps];
		
		for (SurveyLogAction log : surveyLog) {
			if (log.isDeleted() || log.getDate() == null) continue;
			QDate qd = log.getDate();
			Calendar sessionToCheck = Calendar.getInstance();
			// Entries at or before now minus the whole span (72 hours by default) are skipped; the
			// current time is read again for each entry.
			sessionToCheck.add(Calendar.HOUR, -(stepSize * steps));
			
			if (qd.compareTo(new QDate(sessionToCheck)) <= 0) {
				continue;
			}
			
			sessionToCheck = Calendar.getInstance();
			
			// Walks back one bucket boundary per step and counts the entry in the first bucket it
			// is newer than; with the defaults, an entry 8 hours old fails the now-6h boundary,
			// passes now-12h at stp 1, and lands in index 12-1-1 = 10.
			for (int stp = 0; stp < steps; stp++) {
				int idx = steps - stp - 1; //the most recent step gets the last index
				sessionToCheck.add(Calendar.HOUR, -stepSize);
				if (qd.compareTo(new QDate(sessionToCheck)) > 0) {
					// Log types other than START, FINISH and CANCEL are not counted, though they
					// still end the bucket search.
					switch (log.getType()) {
					case SurveyLogAction.START:
						started[idx]++;
						break;
					case SurveyLogAction.FINISH: 
						completed[idx]++;
						break;
					case SurveyLogAction.CANCEL: 
						cancel[idx]++;
						break;
					}
					// Setting stp to steps ends the loop after the first matching bucket, so an
					// entry is counted once.
					stp = steps; //break
				}
			}
		}
		
		Map<Integer, int[]> logsMap = new HashMap<>();
		logsMap.put(SurveyLogAction.START, started);
		logsMap.put(SurveyLogAction.FINISH, completed);
		logsMap.put(SurveyLogAction.CANCEL, cancel);
		
		return logsMap;
	}

}
