/*
 * Text token built from "no" that reports itself as a boolean with the value false. getInstance
 * returns one shared instance.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class NoToken extends TextToken{

    final static NoToken __defaultInstance = new NoToken("no");

    public NoToken(final String v) {
        super(v);
    }

    public static NoToken getInstance() {
        return __defaultInstance;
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
