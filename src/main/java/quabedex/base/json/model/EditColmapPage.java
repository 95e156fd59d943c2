/*
 * Model of the page for editing the column map, tagged with the editcolmap UI page. It carries the
 * map as a list of strings, an info message with a CSS class picked from a message type, an error
 * log, and a flag plus temp-file name for starting a download. The one-argument constructor and
 * setColmap both copy the map's string list into the page's own list, while setErrLog swaps in the
 * caller's list.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.colmap.Colmap;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.MSG_TYPE;
import quabedex.base.enums.UI_PAGE;

/**
 * Data model of the page for editing the column map.
 *
 */

public class EditColmapPage extends Base {
	private static final long serialVersionUID = -3912323304995331435L;
	
	private String mainHeader = Resources.getResourceString("TITLE_EDIT_COLMAP");
	
	/**
	 * Fixed default name; no setter in this class changes it.
	 */
	private String filename = "colmap.lst";
	
	private String infoMessage = Resources.getResourceString("INFO_EDIT_COLMAP");
	
	/**
	 * CSS class of the info message
	 */
	private String infoCss = Resources.getCssString(CSS_CLASS.TITLE_INFO);
	
	private String startingDownloadMsg = Resources.getResourceString("TXT_DOWNLOAD_IS_STARTING");
	private String buttonRebuild = Resources.getResourceString("BUTTON_REBUILD");
	private String buttonDownload = Resources.getResourceString("BUTTON_DOWNLOAD");
	private String buttonUpload = Resources.getResourceString("BUTTON_UPLOAD");
	private String colmapMissing = Resources.getResourceString("LABEL_COLMAP_MISSING");
	private String fileUploadMsg = Resources.getResourceString("MSG_FILE_UPLOAD");
	private String selectFileMsg = Resources.getResourceString("MSG_SELECT_FILE");
	private String txt_select_file = Resources.getResourceString("TXT_SELECT_FILE");
	private String uploadingFile = Resources.getResourceString("MSG_UPLOADING_FILE");
	
	/**
	 * Stays null when the page is built with the no-argument constructor, until a non-empty map is set.
	 */
	private List<String> colmap;
	/**
	 * Created empty by both constructors; setErrLog swaps in the caller's list reference rather
	 * than copying it.
	 */
	private List<String> errLog;
	
	/**
	 * False by default; downloadTmpFile, null by default, is set beside it by its own setter.
	 */
	private boolean triggerDownload;
	private String downloadTmpFile;
	
	public EditColmapPage() {
		super(UI_PAGE.editcolmap);
		errLog = new LinkedList<String>();
	}
	
	public EditColmapPage(Colmap colmap) {
		super(UI_PAGE.editcolmap);
		// The list must exist even when setColmap leaves it untouched.
		this.colmap = new LinkedList<String>();
		errLog = new LinkedList<String>();
		setColmap(colmap);
	}

	/**
	 * A null or empty map leaves the current list as it is; otherwise the list is cleared and
	 * refilled, so repeated calls don't pile up entries. Example: after a 3-line map, setting a
	 * 2-line map leaves 2 entries, while setting an empty map keeps the 3.
	 */
	public void setColmap(Colmap colmap) {
		if (colmap != null && ! colmap.isEmpty()) {
			if (this.colmap == null) {
				this.colmap = new LinkedList<String>();
			}
			this.colmap.clear();
			this.colmap.addAll(colmap.getStringList());
		}
	}

	public String getInfoMessage() {
		return infoMessage;
	}

	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
	}

	/**
	 * ERROR maps to the error-message class and WARNING to the warning class; any other type falls
	 * back to TITLE_INFO, the starting value. A null argument makes the switch throw
	 * NullPointerException.
	 */
	public void setInfoMsgType(MSG_TYPE msgType) {
		switch (msgType) {
			case ERROR:
				this.infoCss = Resources.getCssString(CSS_CLASS.ERROR_MSG);
				break;
			case WARNING:
				this.infoCss = Resources.getCssString(CSS_CLASS.WARNING_MSG);				
				break;
			default:
				this.infoCss = Resources.getCssString(CSS_CLASS.TITLE_INFO);				
				break;
		}
	}

	public void setTriggerDownload(boolean triggerDownload) {
		this.triggerDownload = triggerDownload;
	}

	public void setDownloadTmpFile(String downloadTmpFile) {
		this.downloadTmpFile = downloadTmpFile;
	}
	
	public void setErrLog(List<String> strings) {
		this.errLog = strings;
	}
	
}
