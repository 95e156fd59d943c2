/*
 * Holds one shared text token built from "_missing"; getInstance returns that same object, and the
 * constructor allows others.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class MissingToken extends TextToken {

    final static MissingToken __defaultInstance = new MissingToken("_missing");

    public MissingToken (String s) {
        super(s);
    }

    public static MissingToken getInstance() {
        return __defaultInstance;
    }
}
