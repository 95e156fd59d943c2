/*
 * Holds one shared text token built from the string "and"; the public constructor still allows
 * other instances.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class AndToken extends TextToken {

    final static AndToken __defaultInstance = new AndToken("and");

    public AndToken(final String s) {
        super(s);
    }

    public static AndToken getInstance() {
        return __defaultInstance;
    }
}
