/*
 * Shares one TextToken with text "4" via getInstance; the public constructor can still make tokens
 * with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class Num4Token extends TextToken {
	static final Num4Token __defaultInstance = new Num4Token ("4");

	public Num4Token (String txt) {
		super (txt);
	} // ctor

	public static Num4Token getInstance () {
		return __defaultInstance;
	} // getInstance
} // class Num4Token
