/*
 * Mutable status holder for an ID: its entry, whether and when it was accessed, and whether
 * unknown IDs are accepted. Both flags start false and accessMillis starts at 0.
 */
package quabedex.base;

import quabedex.base.json.model.IDEntry;

public class IDStatus {

	public boolean isWasAccessed() {
		return wasAccessed;
	}

	public void setWasAccessed(boolean wasAccessed) {
		this.wasAccessed = wasAccessed;
	}

	public long getAccessMillis() {
		return accessMillis;
	}

	public void setAccessMillis(long accessMillis) {
		this.accessMillis = accessMillis;
	}

	public IDEntry getEntry() {
		return entry;
	}

	public void setEntry(IDEntry entry) {
		this.entry = entry;
	}

	public boolean isAcceptUnknown() {
		return acceptUnknown;
	}

	public void setAcceptUnknown(boolean acceptUnknown) {
		this.acceptUnknown = acceptUnknown;
	}

	private boolean wasAccessed = false;
	private long accessMillis;
	private IDEntry entry;
	private boolean acceptUnknown = false;
}
