/*
 * Keeps a single shared text token made from "else"; callers get that same object from every
 * getInstance call.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class ElseToken extends TextToken {
    
    final static ElseToken __defaultInstance = new ElseToken("else");
    
    public ElseToken(final String v) {
        super(v);
    }

    public static ElseToken getInstance() {
        return __defaultInstance;
    }

}
