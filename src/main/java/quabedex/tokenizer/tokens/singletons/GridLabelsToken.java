/*
 * Keeps one shared text token created from "gridLabels"; getInstance returns that same object on
 * every call.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class GridLabelsToken extends TextToken {

    final static GridLabelsToken __defaultInstance = new GridLabelsToken("gridLabels");

    public GridLabelsToken(String s) {
        super(s);
    }

    public static GridLabelsToken getInstance() {
        return __defaultInstance;
    }
}
