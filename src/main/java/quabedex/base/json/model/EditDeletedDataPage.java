/*
 * Model of the page listing deleted datasets of one survey and offering to recover them, tagged
 * with the editdeleteddata UI page. Identifiers are stored as given, keyed by their lfd, with
 * labels from Resources and an optional title and message set by callers.
 */
package quabedex.base.json.model;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.filesystem.DataIdentifier;

/**
 * Just the Java representation of a JSON page.
 *
 */

public class EditDeletedDataPage extends Base {
	private static final long serialVersionUID = -3912323304995331435L;

	private String mainHeader = Resources.getResourceString("TXT_EDIT_DELETED_DATA");
	private String msg;	
	private String title;

	private String survey;

	private String txtBreaks = Resources.getResourceString("TXT_BREAKS");
	private String txtCase = Resources.getResourceString("TXT_CASE");
	private String txtClose = Resources.getResourceString("TXT_CANCEL");
	private String txtRecover = Resources.getResourceString("TXT_RECOVER");
	private String txtRecoverCase = Resources.getResourceString("TXT_RECOVER_CASE");
	private String txtConfirm = Resources.getResourceString("TXT_YES_SURE");
	private String txtNoDataAvailable = Resources.getResourceString("TXT_AVAILABLE_DATASETS");
	private String txtRespid = Resources.getResourceString("TXT_RESPID");
	private String txtSave = Resources.getResourceString("TXT_SAVE");
	private String txtSearch = Resources.getResourceString("TXT_SEARCH");
	private String txtStart = Resources.getResourceString("TXT_START");
	private String txtStatus = Resources.getResourceString("TXT_STATUS");
	private String txtRecoverCaseRequest = Resources.getResourceString("MSG_RECOVER_CASE");

	/**
	 * Key is the identifier's lfd exactly as passed in; unlike the editdata page, no encryption is
	 * applied.
	 */
	private Map<String, DataIdentifier> datasets;
	
	/**
	 * Survey name is stored for the page; the dataset map starts empty.
	 */
	public EditDeletedDataPage(String survey) {
		super(UI_PAGE.editdeleteddata);
		this.survey = survey;
		datasets = new HashMap<String, DataIdentifier>();
	}

	/**
	 * HashMap storage, so a second identifier with the same lfd replaces the first and insertion
	 * order is not kept.
	 */
	public void addDataset(DataIdentifier ident) {
		datasets.put(ident.lfd, ident);
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
