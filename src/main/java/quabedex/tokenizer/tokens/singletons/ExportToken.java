/*
 * Keeps one shared text token created from "export"; the public constructor still lets callers
 * build other instances.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class ExportToken extends TextToken {

    final static ExportToken __defaultInstance = new ExportToken("export");

    public ExportToken(final String s) {
        super(s);
    }

    public static ExportToken getInstance() {
        return __defaultInstance;
    }
}
