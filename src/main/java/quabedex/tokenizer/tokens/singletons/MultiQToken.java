/*
 * Keeps one shared text token created from "multiq"; getInstance returns that single object, and
 * the public constructor builds others.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class MultiQToken extends TextToken {

    final static MultiQToken __defaultInstance = new MultiQToken("multiq");

    public MultiQToken(final String v) {
        super(v);
    }

    public static MultiQToken getInstance() {
        return __defaultInstance;
    }
}
