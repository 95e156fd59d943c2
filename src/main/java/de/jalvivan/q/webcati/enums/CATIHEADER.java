/*
 * Maps a fixed set of dotted script keys to enum constants, each carrying a flag read through
 * export(); getInstance does the reverse lookup from key to constant.
 */
package de.jalvivan.q.webcati.enums;

public enum CATIHEADER {
	
	study("cati.study", false),
	_case("cati.case", false),
	cserv("cati.server.url", false),
	customer("cati.customer", false),
	terminal("cati.terminal", false),
	user("cati.user", true),
	userid("cati.userid", false);

	private String scriptname;
	private boolean export;
	
	private CATIHEADER(String scriptname, boolean export) {
		this.scriptname = scriptname;
		this.export = export;
	}
	
	/**
	 * Scans values() in order and returns null when no key matches; a null argument throws
	 * NullPointerException.
	 */
	public static CATIHEADER getInstance(String scriptName) {
		for(CATIHEADER header :  CATIHEADER.values()) {
			if(scriptName.equals(header.getScriptname())) {
				return header;
			}
		}
		return null;
	}
		
	public String getScriptname() {
		return scriptname;
	}
	
	public boolean export() {
		return export;
	}

}
