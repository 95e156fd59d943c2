/*
 * Runs as a background loop that, only on the server version, calls cleanLiveTabsData every 30
 * seconds while the server stays deployed. It logs start and stop tagged with its creation time,
 * and an interrupt only shortens the wait.
 */
package quabedex.html.server;

import java.util.Date;

import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;

public class LiveTabsDataCleaner implements Runnable {
	private SurveyServer server;
	private long ts;

	public LiveTabsDataCleaner(SurveyServer server) {
		this.server = server;
		ts = new Date().getTime();
	}
	
	@Override
	public void run() {
		if (!ConfigStuff.isServerVersion()) {
			return;
		}
		
		IResourceAccess sfa = server.getFileAccess();
		sfa.addServerLog(LOGLEVEL.INFO, "Starting LiveTabs data cleaner. " + ts);
		
		while (server.isDeployed()) {
			try {
				Thread.sleep(1000 * 30);
				sfa.cleanLiveTabsData();
			} catch (InterruptedException e) {

			}
		}
		
		server.getFileAccess().addServerLog(LOGLEVEL.INFO, 
				"Stopping LiveTabs data cleaner. " + ts);
	}

}
