package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Answer of action livetabs: the url of the LiveTabs program and the id under which it fetches the
 * prepared data, or the errors that prevented preparing it.
 */
public class StartLiveTabsPage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String liveTabsUrl;
	private String uuid;
	private List<String> err = new LinkedList<>();

	public void setLiveTabsUrl(String liveTabsUrl) {
		this.liveTabsUrl = liveTabsUrl;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setErr(List<String> err) {
		this.err = err;
	}

	public void addErr(String msg) {
		err.add(msg);
	}
}
