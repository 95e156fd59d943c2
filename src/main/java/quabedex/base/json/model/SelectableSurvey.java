package quabedex.base.json.model;

import java.io.Serializable;

/**
 * One survey in the survey list of the main page: name, title, whether it is active and when it
 * was last accessed (ms, may be null).
 */
public class SelectableSurvey implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String title;
	public boolean active;
	public Long accessed;
}
