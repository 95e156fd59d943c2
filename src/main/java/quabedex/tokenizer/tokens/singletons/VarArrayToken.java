/*
 * Shares one TextToken with text "vararray" via getInstance; the public constructor can still make
 * tokens with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class VarArrayToken extends TextToken {
	static final VarArrayToken __defaultInstance = new VarArrayToken ("vararray");

	public VarArrayToken (String txt) {
		super (txt);
	} // ctor

	public static VarArrayToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class VarArrayToken
