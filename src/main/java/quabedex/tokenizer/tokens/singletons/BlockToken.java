/*
 * Keeps one shared text token created from "block"; getInstance hands out that same object each
 * time.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class BlockToken extends TextToken {

    final static BlockToken __defaultInstance = new BlockToken("block");

    public BlockToken(String s) {
        super(s);
    }

    public static BlockToken getInstance() {
        return __defaultInstance;
    }
}
