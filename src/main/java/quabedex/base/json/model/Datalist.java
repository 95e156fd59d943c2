package quabedex.base.json.model;

import java.io.Serializable;

/**
 * Class for all datalist related settings in a questionnaire.
 *
 */

public class Datalist implements Serializable  {
	private static final long serialVersionUID = 6290627980406462774L;

	/**
	 * Datalist file name
	 */
	private String file;
	
	/**
	 * Max entries for quick view, default is 3 
	 */
	private Integer limit = 3;

	/**
	 * Allow for duplicates when searching.
	 */
	private Boolean duplicates = false;

	/**
	 * Wrapper type, so a null set through setSimple is returned unchanged by isSimple.
	 */
	private Boolean simple = false;
	
	/**
	 * Match the search string from the start of a line only, not inside the entries.
	 */
	private Boolean matchFromLineStart = false;
	
	/**
	 * Defaults to "text" when no attribute is configured.
	 */
	private String attr = "text";
	
	/**
	 * Default headings are fixed German text, not looked up from Resources; only the setters
	 * change them.
	 */
	private String txtHead1 = "Eingabe:";
	private String txtHead2 = "Ihre Auswahl:";
	private String txtNoResult = "Keine Suchergebnisse!";
	
	/**
	 * Leaves every default in place: limit 3, all flags false, attr "text".
	 */
	public Datalist () { }

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public Boolean getDuplicates() {
		return duplicates;
	}

	public void setDuplicates(Boolean duplicates) {
		this.duplicates = duplicates;
	}

	public Boolean isSimple() {
		return simple;
	}

	public void setSimple(Boolean simple) {
		this.simple = simple;
	}

	public Boolean getMatchFromLineStart() {
		return matchFromLineStart;
	}

	public void setMatchFromLineStart(Boolean matchFromLineStart) {
		this.matchFromLineStart = matchFromLineStart;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getAttr() {
		return attr;
	}

	public void setAttr(String attr) {
		this.attr = attr;
	}

	public String getTxtHead1() {
		return txtHead1;
	}

	public void setTxtHead1(String txtHead1) {
		this.txtHead1 = txtHead1;
	}

	public String getTxtHead2() {
		return txtHead2;
	}

	public void setTxtHead2(String txtHead2) {
		this.txtHead2 = txtHead2;
	}

	public String getTxtNoResult() {
		return txtNoResult;
	}

	public void setTxtNoResult(String txtNoResult) {
		this.txtNoResult = txtNoResult;
	}

	/**
	 * Exposes the serialVersionUID constant through a getter.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
