/*
 * Identifies one stored answer set by respondent id and lfd. equals and hashCode use only these
 * two fields, so date, isBrkDat, numBreaks and lastModified never affect set or map lookups.
 */
package quabedex.base.filesystem;

import java.io.Serializable;
import java.util.Objects;

public class DataIdentifier implements Serializable {
    private static final long serialVersionUID = -5983702501972289633L;
    
	public String respid;
	public String lfd;
	public String date;
	public boolean isBrkDat;
	/**
	 * The constructor does not set numBreaks, so it starts at 0.
	 */
	public int numBreaks;
	private final long lastModified;

	public DataIdentifier(String respid, String lfd, String date, boolean isBrkDat, long lastModified) {
		this.respid = respid;
		this.lfd = lfd;
		this.date = date;
		this.isBrkDat = isBrkDat;
		this.lastModified = lastModified;
	}
	
	/**
	 * Builds JSON members without surrounding braces and without escaping, for placing inside an
	 * enclosing object.
	 */
	public String getJsonContent() {
		return "\"respid\": \"" + respid + "\", \"lfd\": \"" + lfd + "\", \"date\": \"" + date + "\"";
	}

	public String getName() {
		return lfd;
	}

	public String getRespid() {
		return respid;
	}

	public String getLfd() {
		return lfd;
	}

	public String getDate() {
		return date;
	}

	public long getLastModified() {
		return lastModified;
	}

	@Override
	public boolean equals(Object o2) {
		if (!(o2 instanceof DataIdentifier)) {
			return false;
		}
		DataIdentifier otheranswerset = (DataIdentifier) o2;
		// A null respid or lfd on this object throws NullPointerException.
		return this.respid.equals(otheranswerset.respid) && this.lfd.equals(otheranswerset.lfd);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.respid, this.lfd);
	}
	
	public String getKey() {
		// Plain concatenation lets ("12","3") and ("1","23") share the key "123", even though
		// equals tells them apart.
		return this.respid + this.lfd;
	}
}
