/*
 * Shares one TextToken with text "textelement" via getInstance; the public constructor can still
 * make tokens with any other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class TextElementToken extends TextToken {
	static final TextElementToken __defaultInstance = new TextElementToken ("textelement");

	public TextElementToken (String txt) {
		super (txt);
	} // ctor

	public static TextElementToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class TextElementToken
