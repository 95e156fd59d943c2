/*
 * Holds one shared text token built from "gridItems"; the public constructor allows other
 * instances with any text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class GridItemsToken extends TextToken {

    final static GridItemsToken __defaultInstance = new GridItemsToken("gridItems");

    public GridItemsToken(String s) {
        super(s);
    }

    public static GridItemsToken getInstance() {
        return __defaultInstance;
    }
}
