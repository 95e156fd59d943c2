/*
 * Holds one shared text token built from the string "0"; getInstance returns that same object each
 * time.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class Num0Token extends TextToken {

    final static Num0Token __defaultInstance = new Num0Token("0");

    public Num0Token(final String v) {
        super(v);
    }

    public static Num0Token getInstance() {
        return __defaultInstance;
    }
}
