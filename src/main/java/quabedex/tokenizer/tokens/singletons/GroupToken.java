/*
 * Holds a single shared text token made from "group"; further instances can still be built through
 * the constructor.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class GroupToken extends TextToken {
    
    final static GroupToken __defaultInstance = new GroupToken("group");
    
    public GroupToken(final String v) {
        super(v);
    }

    public static GroupToken getInstance() {
        return __defaultInstance;
    }
}
