/*
 * Holds a single shared text token made from "ne"; getInstance returns that same object on every
 * call.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class NeToken extends TextToken {

    final static NeToken __defaultInstance = new NeToken("ne");

    public NeToken(final String v) {
        super(v);
    }

    public static NeToken getInstance() {
        return __defaultInstance;
    }
}
