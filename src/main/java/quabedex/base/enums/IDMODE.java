package quabedex.base.enums;

import java.util.HashMap;

/** IDMODE=SINGLE|MULTI|TEST */
public enum IDMODE
{
    UNKNONWN,
    MULTI("m"),
    SINGLE("s"),
    TEST("t");

    // map to allow for a reverse lookup
    final static HashMap<String, IDMODE> __map = new HashMap<>();

    // the token string that can be found in the options
    private final String tokenString;

    /**
     * ctor
     * @param tokenString the token string used in the options
     */
    IDMODE(final String tokenString)
    {
        this.tokenString = tokenString;
    }

    /**
     * ctor
     */
    IDMODE()
    {
        // UNKNONWN uses its own name as its token, so "unknonwn" and "UNKNONWN" also resolve to
        // it.
        this.tokenString = this.name();
    }

    // static map initialization
    static
    {
        IDMODE[] data = IDMODE.values();
        for (IDMODE d:data)
        {
            final String str_token = d.getTokenString();
            // Each token is stored in both lower and upper case, so "m" and "M" both give MULTI;
            // mixed-case spellings are not keys.
            __map.put(str_token.toLowerCase(), d);
            __map.put(str_token.toUpperCase(), d);
        }
    }

    // getter
    public String getTokenString() { return tokenString; }

    /**
     * reverse lookup
     * @param tokenName string name says
     * @return appropriate IDMODE, or IDMODE.UNKNONWN if nothing was found
     */
    public static IDMODE find (final String tokenName)
    {
        // HashMap accepts a null key, so a null tokenName also returns UNKNONWN.
        IDMODE result = __map.get(tokenName);
        if ( result == null )
            return UNKNONWN;
        return result;
    }

}
