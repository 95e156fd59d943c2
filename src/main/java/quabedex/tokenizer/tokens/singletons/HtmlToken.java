/*
 * Holds one shared text token created from "html"; getInstance hands out that single object on
 * every call.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class HtmlToken extends TextToken
{
    final static HtmlToken __defaultInstance = new HtmlToken("html");

    public HtmlToken(final String s)
    {
        super(s);
    }

    public static HtmlToken getInstance()
    {
        return __defaultInstance;
    }
    
}
