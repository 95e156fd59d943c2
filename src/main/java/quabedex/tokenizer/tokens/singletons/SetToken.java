/*
 * Shares one TextToken with text "set" via getInstance; the public constructor can still make
 * tokens with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class SetToken extends TextToken {
	static final SetToken __defaultInstance = new SetToken ("set");

	public SetToken (String txt) {
		super (txt);
	} // ctor

	public static SetToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class SetToken
