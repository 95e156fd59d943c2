/*
 * Keeps a single shared text token made from "assert"; getInstance returns that same object on
 * every call.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class AssertToken extends TextToken {

    final static AssertToken __defaultInstance = new AssertToken("assert");

    public AssertToken(String s) {
        super(s);
    }

    public static AssertToken getInstance() {
        return __defaultInstance;
    }
}
