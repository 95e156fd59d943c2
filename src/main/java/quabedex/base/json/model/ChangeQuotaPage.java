/*
 * Model of the page for changing quota targets by hand, tagged with the changequota UI page. It
 * holds the survey name, the list of quota entities shown in the table, table-header labels and a
 * page title taken from Resources, and a flag for where the request came from.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Resources;
import quabedex.base.enums.UI_PAGE;
import quabedex.interview.quotas.QuotaEntity;

/**
 * Data model for changing quota targets manually.
 *
 */

public class ChangeQuotaPage extends Base {

	private static final long serialVersionUID = 6926410496575496330L;
	private String survey;
	
	/**
	 * Table header
	 */
	private String txtName =  Resources.getResourceString("TXT_NAME");
	private String txtCurrent = Resources.getResourceString("TXT_CURRENT");
	private String txtTarget = Resources.getResourceString("TXT_TARGET");
	private String txtDescription = Resources.getResourceString("TXT_DESCRIPTION");
	private String txtSave = Resources.getResourceString("TXT_SAVE");
	
	/**
	 * The page title.
	 */
	private String title = Resources.getResourceString("TITLE_QUOTA");
	
	/**
	 * Starts as an empty list; setQuotas swaps in the caller's list reference instead of copying
	 * its entries.
	 */
	private List<QuotaEntity> quotas;
	
	// identifying the origin for data access
	private boolean fromSummary;

	/**
	 * Creating the list here means getQuotas never returns null unless setQuotas is given null.
	 */
	public ChangeQuotaPage() {
		super(UI_PAGE.changequota);
		this.quotas = new LinkedList<QuotaEntity>();
	}

	public String getSurvey() {
		return survey;
	}
	
	public void setSurvey(String survey) {
		this.survey = survey;
	}
	
	public List<QuotaEntity> getQuotas() {
		return quotas;
	}
	
	public void setQuotas(List<QuotaEntity> quotas) {
		this.quotas = quotas;
	}
	
	public boolean isFromSummary() {
		return fromSummary;
	}
	
	public void setFromSummary(boolean fromSummary) {
		this.fromSummary = fromSummary;
	}

	
}
