package quabedex.interview.qactions;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;

/**
 * Baseclass fuer SubStr - Aehnliches
 */
abstract class StrCutAction  implements IQAction {

	/**
	 * zu veraendernde Variable
	 */
	protected Variable dst;
	/**
	 * evtl verwendete Variable
	 */
	protected Variable src;
	/**
	 * Name der evtl verwendeten Variable
	 */
	protected String ssrc;
	/**
	 * Name der zu veraendernden Variable
	 */
	protected String sdst;
	/**
	 * Anzahl der abzuschneidenden Zeichen
	 **/
	protected int index;

	/**
	 * index is the number of characters to cut off.
	 */
	StrCutAction(String sdst, String ssrc, int index) {
		this.ssrc = ssrc;
		this.sdst = sdst;
		this.index = index;
	}

	/**
	 * Variables are looked up by name here; perform uses src and dst, so init must run first.
	 */
	@Override
	public void init(InterviewDocument id) {
		this.src = id.getVariable(ssrc);
		this.dst = id.getVariable(sdst);
	}
}
