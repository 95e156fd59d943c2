/*
 * Shares one TextToken with text "screen" via getInstance; the public constructor can still make
 * tokens with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class ScreenToken extends TextToken {
	static final ScreenToken __defaultInstance = new ScreenToken ("screen");

	public ScreenToken (String txt) {
		super (txt);
	} // ctor

	public static ScreenToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class ScreenToken
