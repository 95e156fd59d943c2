/*
 * Shares one TextToken with text "numq" via getInstance; the public constructor can still make
 * tokens with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class NumQToken extends TextToken {
	static final NumQToken __defaultInstance = new NumQToken ("numq");

	public NumQToken (String txt) {
		super (txt);
	} // ctor

	public static NumQToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class NumQToken
