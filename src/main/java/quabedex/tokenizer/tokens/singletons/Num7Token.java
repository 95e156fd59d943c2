/*
 * Shares one TextToken with text "7" via getInstance; the public constructor can still make tokens
 * with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class Num7Token extends TextToken {
	static final Num7Token __defaultInstance = new Num7Token ("7");

	public Num7Token (String txt) {
		super (txt);
	} // ctor

	public static Num7Token getInstance () {
		return __defaultInstance;
	} // getInstance
} // class Num7Token
