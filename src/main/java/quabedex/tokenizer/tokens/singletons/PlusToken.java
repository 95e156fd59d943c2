/*
 * Provides one shared FinalToken for the plus sign, whose type is Tok.PLUS and whose text is "+".
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.FinalToken;
import quabedex.tokenizer.tokens.Tok;

public class PlusToken extends FinalToken {
	static final PlusToken __defaultInstance = new PlusToken ();

	public static PlusToken getInstance () {
		return __defaultInstance;
	} // getInstance

	public Tok getTypeTok () {
		return Tok.PLUS;
	} // getTypeTok

	/**
	 * Prints under the label "plus" rather than its "+" text, at the given nest level.
	 */
	public void print (int nestLevel) {
		print (nestLevel, "plus");
	} // print

	public String getText () {
		return "+";
	} // getText
} // class PlusToken
