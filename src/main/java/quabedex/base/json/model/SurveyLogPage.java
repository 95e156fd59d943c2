/*
 * Page model for the survey log view; it passes UI_PAGE.serverlog to Base and holds the log entry
 * list, which stays null until setLogs is called.
 */
package quabedex.base.json.model;

import java.util.List;

import quabedex.base.enums.UI_PAGE;
import quabedex.base.log.SurveyLogEntry;

public class SurveyLogPage extends Base
{
	private static final  long serialVersionUID = 6859645036496523746L;
	private List<SurveyLogEntry> logs;

	public SurveyLogPage()
	{
		super(UI_PAGE.serverlog);
	}

	public List<SurveyLogEntry> getLogs()
	{
		return logs;
	}

	public void setLogs(final List<SurveyLogEntry> logs)
	{
		this.logs = logs;
	}

}
