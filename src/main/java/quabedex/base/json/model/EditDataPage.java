/*
 * Model of the page listing all datasets of one survey for viewing, editing, printing and
 * deleting, tagged with the editdata UI page. Datasets are keyed by their plain lfd, while the
 * stored identifier has its lfd replaced by the form EncryptUtils derives from the lfd and survey
 * name. Whether printing is offered is fixed at construction from ConfigStuff.isLocalVersion.
 */
package quabedex.base.json.model;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.Resources;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.filesystem.DataIdentifier;
import quabedex.base.misc.EncryptUtils;

/**
 * Just the Java representation of a JSON page.
 *
 */

public class EditDataPage extends Base {
	private static final long serialVersionUID = -3912323304995331435L;

	private String mainHeader = Resources.getResourceString("TXT_EDIT_DATA");
	private String msg;	
	private String title;

	private String survey;

	private String txtBreaks = Resources.getResourceString("TXT_BREAKS");
	private String txtCancel = Resources.getResourceString("TXT_CANCEL");
	private String txtCase = Resources.getResourceString("TXT_CASE");
	private String txtClose = Resources.getResourceString("TXT_CANCEL");
	private String txtDelete = Resources.getResourceString("TXT_DELETE");
	private String txtDeleteCase = Resources.getResourceString("TXT_DELETE_CASE");
	private String txtConfirm = Resources.getResourceString("TXT_YES_SURE");
	private String txtEdit = Resources.getResourceString("TXT_EDIT");
	private String txtInfomail = Resources.getResourceString("TXT_INFOMAIL");
	private String txtNoDataAvailable = Resources.getResourceString("TXT_AVAILABLE_DATASETS");
	private String txtPrint = Resources.getResourceString("TXT_PRINT");
	private String txtRespid = Resources.getResourceString("TXT_RESPID");
	private String txtSave = Resources.getResourceString("TXT_SAVE");
	private String txtSearch = Resources.getResourceString("TXT_SEARCH");
	private String txtStart = Resources.getResourceString("TXT_START");
	private String txtStatus = Resources.getResourceString("TXT_STATUS");
	private String txtView = Resources.getResourceString("TXT_VIEW");
	private String txtDeleteCaseRequest = Resources.getResourceString("MSG_DELETE_CASE");
	private String txtMultiDelete = Resources.getResourceString("TXT_MULTIDELETE");
	private String txtMultiDeleteInfo = Resources.getResourceString("MSG_MULTIDELETE_CASES");
	
	/**
	 * Set only in the constructor, so a configuration change later has no effect on a page already
	 * built.
	 */
	private boolean offerPrint;

	/**
	 * Key is the plain lfd; the value's own lfd field holds the encrypted form made in addDataset.
	 */
	private Map<String, DataIdentifier> datasets;
	
	/**
	 * The survey must be set before addDataset is called, because the encryption of each lfd uses
	 * it.
	 */
	public EditDataPage(String survey) {
		super(UI_PAGE.editdata);
		this.survey = survey;
		datasets = new HashMap<String, DataIdentifier>();
		offerPrint = ConfigStuff.isLocalVersion();
	}

	/**
	 * The caller's DataIdentifier is changed in place: after the call its lfd holds the encrypted
	 * value. An identifier whose plain lfd is already a key replaces the earlier entry.
	 */
	public void addDataset(DataIdentifier ident) {
		// Saved before the overwrite below, since the map key must stay the unencrypted value.
		String lfd_plain = ident.lfd;
		ident.lfd = EncryptUtils.encryptLfd(ident.lfd, survey); // for transmission to browser
		datasets.put(lfd_plain, ident);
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
