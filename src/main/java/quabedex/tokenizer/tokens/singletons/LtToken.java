/*
 * Keeps a single shared text token made from "lt"; getInstance returns that same object on every
 * call.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class LtToken extends TextToken {

    final static LtToken __defaultInstance = new LtToken("lt");

    public LtToken(String s) {
        super(s);
    }

    public static LtToken getInstance() {
        return __defaultInstance;
    }
}
