/*
 * Takes a snapshot of the release data and build flags from the static ConfigStuff, and of the
 * server's licence, once at construction. Every field is final, so a new instance is needed to
 * pick up later changes.
 */
package quabedex.base.json.model;

import java.io.Serializable;

import de.jalvivan.q.usage.License;
import quabedex.base.configurations.ConfigStuff;
import quabedex.html.server.SurveyServer;

/**
 * Answer of action serverinfo: release of the program, its build flavour and the licence state.
 */
public class ServerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String version;
	private final String releaseDate;
	private final boolean html;
	private final boolean json;
	private final boolean capi;
	private final boolean webcati;
	private final boolean local;
	private final boolean licensed;
	private final String licensee;
	private final String licenseEnd;

	public ServerInfo(SurveyServer server) {
		version = ConfigStuff.releaseVersion;
		releaseDate = ConfigStuff.releaseDate;
		html = ConfigStuff.isHtmlVersion();
		json = ConfigStuff.isJsonVersion();
		capi = ConfigStuff.isCapi();
		webcati = ConfigStuff.isWebCati();
		local = ConfigStuff.isLocalVersion();
		// A missing licence yields licensed false and null licensee and end instead of failing.
		License license = server.getLicense();
		licensed = license != null && license.isLicensed();
		licensee = license == null ? null : license.getLicensee();
		licenseEnd = license == null ? null : license.getLicenseEnd();
	}
}
