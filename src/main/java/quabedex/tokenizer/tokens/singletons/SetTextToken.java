/*
 * Shares one TextToken with text "setText", keeping that mixed case, via getInstance; the public
 * constructor accepts other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class SetTextToken extends TextToken {
	static final SetTextToken __defaultInstance = new SetTextToken ("setText");

	public SetTextToken (String txt) {
		super (txt);
	} // ctor

	public static SetTextToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class SetTextToken
