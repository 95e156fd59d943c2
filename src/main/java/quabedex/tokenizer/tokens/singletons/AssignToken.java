/*
 * Fixed token for the '=' character. TokenConductorBase.perform adds the shared instance from
 * getInstance each time it reads '='. The overrides report type ASSIGN, text "=" and isAssign
 * true.
 */
package quabedex.tokenizer.tokens.singletons;

import quabedex.tokenizer.tokens.FinalToken;
import quabedex.tokenizer.tokens.Tok;

/**
 * An optimized token for the assign token.
 */
public class AssignToken extends FinalToken {

    final static AssignToken __defaultInstance = new AssignToken();

    public AssignToken() {}

    public static AssignToken getInstance() {
        return __defaultInstance;
    }

    @Override
    public Tok getTypeTok() {
        return Tok.ASSIGN;
    }

    public void print(final int ident) {
        print(ident, "= (assign)");
    }

    @Override
    public boolean isAssign() { return true; }

    @Override
    public String getText() {
        return "=";
    }
}
