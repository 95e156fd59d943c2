/*
 * Serializable record of a license's key, licensee, remaining time, expiration, machine
 * identifiers and lfd; License persists it through the resource access. getLicenseFromServer posts
 * a JSON request and parses a line-based reply made of remaining milliseconds, company, one
 * skipped line and an optional lfd. A timeRemaining of -1 marks that no parseable answer was
 * obtained, and License reports that as a connection error.
 */
package de.jalvivan.q.usage;

import de.jalvivan.q.usage.model.RequestBody;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import quabedex.base.configurations.ConfigStuff;
import quabedex.base.misc.PlatformSpecTools;
import quabedex.base.misc.StringTools;

/**
 * This storage class is used internally by {@link License} to store timing information.
 */
public class LicenseInformation implements Serializable {
	private static final long serialVersionUID = -2194970255934928340L;
	private static final String licenseServerURL = "https://services.license-vendor.example/license/Licensing";
	
	/** The license key. */
	public String key;
	
	/** The company licensed to use this software. */
	public String company;
	
	/** The time remaining of the license in milliseconds. */
	public long timeRemaining;

	/** The expiration date of this licence. */ 
	public Date expirationDate;
	
	/** If available, this can be used to limit licenses to a specific machine */
	public String oshiFingerprint;
	
	/** the machines systemUUID */
	public String systemUUID;
	
	/** the lfd range */
	public long lfd;
	
	public LicenseInformation() {
		this(null);
	}
	
	public LicenseInformation(String k) {
		this(k, 0);
	}
	
	/**
	 * The expiration is the current time plus timeRemaining, so the one- and no-argument
	 * constructors produce an expiration of now.
	 */
	public LicenseInformation(String k, long timeRemaining) {
		key = k;
		this.timeRemaining = timeRemaining;
		expirationDate = new Date(new Date().getTime() + timeRemaining);
	}
	
	public boolean isExpired() {
		return timeRemaining <= 0;			
	}

	/**
	 * Compares the stored fingerprint with the current machine's. Both empty counts as valid,
	 * exactly one empty as invalid, and otherwise the two strings must match exactly.
	 */
	public boolean isValid() {
		String cpuinfo = PlatformSpecTools.getInstance().getOsHiFingerprint();
		if (StringTools.nullOrEmpty(cpuinfo) && StringTools.nullOrEmpty(oshiFingerprint)) return true;
		if (StringTools.anyNullOrEmpty(cpuinfo, oshiFingerprint)) return false;
		return oshiFingerprint.equals(cpuinfo);
	}

	/**
	 * Queries the remote licensing server for required information.
	 */
	public static LicenseInformation getLicenseFromServer(Proxy proxy, String key, String systemUUID, String hddSerial) {
		LicenseInformation retLic = new LicenseInformation(key);
		// This -1 sentinel is returned unchanged on every failure before a response is parsed.
		retLic.timeRemaining = -1;

		URL url = null;
		try {
			url = new URL(licenseServerURL + "?action=uselicense");
		} catch (MalformedURLException e) {
			return retLic;
		}		
		
		RequestBody body = new RequestBody();
		body.setKey(key);
		// Type 1 is the default, 7 is used for the server version and 9 for Capi; when both flags
		// are set, 9 wins because it is applied last.
		body.setLtype(1);
		
		if (ConfigStuff.isServerVersion()) {
			body.setLtype(7);
		}
		if (ConfigStuff.isCapi()) {
			body.setLtype(9);
		}
		
		body.setSoftwareversion(ConfigStuff.releaseVersion);  
		body.setHddserial(hddSerial);  
		String user = System.getProperty("user.name");
		if (user != null ) body.setUsername(user);		
		
		String machine = null;
		try {
			machine = InetAddress.getLocalHost().getHostName();
			body.setComputer(machine);
		} 
		catch (UnknownHostException e) {}
		
		String id = String.format("%s-%s", machine, user);		
		// The identifier is systemUUID, unless systemUUID is empty and both host and user are
		// known; in that case it becomes "host-user", for example "host1-admin".
		body.setIdentifier(StringTools.nullOrEmpty(systemUUID) && !StringTools.anyNullOrEmpty(machine, user) ? id : systemUUID);
		
		String jsonString = StringTools.toJson(body);		
		OutputStream os = null;
		HttpURLConnection http = null;
		
		try {	    	
			if (proxy == null) {
				http = (HttpURLConnection)url.openConnection();
			} else {
				http = (HttpURLConnection)url.openConnection(proxy);	  
			}
					
	   		http.setDoOutput(true);  
	   		http.setUseCaches(false);  
	   		http.setRequestMethod("POST");
	   		http.setRequestProperty("Content-Type", "application/json");
	   		// The length counts the bytes of the default-charset encoding, the same encoding that
	   		// is written below.
	   		http.setRequestProperty("Content-Length", "" + jsonString.getBytes().length);	   		
	   		os = http.getOutputStream();		
	   		os.write(jsonString.getBytes());			 	
		} 
		catch (Exception e) {			
			return retLic;			
		} 
		finally {
			try {
				os.close();
				http.disconnect();	   		
			} 
			catch (Exception e) {}
		}
		
		try(BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
			// The first reply line holds the remaining milliseconds. The expiration becomes
			// construction time plus that value plus 10,000 ms, so 86,400,000 gives now plus
			// 86,410,000. A missing or non-numeric line resets the value to -1.
			retLic.timeRemaining = Long.parseLong(br.readLine());
			retLic.expirationDate = new Date(retLic.expirationDate.getTime() + retLic.timeRemaining + 10_000);
			retLic.company = br.readLine();
			br.readLine(); // leer
			
			// The fourth line is optional; when it is absent, lfd stays 0.
			String answer = br.readLine();
			if (answer != null) {
				retLic.lfd = Long.parseLong(answer);
			}
			return retLic;
		} 
		catch (Exception e) {
			retLic.timeRemaining = -1;
			return retLic;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares only the key, remaining time and expiration; any other type falls back
		// to identity.
		if (!(obj instanceof LicenseInformation)) return super.equals(obj);
		LicenseInformation l = (LicenseInformation)obj;
		return key.equals(l.key) && timeRemaining == l.timeRemaining && expirationDate.equals(l.expirationDate);
	}

	@Override
	public String toString() {		
		return String.format("key: %s\nexp: %s\nrem: %dms", key, expirationDate, timeRemaining);
	}	
}
