/*
 * Holds one shared text token built from "array", returned by getInstance; other instances can
 * also be made with any text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class ArrayToken extends TextToken {
    
    final static ArrayToken __defaultInstance = new ArrayToken("array");
    
    public ArrayToken(final String text) {
        super(text);
    }

    public static ArrayToken getInstance() {
        return __defaultInstance;
    }
}
