/*
 * Maps a block-start markup string to one of the action-block kinds by looking it up, lower-cased,
 * as a script command and collapsing that command onto a constant; empty input, no match or a
 * failing lookup all give UNKNOWN.
 */
package quabedex.base.enums;

import quabedex.base.misc.StringTools;

/** static constants A/B for name-tag-actionblocks. */
public enum ABTYPE
{
    START,
    TIMEOUT,
    RESUME,
    CMPL,
    CHANGELANGUAGE,
    BACK,
    INIT,
    PREASSERTION,
    CONTINUE,
    UNKNOWN;

    /**
     * get the AB type from the handed over
     * ${blockStart} / ${globalBlockStart} ...
     * @param markup ${blockStart}
     * @return or ABTYPE.UNKNOWN if nothing was found
     */
    public static ABTYPE getInstance(final String markup)
    {
        if (StringTools.nullOrEmpty(markup))
            return ABTYPE.UNKNOWN;

        SCRIPT_COMMAND scmd_find;

        // A lookup that throws is logged and treated like one that finds nothing, so the caller
        // still gets UNKNOWN rather than an exception.
        try
        {
            scmd_find = SCRIPT_COMMAND.find(markup.toLowerCase());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            scmd_find = null;
        }
        if (scmd_find == null)
            return ABTYPE.UNKNOWN; // nothing found

        // Global and local variants of back, init, preassertion and continue share one constant,
        // while the other five kinds have one case each.
        switch(scmd_find)
        {
            case backactionblock:
            case globalbackactionblock:
                return ABTYPE.BACK;

            case initactionblock:
            case globalinitactionblock:
                return ABTYPE.INIT;

            case preassertionactionblock:
            case globalpreassertionactionblock:
                return ABTYPE.PREASSERTION;

            case continueactionblock:
            case globalcontinueactionblock:
                return ABTYPE.CONTINUE;

            case startactionblock:
                return ABTYPE.START;

            case timeoutactionblock:
                return ABTYPE.TIMEOUT;

            case cmplactionblock:
                return ABTYPE.CMPL;

            case resumeactionblock:
                return ABTYPE.RESUME;

            case changelanguageactionblock:
                return ABTYPE.CHANGELANGUAGE;

            default:
                return ABTYPE.UNKNOWN; // nothing found
        }
    }
}
