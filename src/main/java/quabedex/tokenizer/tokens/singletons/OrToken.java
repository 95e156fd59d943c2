/*
 * Shares one TextToken with text "or" via getInstance; the public constructor can still make
 * tokens with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class OrToken extends TextToken {
	static final OrToken __defaultInstance = new OrToken ("or");

	public OrToken (String txt) {
		super (txt);
	} // ctor

	public static OrToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class OrToken
