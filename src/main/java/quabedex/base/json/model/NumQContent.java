/*
 * Collects the data of one numeric question through setters only; nothing in the class reads its
 * fields back. Each setter stores its argument as given, without checks, and the rows build up in
 * the labels list in the order addNumQLabel is called. An instance is filled step by step, and
 * unset fields keep their defaults: null for the texts and 0 for rowClasses.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Content of a numeric question for the client side gNumQ.create (JSON): name, title, help texts, the no answer label, row classes, images of the unspecified button and one NumQLabel per row.
 */
public class NumQContent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String qname;
	private String qtitle;
	private String m_preHelptext;
	private String m_postHelptext;
	private String m_preInterviewerHelptext;
	private String m_postInterviewerHelptext;
	private String noAnswerLabel;
	private int rowClasses;
	private String unspecifiedChecked;
	private String unspecifiedUnchecked;
	/**
	 * Starts empty and is never replaced, only appended to, so a column split row stays at the
	 * spot where it was added among the other rows.
	 */
	private List<NumQLabel> labels = new LinkedList<>();

	public void setQname(String qname) {
		this.qname = qname;
	}

	public void setQtitle(String qtitle) {
		this.qtitle = qtitle;
	}

	public void setM_preHelptext(String m_preHelptext) {
		this.m_preHelptext = m_preHelptext;
	}

	public void setM_postHelptext(String m_postHelptext) {
		this.m_postHelptext = m_postHelptext;
	}

	public void setM_preInterviewerHelptext(String m_preInterviewerHelptext) {
		this.m_preInterviewerHelptext = m_preInterviewerHelptext;
	}

	public void setM_postInterviewerHelptext(String m_postInterviewerHelptext) {
		this.m_postInterviewerHelptext = m_postInterviewerHelptext;
	}

	public void setNoAnswerLabel(String noAnswerLabel) {
		this.noAnswerLabel = noAnswerLabel;
	}

	public void setRowClasses(int rowClasses) {
		this.rowClasses = rowClasses;
	}

	public void setUnspecifiedChecked(String unspecifiedChecked) {
		this.unspecifiedChecked = unspecifiedChecked;
	}

	public void setUnspecifiedUnchecked(String unspecifiedUnchecked) {
		this.unspecifiedUnchecked = unspecifiedUnchecked;
	}

	/**
	 * Appends without checks, so a null row or the same row added twice is kept as given.
	 */
	public void addNumQLabel(NumQLabel label) {
		labels.add(label);
	}

}
