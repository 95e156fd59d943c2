/*
 * Pairs an IDEntry with four flags that record which parts of it changed: mixed mode, password,
 * interviewer and state. Every flag starts false and is set one by one by the caller, and the
 * entry itself can be swapped.
 */
package quabedex.base.json.model;

public class EntryChangeResult {
	private IDEntry entry;
	
	private boolean mixedModeChanged;
	private boolean passwordChanged;
	private boolean interviewerChanged;
	private boolean stateChanged;
	
	/**
	 * The entry may be null; no flag is set here.
	 */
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

	public void setMixedModeChanged(boolean mixedModeChanged) {
		this.mixedModeChanged = mixedModeChanged;
	}

	public boolean isPasswordChanged() {
		return passwordChanged;
	}

	public void setPasswordChanged(boolean passwordChanged) {
		this.passwordChanged = passwordChanged;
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
