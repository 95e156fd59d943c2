/*
 * Shares one TextToken with text "5" via getInstance; the public constructor can still make tokens
 * with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class Num5Token extends TextToken {
	static final Num5Token __defaultInstance = new Num5Token ("5");

	public Num5Token (String txt) {
		super (txt);
	} // ctor

	public static Num5Token getInstance () {
		return __defaultInstance;
	} // getInstance
} // class Num5Token
