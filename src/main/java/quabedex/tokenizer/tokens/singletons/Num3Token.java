/*
 * Shares one TextToken with text "3" via getInstance; the public constructor can still make tokens
 * with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class Num3Token extends TextToken {
	static final Num3Token __defaultInstance = new Num3Token ("3");

	public Num3Token (String txt) {
		super (txt);
	} // ctor

	public static Num3Token getInstance () {
		return __defaultInstance;
	} // getInstance
} // class Num3Token
