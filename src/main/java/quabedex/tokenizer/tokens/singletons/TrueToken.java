/*
 * Shares one TextToken with text "true" via getInstance, built once when the class loads.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class TrueToken extends TextToken {
	static final TrueToken __defaultInstance = new TrueToken ("true");

	public TrueToken (String txt) {
		super (txt);
	} // ctor

	public static TrueToken getInstance () {
		return __defaultInstance;
	} // getInstance

	/**
	 * Returns constant true here and in toBoolean, so any instance counts as boolean true.
	 */
	public boolean isBoolean () {
		return true;
	} // isBoolean

	public boolean toBoolean () {
		return true;
	} // toBoolean
} // class TrueToken
