package de.jalvivan.q.usage.model;

import java.io.Serializable;

/**
 * Body (JSON) of a licence request to the licence server: the key, the kind of licence (ltype 1,
 * 7 for a server, 9 for CAPI), the software version and what identifies the machine and user.
 */
public class RequestBody implements Serializable {
	private static final long serialVersionUID = 4514069773931153087L;

	private String key;
	private int ltype;
	private String softwareversion;
	private String hddserial;
	private String username;
	private String computer;
	private String identifier;

	public void setKey(String key) {
		this.key = key;
	}

	public void setLtype(int ltype) {
		this.ltype = ltype;
	}

	public void setSoftwareversion(String softwareversion) {
		this.softwareversion = softwareversion;
	}

	public void setHddserial(String hddserial) {
		this.hddserial = hddserial;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setComputer(String computer) {
		this.computer = computer;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
