/*
 * Holds the result of a license check and fetches it from a remote licensing service.
 * getLicenseFromServer builds a JSON request body from the key, an ltype that depends on
 * ConfigStuff, the release version, the disk serial, and the user and host names. It POSTs the
 * body and parses a line-based reply into a new instance. Any failure leaves timeRemaining at -1,
 * which isExpired reports as expired. isValid separately compares the stored fingerprint with the
 * current machine's fingerprint.
 */
package quabedex.base.misc;

import de.jalvivan.q.licensing.model.RequestBody;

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
import java.util.Date;

import quabedex.base.configurations.ConfigStuff;

public class LicenseInformation implements Serializable {
    /**
     * license information class
     */

    private static final long serialVersionUID = -2194970255934928340L;
    public String company;
    public long lfd;
    static private final String licenseServerURL = "https://services.vendor.example/license/Licensing";
    public String oshiFingerprint;
    public String systemUUID;
    public String key;
    /**
     * Milliseconds of validity reported by the server; zero or a negative value means expired.
     */
    public long timeRemaining;
    public Date expirationDate;

    public LicenseInformation(){
        this(null,0L);
    }

    public LicenseInformation(String licenseKey){
        this(licenseKey,0L);
    }

    /**
     * expirationDate is computed from the moment of construction, so with remaining 0 it starts as
     * the current time.
     */
    public LicenseInformation(String licenseKey,long remaining){
        key = licenseKey;
        timeRemaining = remaining;
        expirationDate = new Date(new Date().getTime()+timeRemaining);
    }

    /**
     * return true if this licenseInformation has expired
     * @return true if perdiod of validity has expired
     */
    public boolean isExpired(){
        return timeRemaining <= 0;
    }

    /** get a valid license from the Server
     * @return valid License object or invalid license
     */
    public static LicenseInformation getLicenseFromServer(Proxy proxy, String licenseKey, String licenseIdentifier, String hddSerial) {
        LicenseInformation li = new LicenseInformation(licenseKey);
        // Starts as expired so that every early return signals failure.
        li.timeRemaining = -1;
        URL url;
        try {
            url = new URL(licenseServerURL+"?action=uselicense");
        } catch (MalformedURLException e) {
            return li;
        }
        RequestBody body = new RequestBody();

        body.setKey(licenseKey);
        // Later checks win: if both isServerVersion and isCapi hold, ltype ends as 9.
        int ltype = 1;
        if(ConfigStuff.isServerVersion())
            ltype = 7;
        if(ConfigStuff.isCapi())
            ltype = 9;
        body.setLtype(ltype);
        body.setSoftwareversion(ConfigStuff.releaseVersion);
        body.setHddserial(hddSerial);
        String un = System.getProperty("user.name");

        if (un != null) {
            body.setUsername(un);
        }

        String computerName = null;
        try {
            computerName = InetAddress.getLocalHost().getHostName();
            body.setComputer(computerName);
        } catch (UnknownHostException e) {
            // Do nothing
        }

        // Without an explicit identifier, host and user name are joined with a hyphen, so host
        // "ws01" and user "admin" give "ws01-admin"; otherwise the given identifier is sent as is.
        final String defaultIdentifier;
        if (StringTools.nullOrEmpty(licenseIdentifier) && !StringTools.nullOrEmpty(computerName, un)) {
            defaultIdentifier =  String.format("%s-%s", computerName, un);
        } else {
            defaultIdentifier = licenseIdentifier;
        }
        body.setIdentifier(defaultIdentifier);
        String json = StringTools.toJson(body);
        HttpURLConnection con = null;
        OutputStream os = null;
        try {
            if(proxy == null){
                con = (HttpURLConnection) url.openConnection();
            } else{
                con = (HttpURLConnection)url.openConnection(proxy);
            }
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            // The length and the written body both use the platform default charset, so they
            // agree.
            con.setRequestProperty("Content-Length", "" + json.getBytes().length);
            os = con.getOutputStream();
            os.write(json.getBytes());
        } catch (Exception ex) {
            return li;
        } finally {
            try {
                // os or con may still be null after a failure; the resulting exception is
                // swallowed here.
                os.close();
                con.disconnect();
            } catch (Exception e) {
                // NOOP
            }
        }
        /** read license information */
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF-8"));
            // The reply lines are, in order, the remaining milliseconds, the company, an unused
            // line and an optional lfd number. A missing or non-numeric first line lands in the
            // catch and marks the license expired.
            li.timeRemaining = Long.parseLong(rd.readLine());
            // Adds the remaining time plus a 10000 ms margin to the construction time; for
            // example, 3600000 remaining gives an expiration 3610000 ms after the object was
            // created.
            li.expirationDate = new Date(li.expirationDate.getTime() + li.timeRemaining + 10000);
            li.company = rd.readLine();
            rd.readLine();
            String lfd = rd.readLine();
            if(lfd != null)
                li.lfd = Long.parseLong(lfd);
        } catch (Exception e) {
            li.timeRemaining = -1;
        } finally {
            try {
                rd.close();
            } catch (Exception ignored) {

            }
        }
        return li;
    }


    /**
     * Both fingerprints empty counts as valid, exactly one empty counts as invalid, and otherwise
     * the two must be equal.
     */
    public boolean isValid(){
        String fp = PlatformSpecTools.getInstance().getOsHiFingerprint();
        if( (StringTools.nullOrEmpty(fp)) && (StringTools.nullOrEmpty(oshiFingerprint)))
            return true;
        if(StringTools.nullOrEmpty(fp,oshiFingerprint))
            return false;
        return oshiFingerprint.equals(fp);
    }

    @Override
    public boolean equals(Object obj){
        if(obj == null){
            return false;
        }
        if(obj instanceof LicenseInformation){
            LicenseInformation other = (LicenseInformation)obj;
            // Company and lfd are ignored; two licenses match on key, remaining time and
            // expiration date.
            return (key.equals(other.key) && (timeRemaining == other.timeRemaining) && (expirationDate.equals(other.expirationDate)));
        }
        return super.equals(obj);
    }

    @Override
    public String toString(){
        return String.format("key: %s\nexp: %s\nrem: %dms",key,expirationDate,timeRemaining);
    }
}
