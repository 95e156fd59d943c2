/*
 * Shares one TextToken with text "8" via getInstance; the public constructor can still make tokens
 * with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class Num8Token extends TextToken {
	static final Num8Token __defaultInstance = new Num8Token ("8");

	public Num8Token (String txt) {
		super (txt);
	} // ctor

	public static Num8Token getInstance () {
		return __defaultInstance;
	} // getInstance
} // class Num8Token
