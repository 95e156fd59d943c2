/*
 * Holds one shared text token built from "eq"; getInstance returns that one object each time.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class EqToken extends TextToken {

    final static EqToken __defaultInstance = new EqToken("eq");

    public EqToken(String s) {
        super(s);
    }

    public static EqToken getInstance() {
        return __defaultInstance;
    }
}
