/*
 * Text token built from "false" that reports itself as a boolean. isBoolean returns true and
 * toBoolean returns false.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;
import quabedex.tokenizer.tokens.Token;

public class FalseToken extends TextToken {

    static final FalseToken __defaultInstance = new FalseToken("false");

    public FalseToken(final String v) {
        super(v);
    }

    public static FalseToken getInstance() {
        return __defaultInstance;
    }

	/**
	 * Builds a new one-element array on each call, but its single element is always the shared
	 * instance.
	 */
	public static Token[] Wrap()
	{
		return new Token[] { FalseToken.getInstance() };
	}

    @Override
    public boolean isBoolean() {
        return true;
    }

    @Override
    public boolean toBoolean() {
        return false;
    }
}
