/*
 * Base for screen property sets parsed from tokens and initialised per interview document;
 * subclasses maintain the version that screen elements record at construction.
 */
package quabedex.interview.screens;

import quabedex.base.ApplicationContext;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

public abstract class QScreenProperties {

	protected int version;

	
	public int getCurrentVersion() {
		return version;
	}
	
	public abstract void init(InterviewDocument idoc);
	
	public abstract void parseTokens(ITokenConductor token, String fn, ApplicationContext ac, InterviewDocument intdoc);
}
