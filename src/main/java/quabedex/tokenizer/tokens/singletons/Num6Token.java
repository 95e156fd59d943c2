/*
 * Shares one TextToken with text "6" via getInstance; the public constructor can still make tokens
 * with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class Num6Token extends TextToken {
	static final Num6Token __defaultInstance = new Num6Token ("6");

	public Num6Token (String txt) {
		super (txt);
	} // ctor

	public static Num6Token getInstance () {
		return __defaultInstance;
	} // getInstance
} // class Num6Token
