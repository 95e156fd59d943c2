/*
 * Keeps a single shared text token made from "ge"; getInstance hands out that one object.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class GeToken extends TextToken {

    final static GeToken __defaultInstance = new GeToken("ge");

    public GeToken(String s) {
        super(s);
    }

    public static GeToken getInstance() {
        return __defaultInstance;
    }
}
