/*
 * Provides one shared FinalToken for the percent sign, whose type is Tok.PERCENT and whose text is
 * "%".
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.FinalToken;
import quabedex.tokenizer.tokens.Tok;

public class PrcToken extends FinalToken {
	static final PrcToken __defaultInstance = new PrcToken ();

	public static PrcToken getInstance () {
		return __defaultInstance;
	} // getInstance

	public Tok getTypeTok () {
		return Tok.PERCENT;
	} // getTypeTok

	/**
	 * Prints under the label "prc" rather than its "%" text, at the given nest level.
	 */
	public void print (int nestLevel) {
		print (nestLevel, "prc");
	} // print

	public String getText () {
		return "%";
	} // getText
} // class PrcToken
