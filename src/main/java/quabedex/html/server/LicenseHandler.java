/*
 * Runs as a background task that rechecks the server's license at most once per day while the
 * server stays deployed. It wakes every ten minutes and compares the day of year from a
 * German-locale calendar with the last day it saw. When the day has changed, it calls checkLicense
 * with the stored key if one is set. Local versions return at once without logging anything.
 */
package quabedex.html.server;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.StringTools;

public class LicenseHandler implements Runnable {

	private SurveyServer server;
	
	private long timestamp;
	
	public LicenseHandler(SurveyServer server) {
		this.server = server;
		this.timestamp = new Date().getTime();
	}
	
	@Override
	public void run(){
    	if(ConfigStuff.isLocalVersion()){
    		return;
    	}
		server.getFileAccess().addServerLog(LOGLEVEL.INFO, "Starting license handler. "+timestamp);
	    int curDay = Calendar.getInstance(Locale.GERMANY).get(Calendar.DAY_OF_YEAR);
	    // isDeployed is checked only after each sleep, so the loop can end up to ten minutes after
	    // deployment stops.
	    while(server.isDeployed()){
	    	try {
				// 1000*60*10 = 600000 ms, which is ten minutes.
				Thread.sleep(1000*60*10);
				int newDay = Calendar.getInstance(Locale.GERMANY).get(Calendar.DAY_OF_YEAR);
				// The first check happens at the first day change after start, not at start
				// itself.
				if(newDay!=curDay){
					curDay = newDay;
					try{
						String licenseKey = server.getLicenseKey();
						if(!StringTools.nullOrEmpty(licenseKey)){
							server.checkLicense(licenseKey);
						}
					} catch (InterruptedException e) { 
					}
				}
			} catch (InterruptedException e) {
			}
	    }
		server.getFileAccess().addServerLog(LOGLEVEL.INFO, "Stopping license handler. "+timestamp);
	}

}
