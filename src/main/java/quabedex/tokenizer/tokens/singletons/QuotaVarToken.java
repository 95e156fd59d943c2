/*
 * Shares one TextToken with text "quotavar" via getInstance; the public constructor can still make
 * tokens with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class QuotaVarToken extends TextToken {
	static final QuotaVarToken __defaultInstance = new QuotaVarToken ("quotavar");

	public QuotaVarToken (String txt) {
		super (txt);
	} // ctor

	public static QuotaVarToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class QuotaVarToken
