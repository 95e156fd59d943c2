/*
 * Shares one TextToken with text "title" via getInstance; the public constructor can still make
 * tokens with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class TitleToken extends TextToken {
	static final TitleToken __defaultInstance = new TitleToken ("title");

	public TitleToken (String txt) {
		super (txt);
	} // ctor

	public static TitleToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class TitleToken
