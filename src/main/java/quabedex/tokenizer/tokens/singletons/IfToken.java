/*
 * Keeps a single shared text token made from "if"; the public constructor allows other instances
 * as well.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class IfToken extends TextToken
{
    final static IfToken __defaultInstance = new IfToken("if");

    public IfToken(final String s)
    {
        super(s);
    }

    public static IfToken getInstance()
    {
        return __defaultInstance;
    }
}
