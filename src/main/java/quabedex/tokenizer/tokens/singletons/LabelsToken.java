/*
 * Keeps one shared text token built from "labels"; getInstance hands out that same object on every
 * call.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class LabelsToken extends TextToken {

    final static LabelsToken __defaultInstance = new LabelsToken("labels");

    public LabelsToken(String s) {
        super(s);
    }

    public static LabelsToken getInstance() {
        return __defaultInstance;
    }
}
