/*
 * Password question: built as an open question, keeps the template label, then replaces the
 * inherited view with a password view.
 */
package quabedex.base.questions;

import quabedex.base.QTemplate;

/**
 * Question of passwd type
 *
 */
public class PasswdQ extends OpenQ {

	private String label;

	public PasswdQ(QTemplate qt) {
		super(qt);
		label = qt.label();
		this.view = interview.getApplicationContext().createPasswdQView(this, qt.getScreenProperties());
	}

	public String getLabel() {
		return label;
	}
}
