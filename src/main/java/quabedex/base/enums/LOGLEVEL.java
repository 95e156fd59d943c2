package quabedex.base.enums;

/** enumeration for logging levels */
public enum LOGLEVEL
{
    ERROR  ('E'),
    INFO   ('I'),
    WARNING('W'),
    UNKNOWN('X');

    private final char shortcut;

    /**
     * ctor
     * @param shortcut E, I, W
     */
    LOGLEVEL(final char shortcut)
    {
        this.shortcut = shortcut;
    }

    /**
     * get the instance for a given shortcut
     * @param shortcut the shortcut character
     * @return either UNKNOWN or the found shortcut
     */
    public static LOGLEVEL getInstance(final char shortcut)
    {
        // This is a linear scan in declaration order and is case-sensitive, so 'e' gives UNKNOWN;
        // 'X' also yields UNKNOWN, through its own shortcut.
        for (LOGLEVEL ll:values())
        {
            if (shortcut == ll.getShortcut())
                return ll;
        }
        return UNKNOWN;
    }

    public char getShortcut() { return shortcut; }
}
