package de.jalvivan.q.livetabs;

import java.io.Serializable;

/**
 * JSON body with which the LiveTabs program fetches a prepared data package: its api key and the id
 * of the package.
 */
public class LiveTabsRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String apikey;
	private String uuid;

	public String getApikey() {
		return apikey;
	}

	public String getUuid() {
		return uuid;
	}
}
