/*
 * Shares one TextToken with text "openq" via getInstance; the public constructor can still make
 * tokens with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class OpenQToken extends TextToken {
	static final OpenQToken __defaultInstance = new OpenQToken ("openq");

	public OpenQToken (String txt) {
		super (txt);
	} // ctor

	public static OpenQToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class OpenQToken
