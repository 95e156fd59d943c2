/*
 * Shares one TextToken with text "yes" via getInstance, built once when the class loads.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class YesToken extends TextToken {
	static final YesToken __defaultInstance = new YesToken ("yes");

	public YesToken (String txt) {
		super (txt);
	} // ctor

	public static YesToken getInstance () {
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
} // class YesToken
