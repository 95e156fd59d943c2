/*
 * Runs as a background task that re-runs the license check once per calendar day while the server
 * stays deployed; local versions skip it entirely. The task wakes every ten minutes and compares
 * the day of year. When the day has changed, it re-checks the key currently held by the server's
 * License. ts tags the start and stop log lines.
 */
package de.jalvivan.q.usage;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.StringTools;
import quabedex.html.server.SurveyServer;

public class LicenseHandler implements Runnable {
	private long ts;
	private SurveyServer server;
	
	public LicenseHandler(SurveyServer s) {
		this.server = s;
		ts = new Date().getTime();
	}

	@Override
	public void run() {
		if (ConfigStuff.isLocalVersion()) return;
		
		server.getFileAccess().addServerLog(LOGLEVEL.INFO, "Starting license handler. " + ts);		
		int day = Calendar.getInstance(Locale.GERMANY).get(Calendar.DAY_OF_YEAR);
		
		// re-check the license once the day has changed
		while (server.isDeployed()) {							
			try {
				// The task waits 600,000 ms between checks. An interrupt only cuts the wait short,
				// and the loop condition is then tested again.
				Thread.sleep(10*60*1000);
				int newDay = Calendar.getInstance(Locale.GERMANY).get(Calendar.DAY_OF_YEAR);
				// The year-end wrap, for example 365 to 1, still counts as a change.
				if (newDay != day) {
					day = newDay;
					final String key = server.getLicense().getLicenseKey();
					// After a failed check clears the key, no further daily re-checks happen.
					if (StringTools.notNullOrEmpty(key))
						server.getLicense().checkLicense(key);
				}																
			}
			catch (InterruptedException e) {}	
		}
		server.getFileAccess().addServerLog(LOGLEVEL.INFO, "Stopping license handler. " + ts);		
	}
}
