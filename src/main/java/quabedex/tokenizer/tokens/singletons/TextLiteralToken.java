/*
 * Shares one TextToken with text "text", not the class name, via getInstance; the public
 * constructor accepts other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class TextLiteralToken extends TextToken {
	static final TextLiteralToken __defaultInstance = new TextLiteralToken ("text");

	public TextLiteralToken (String txt) {
		super (txt);
	} // ctor

	public static TextLiteralToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // TextLiteralToken
