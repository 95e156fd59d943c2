/*
 * Maps variable names to cell values for one case, while equality and ordering look only at the
 * case number, so a list can locate a case's entry with a fresh instance that holds just that
 * number.
 */
package quabedex.base.misc.csvconverter;

import java.util.HashMap;

/** container class for one case including all answers (and comments) */
public class CaseContent extends HashMap<String,String>  implements Comparable<CaseContent>  {

	private static final long serialVersionUID = 2545600403519128181L;
	private String casenumber;
	public CaseContent(String casenumber){
		this.casenumber = casenumber;
	}
	public String getCasenumber(){
		return casenumber;
	}
	public void setCasenumber(String casenumber){
		this.casenumber = casenumber;
	}
	public boolean equals(Object obj){
		if(!(obj instanceof CaseContent))
			return false;
		CaseContent other = (CaseContent)obj;
		return this.getCasenumber().equals(other.getCasenumber()); 
	}
	@Override
	public int compareTo(CaseContent o) {
		return this.getCasenumber().compareTo(o.getCasenumber());
	}
}
