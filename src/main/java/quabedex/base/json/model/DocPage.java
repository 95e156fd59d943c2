package quabedex.base.json.model;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;

/**
 * All information for the documentation subpage, especially the names of the documentation files.
 *
 */

public class DocPage extends Base  {
	private static final long serialVersionUID = -277491846591650213L;

	/**
	 * Labels looked up once when the page is created.
	 */
	private String mainHeader = Resources.getResourceString("TITLE_DOC");
	
	private String helpfiles = Resources.getResourceString("TXT_HELPFILES");
	
	private String readme = Resources.getResourceString("TXT_README");

	private String webcontent = Resources.getResourceString("TXT_WEBCONTENT");
	
	/**
	 * File names of all files available in the documentation folder 
	 */
	private List<String> files;
	
	public DocPage () {
		super(UI_PAGE.doc);
		files = new LinkedList<String>();
	}

	/**
	 * Only add existing files.
	 * 
	 * @param folder where to look for files
	 */
	public void addFiles(File folder) {
		// A missing folder leaves the list unchanged.
		if (folder.exists()) {
			for (File file : folder.listFiles()) {
				// Subfolders are skipped and only bare names are stored, so calling this again for
				// the same folder adds the names a second time.
				if (file.exists() && file.isFile()) {
					files.add(file.getName());
				}
			}
		}
	}

}
