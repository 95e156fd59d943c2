package quabedex.base.json.model;

import java.io.Serializable;

/**
 * JSON body of action uploadids: the respondent IDs to add.
 */
public class IDUpload implements Serializable {

	private static final long serialVersionUID = 1L;

	private String[] ids;

	public String[] getIds() {
		return ids;
	}
}
