/*
 * Holds one shared text token built from "flt"; getInstance returns that same object on every
 * call.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.TextToken;

public class FilterToken extends TextToken {

    final static FilterToken __defaultInstance = new FilterToken("flt");

    public FilterToken(String s) {
        super(s);
    }

    public static FilterToken getInstance() {
        return __defaultInstance;
    }
}
