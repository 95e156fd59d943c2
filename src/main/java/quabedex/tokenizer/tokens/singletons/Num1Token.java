/*
 * Shares one TextToken with text "1" via getInstance; the public constructor can still make tokens
 * with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class Num1Token extends TextToken {
	static final Num1Token __defaultInstance = new Num1Token ("1");

	public Num1Token (String txt) {
		super (txt);
	} // ctor

	public static Num1Token getInstance () {
		return __defaultInstance;
	} // getInstance
} // class Num1Token
