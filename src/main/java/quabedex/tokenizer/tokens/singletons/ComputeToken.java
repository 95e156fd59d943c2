/*
 * Holds one shared text token built from "compute"; the public constructor allows further
 * instances with other text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class ComputeToken extends TextToken {

    final static ComputeToken __defaultInstance = new ComputeToken("compute");

    public ComputeToken(String s) {
        super(s);
    }

    public static ComputeToken getInstance() {
        return __defaultInstance;
    }
}
