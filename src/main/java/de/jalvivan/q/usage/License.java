/*
 * Tracks whether the running server is licensed and holds the key, licensee, lfd range and
 * remaining time that the status text is built from. checkLicenseByFile picks a key, first from a
 * license file and otherwise from the stored LicenseInformation, and passes it to checkLicense.
 * checkLicense asks the license server and, when the answer has no positive remaining time, falls
 * back to the stored expiration date. Both successful paths write the merged record back through
 * the resource access and copy it into the fields, while failing paths clear them. Outside license
 * mode every check succeeds with a fixed licensee and Long.MAX_VALUE remaining time.
 */
package de.jalvivan.q.usage;

import java.net.Proxy;
import java.util.Date;

import quabedex.base.Resources;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.StringTools;
import quabedex.html.server.SurveyServer;

public class License {
	private String licenseKey;
	private boolean isLicensed;
	private String licensee;
	/**
	 * Copied from the record's lfd; getLicenseInfo shows it divided by one million as an ID.
	 */
	private long localLfdRange = 0;
	/**
	 * Milliseconds, as the log lines state; zero after clearLicenseInfos.
	 */
	private long remainingLicenseTime = 0;
	private final IResourceAccess fileAccess;
	private final Proxy proxy;
	
	public License(IResourceAccess accessImpl, Proxy proxy) {
		this.fileAccess = accessImpl;	
		this.proxy = proxy;
	}

	public void checkLicenseByFile() {
		// Outside license mode no file, stored record or server is consulted, and licenseKey keeps
		// whatever value it had.
		if (!ConfigStuff.isLicenseMode()) {
			licensee = "Example Vendor Ltd";
			remainingLicenseTime = Long.MAX_VALUE;
			this.isLicensed = true;
			return;
		}
			
		fileAccess.addServerLog(LOGLEVEL.INFO, "Searching for license file... ");
		if (fileAccess.hasLicenseFile()) {
			fileAccess.addServerLog(LOGLEVEL.INFO, "| found!");
			// A license file takes precedence over the stored record, but its key still goes
			// through the same server check.
			this.isLicensed = checkLicense(fileAccess.getKeyFromLicenseFile());	
			return;
		} else {
			fileAccess.addServerLog(LOGLEVEL.INFO, "| not found!");
		}

		fileAccess.addServerLog(LOGLEVEL.INFO, "Fetching local license information... ");
		// A missing record or one without a key counts as unlicensed, and all license fields are
		// cleared.
		final LicenseInformation info = fileAccess.getLicenseInformation();

		// check if already licensed
		if (info == null || StringTools.nullOrEmpty(info.key)) {
			fileAccess.addServerLog(LOGLEVEL.INFO, "| not licensed!");
			clearLicenseInfos();
			fileAccess.addServerLog(LOGLEVEL.INFO, "> starting demo mode.");
			this.isLicensed= false;
		} else {
			fileAccess.addServerLog(LOGLEVEL.INFO, "| found!");
			this.isLicensed = checkLicense(info.key);
		}
	}
	
	private void clearLicenseInfos() {
		remainingLicenseTime = 0;
		localLfdRange = 0;
		licensee = null;
		licenseKey = null;
	}
	
	private void setLicenseInfos(LicenseInformation info) {
		if (info != null) {
			remainingLicenseTime = info.timeRemaining;
			localLfdRange = info.lfd;
			licensee = info.company;
			licenseKey = info.key;
		}
	}

	/**
	 * Locks the same monitor as getLicenseKey, so the daily re-check thread and other callers
	 * don't interleave. Returns the verdict without setting isLicensed; checkLicenseByFile stores
	 * it. An empty key returns false and leaves every field untouched.
	 */
	public synchronized boolean checkLicense(String key) {
		if (!ConfigStuff.isLicenseMode()) {
			licensee = "Example Vendor Ltd";
			remainingLicenseTime = Long.MAX_VALUE;			
			return true;
		}
		if (StringTools.nullOrEmpty(key)) return false;

		LicenseInformation info = fileAccess.getLicenseInformation();

		fileAccess.addServerLog(LOGLEVEL.INFO, "Trying to register at license server...");

		// The stored systemUUID and fingerprint are sent with the key. A result below zero means
		// no usable answer was obtained, while zero means the server rejected the key.
		LicenseInformation newInfo = LicenseInformation.getLicenseFromServer(proxy, key, info.systemUUID, info.oshiFingerprint);
		if (newInfo.timeRemaining > 0) {
			// Only server-supplied values overwrite the stored record; systemUUID and fingerprint
			// are kept as they were.
			info.key = key;
			info.timeRemaining = newInfo.timeRemaining;
			info.company = newInfo.company;
			info.expirationDate = newInfo.expirationDate;
			info.lfd = newInfo.lfd;
			fileAccess.setLicenseInformation(info);

			setLicenseInfos(info);
			fileAccess.addServerLog(LOGLEVEL.INFO, "| success!");
			fileAccess.addServerLog(LOGLEVEL.INFO, "| licensed for " + licensee);
			fileAccess.addServerLog(LOGLEVEL.INFO, "| lfd range at " + localLfdRange);
			fileAccess.addServerLog(LOGLEVEL.INFO, "| remaining license time: "+ remainingLicenseTime + "ms");
			fileAccess.addServerLog(LOGLEVEL.INFO, "> running full version.");

			return true;
		} 
		
		if (newInfo.timeRemaining < 0) {
			fileAccess.addServerLog(LOGLEVEL.INFO, "| connection error!");
		} else {
			fileAccess.addServerLog(LOGLEVEL.INFO, "| license unknown or expired");
		}

		// fallback modus
		{
			fileAccess.addServerLog(LOGLEVEL.INFO, "retrieving license information...");

			// Offline fallback relies only on the stored expiration date. For example, an
			// expiration 3,600,000 ms after now yields timeRemaining 3,600,000 and the full
			// version.
			Date exp = info.expirationDate;
			if (exp == null) {
				clearLicenseInfos();				
				fileAccess.addServerLog(LOGLEVEL.INFO, "| no license information found.");
				fileAccess.addServerLog(LOGLEVEL.INFO, "> running demo version.");
				return false;
			}
			final Date now = new Date();
			if (exp.before(now)) {
				clearLicenseInfos();
				fileAccess.addServerLog(LOGLEVEL.INFO, "| license expired.");
				fileAccess.addServerLog(LOGLEVEL.INFO, "> running demo version.");
				return false;
			} else {
				info.timeRemaining = info.expirationDate.getTime() - now.getTime();
				fileAccess.setLicenseInformation(info);

				setLicenseInfos(info);
				fileAccess.addServerLog(LOGLEVEL.INFO, "| valid offline setup.");				
				fileAccess.addServerLog(LOGLEVEL.INFO, "| licensed for " + licensee);
				fileAccess.addServerLog(LOGLEVEL.INFO, "| lfd range at " + localLfdRange);
				fileAccess.addServerLog(LOGLEVEL.INFO, "| remaining license time: "+ remainingLicenseTime + "ms");			
				fileAccess.addServerLog(LOGLEVEL.INFO, "> running full version.");
				return true;
			}
		}
	}

	public synchronized String getLicenseKey() {
		return licenseKey;
	}

	public String getLicenseEnd() {
		return SurveyServer.getLicenseEnd(remainingLicenseTime);
	}
	
	public long getRemainingLicenseTime() {
		return remainingLicenseTime;
	}

	/**
	 * Builds an HTML fragment joined by <br>: the version text, an ID in local mode, the license
	 * end, and the licensee if one is known.
	 */
	public String getLicenseInfo() {
		if (!isLicensed) {
			return Resources.getResourceString("TXT_VERSION_DEMO");
		}
		String res = Resources.getResourceString("TXT_VERSION_FULL");
		if (ConfigStuff.isLocalVersion()) {
			// The ID uses integer division, so ranges 42,000,000 and 42,999,999 both show "[ID
			// 42]".
			res = res.concat(" [ID " + (getLocalLfdRange()/1_000_000) + "]");
		}
		res = res.concat("<br> -> " + getLicenseEnd());
		if (licensee != null) res = res.concat("<br>" + licensee);
		
		return res;
	}

	public boolean isLicensed() {
		return isLicensed;
	}

	public void setLicensed(boolean isLicensed) {
		this.isLicensed = isLicensed;
	}

	public String getLicensee() {		
		return licensee;
	}
	
	public long getLocalLfdRange() {
		return localLfdRange;
	}
}
