/*
 * Holds one shared text token built from "in"; getInstance returns that same object each time.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class InToken extends TextToken {

    final static InToken __defaultInstance = new InToken("in");

    public InToken(String s) {
        super(s);
    }

    public static InToken getInstance() {
        return __defaultInstance;
    }
}
