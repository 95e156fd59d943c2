/*
 * Holds one shared text token created from "le"; getInstance returns that single object each time.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class LeToken extends TextToken {

    final static LeToken __defaultInstance = new LeToken("le");

    public LeToken(String s) {
        super(s);
    }

    public static LeToken getInstance() {
        return __defaultInstance;
    }
}
