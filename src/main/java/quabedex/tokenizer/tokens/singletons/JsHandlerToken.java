/*
 * Holds a single shared text token made from "jshandler"; the public constructor still permits
 * other instances with any text.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class JsHandlerToken extends TextToken {

    final static JsHandlerToken __defaultInstance = new JsHandlerToken("jshandler");

    public JsHandlerToken(String s) {
        super(s);
    }

    public static JsHandlerToken getInstance() {
        return __defaultInstance;
    }
}
