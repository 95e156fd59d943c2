package quabedex.interview.helpers;

import quabedex.base.SkriptReplaceParams;
import quabedex.interview.InterviewDocument;

/**
 * Holds variable names/text pairs for computed strings.
 */

public class QComponent {
	/**
	 * This stays null until setGeneralHeader is called; the constructor does not set it.
	 */
	private String generalHeader;
	private final String name;
	private final String content;

/**
* Creates a component with a name and its content.
*
*/
	public QComponent(String name, String content) {
		this.name = name;
		this.content = content;
	}

/**
* Retrieves the variable name.
*
* @return var name.
*/
	public String getName() {
		return this.name;
	}

/**
* Retrieves the computed text.
*
* @return transformed text (getText())
*/
	public String replace(SkriptReplaceParams srp, InterviewDocument doc) {
		// Substitution runs on every call against the document; nothing is cached.
		return srp.replaceWithSubstitute(this.content, doc);
	}

	public String getGeneralHeader() {
		return this.generalHeader;
	}

	public void setGeneralHeader(String txt) {
		this.generalHeader = txt;
	}
}
