/*
 * Keeps one shared text token created from "javascript"; getInstance returns that single object on
 * every call, and the constructor builds others.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class JavascriptToken extends TextToken {

    final static JavascriptToken __defaultInstance = new JavascriptToken("javascript");

    public JavascriptToken(final String s) {
        super(s);
    }

    public static JavascriptToken getInstance() {
        return __defaultInstance;
    }
}
