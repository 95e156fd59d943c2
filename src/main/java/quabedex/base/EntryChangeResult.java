/*
 * Holds an ID entry together with flags telling which of its aspects changed: mixed mode,
 * password, interviewer and state. Every flag starts false and is set separately by the caller.
 * The entry can be replaced after construction.
 */
package quabedex.base;

import quabedex.base.json.model.IDEntry;

public class EntryChangeResult {
	private boolean mixedModeChanged;
	private boolean passwordChanged;
	private boolean interviewerChanged;
	private boolean stateChanged;
	private IDEntry entry;
	
	public EntryChangeResult(IDEntry entry) {
		this.entry = entry;
	}
	
	public IDEntry getEntry() {
		return entry;
	}

	public void setEntry(IDEntry entry) {
		this.entry = entry;
	}

	public boolean isMixedModeChanged() {
		return mixedModeChanged;
	}
	
	public void setMixedModeChanged(boolean flag) {
		this.mixedModeChanged = flag;
	}
	
	public boolean isPasswordChanged() {
		return passwordChanged;
	}
	
	public void setPasswordChanged(boolean flag) {
		this.passwordChanged = flag;
	}

	public boolean isInterviewerChanged() {
		return interviewerChanged;
	}

	public void setInterviewerChanged(boolean interviewerChanged) {
		this.interviewerChanged = interviewerChanged;
	}

	public boolean isStateChanged() {
		return stateChanged;
	}

	public void setStateChanged(boolean stateChanged) {
		this.stateChanged = stateChanged;
	}
}
