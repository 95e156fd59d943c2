/*
 * Open question that keeps the template's label and swaps the view OpenQ created for a password
 * view.
 */
package quabedex.interview.questions;

import quabedex.interview.helpers.QTemplate;

public class PasswdQ extends OpenQ {

	private String label;

	public PasswdQ(QTemplate template) {
		super(template);
		label = template.label();
		view = interview.getApplicationContext().createPasswdQView(this, template.getScreenProperties());
	}

	public String getLabel() {
		return label;
	}

}
