/*
 * Shares one TextToken with text "singleq" via getInstance; the public constructor can still make
 * tokens with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class SingleQToken extends TextToken {
	static final SingleQToken __defaultInstance = new SingleQToken ("singleq");

	public SingleQToken (String txt) {
		super (txt);
	} // ctor

	public static SingleQToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class SingleQToken
