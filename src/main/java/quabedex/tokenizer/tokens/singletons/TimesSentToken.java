/*
 * Shares one TextToken with text "timessent" via getInstance; the public constructor can still
 * make tokens with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class TimesSentToken extends TextToken {
	static final TimesSentToken __defaultInstance = new TimesSentToken ("timessent");

	public TimesSentToken (String txt) {
		super (txt);
	} // ctor

	public static TimesSentToken getInstance () {
		return __defaultInstance;
	} // getInstance
} // class TimesSentToken
