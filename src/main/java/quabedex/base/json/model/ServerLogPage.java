package quabedex.base.json.model;

import java.util.List;

import quabedex.base.enums.UI_PAGE;
import quabedex.base.log.ServerLogEntry;

/**
 * Page model for the server log entries. logs stays null until setLogs is called.
 */
public class ServerLogPage extends Base
{
	private static final long serialVersionUID = 1L;
	private List<ServerLogEntry> logs;

	public ServerLogPage()
	{
		super(UI_PAGE.serverlog);
	}

	public void setLogs(final List<ServerLogEntry> logs)
	{
		this.logs = logs;
	}

}
