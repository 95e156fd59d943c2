/*
 * Shares one TextToken with text "9" via getInstance; the public constructor can still make tokens
 * with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class Num9Token extends TextToken {
	static final Num9Token __defaultInstance = new Num9Token ("9");

	public Num9Token (String txt) {
		super (txt);
	} // ctor

	public static Num9Token getInstance () {
		return __defaultInstance;
	} // getInstance
} // class Num9Token
