/*
 * Holds one forward target: the link and text as named text entities, a condition deciding whether
 * it applies, and a delay value. init binds the condition to the document, which isValid then
 * evaluates.
 */
package quabedex.base;

import quabedex.base.conditions.ConditionNode;
import quabedex.base.textentries.TextEntity;
import quabedex.tokenizer.tokens.Token;

public class ForwardEntity {

	public ForwardEntity(int num, String url, String text, Token[] cond, int delay, InterviewDocument doc) {
		// Entry names are unique per position, for example ff_hr_2 and ff_t_2 for the second
		// token.
		this.href = doc.createTextEntity("ff_hr_" + num, url);
		this.text = doc.createTextEntity("ff_t_" + num, text);
		cnd = new ConditionNode(cond);
		wait = delay;
	}
	
	public void init(InterviewDocument iDoc) {
		cnd.init(iDoc);
	}

	public boolean isValid() {
		return cnd.fltValue();
	}

	public String href() {
		return href.toString();
	}

	public String text() {
		return text.toString();
	}
	
	public int getDelay() {
		return wait;
	}
	
	private TextEntity href;
	private TextEntity text;
	private ConditionNode cnd;
	private int wait;
}
