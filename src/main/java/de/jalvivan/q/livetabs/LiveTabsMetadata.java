package de.jalvivan.q.livetabs;

import java.io.Serializable;

/**
 * data.json of a LiveTabs data package: the title (for an error package, the error text) and a
 * description.
 */
public class LiveTabsMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;

	public LiveTabsMetadata(String title) {
		this(title, null);
	}

	public LiveTabsMetadata(String title, String description) {
		this.title = title;
		this.description = description;
	}
}
