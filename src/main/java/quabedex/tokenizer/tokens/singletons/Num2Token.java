/*
 * Shares one TextToken with text "2" via getInstance; the public constructor can still make tokens
 * with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class Num2Token extends TextToken {
	static final Num2Token __defaultInstance = new Num2Token ("2");

	public Num2Token (String txt) {
		super (txt);
	} // ctor

	public static Num2Token getInstance () {
		return __defaultInstance;
	} // getInstance
} // class Num2Token
