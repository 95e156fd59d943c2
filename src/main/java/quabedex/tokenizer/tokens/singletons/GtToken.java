/*
 * Keeps one shared text token built from "gt"; getInstance returns that same object each time.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class GtToken extends TextToken {

    final static GtToken __defaultInstance = new GtToken("gt");

    public GtToken(String s) {
        super(s);
    }

    public static GtToken getInstance() {
        return __defaultInstance;
    }
}
