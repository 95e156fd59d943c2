package quabedex.base.enums;

import java.util.HashMap;

public enum COMPUTE_ACTION
{
    checkpassword,
    count,
    fits,
    hasduplicatevalues,
    hasmediaupload,
    max,
    num,
    numcoords,
    pow,
    regexp,
    round,
    size,
    strcmp,
    strlen,
    target,
    timessent,
    tomillis,
    xcoord,
    ycoord,
    unknown;

    // map to allow for a reverse lookup
    final static HashMap<String, COMPUTE_ACTION> __map = new HashMap<>();

    // static map initialization
    static
    {
        COMPUTE_ACTION[] data = COMPUTE_ACTION.values();
        for (COMPUTE_ACTION d:data)
            __map.put(d.name().toLowerCase(), d);
    }

    /**
     * reverse lookup
     * @param tokenName string name says
     * @return appropriate COMPUTE_ACTION, or COMPUTE_ACTION.unknown if nothing was found
     */
    public static COMPUTE_ACTION find (final String tokenName)
    {
        // The argument is not lower-cased, so callers must pass lower case; a null or unmatched
        // name returns unknown.
        COMPUTE_ACTION result = __map.get(tokenName);
        if ( result == null )
            return COMPUTE_ACTION.unknown;
        return result;
    }
}
