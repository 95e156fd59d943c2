/*
 * Lists browser families and versions, each with a fixed integer code, and sorts a User-Agent
 * header into one of them. getInstance lowercases the header and tests for markers in a fixed
 * order, reading the major version between the marker and the next dot where needed. Any parse
 * failure falls back to OTHER, and an empty header gives NA. getVarIncDescription turns all
 * constants into label lines built from those codes.
 */
package quabedex.base.enums;

import java.util.LinkedList;
import java.util.List;

/**
 * @ingroup OptionsVars
 * Enumeration of browsers and operating systems for
 * $INC.BROWSER(), values for CRITERIA, and for usage
 * in varinc26 and csvtables.
 */
public enum BROWSER
{
    /**
     * Codes are grouped in hundreds by family: Internet Explorer and Edge in the 100s, Firefox in
     * the 200s, Chrome in the 300s, then Opera, Safari and Chromium, with 997 to 999 for not
     * known, the app and other. The constructor describes them as the database and varinc value,
     * so renumbering one changes what stored values mean.
     */
    IE5(101)
    ,IE6(102)
    ,IE7(103)
    ,IE8(104)
    ,IE9(105)
    ,IE10(106)
    ,IE11(107)
    ,IE_EDGE(108)

    // allow for a bit of future compatibility
    ,IE_OTHER(199)

    // Firefox versions were collapsed into 15-35,36-40
    // and 41-45 for the INC and Criteria
    ,FF15_35(221)

    ,FF36(222)
    ,FF37(223)
    ,FF38(224)
    ,FF39(225)
    ,FF40(226)
    ,FF41(227)
    ,FF42(228)
    ,FF43(229)
    ,FF44(230)
    ,FF45(231)
    ,FF46(232)
    ,FF47(233)
    ,FF48(234)
    ,FF49(235)
    ,FF50(236)
    ,FF36_40(237)
    ,FF41_45(238)
    ,FF46_50(239)
    ,FF51(240)
    ,FF52(241)
    ,FF53(242)
    ,FF54(243)
    ,FF55(244)
    ,FF56(245)
    ,FF57(246)
    ,FF58(247)
    ,FF59(248)
    ,FF60(249)
    ,FF61(250)
    ,FF62(251)
    ,FF63(252)
    ,FF64(253)
    ,FF65(254)
    ,FF66(255)
    ,FF67(256)
    ,FF68(257)
    ,FF69(258)
    ,FF70(259)
    ,FF71(260)
    ,FF72(261)
    ,FF73(262)
    ,FF74(263)
    ,FF75(264)

    // firefox others (e.g. future versions)
    ,FF_OTHER(299)

    // Chrome version prior to 51 were collapsed into
    // 27-40,41-45 and 46-50
    ,CHROME27_40(314)
    ,CHROME41(316)
    ,CHROME42(317)
    ,CHROME43(318)
    ,CHROME44(319)
    ,CHROME45(320)
    ,CHROME46(321)
    ,CHROME47(322)
    ,CHROME48(323)
    ,CHROME49(324)
    ,CHROME50(325)
    ,CHROME41_45(326)
    ,CHROME46_50(327)
    ,CHROME51(328)
    ,CHROME52(329)
    ,CHROME53(330)
    ,CHROME54(331)
    ,CHROME55(332)
    ,CHROME56(333)
    ,CHROME57(334)
    ,CHROME58(335)
    ,CHROME59(336)
    ,CHROME60(337)
    ,CHROME61(338)
    ,CHROME62(339)
    ,CHROME63(340)
    ,CHROME64(341)
    ,CHROME65((342))
    ,CHROME66(343)
    ,CHROME67(344)
    ,CHROME68(345)
    ,CHROME69(346)
    ,CHROME70(347)
    ,CHROME71(348)
    ,CHROME72(349)
    ,CHROME73(350)
    ,CHROME74(351)
    ,CHROME75(352)
    ,CHROME76(353)
    ,CHROME77(354)
    ,CHROME78(355)
    ,CHROME79(356)

    // chrome others (future versions)
    ,CHROME_OTHER(399)

    ,OPERA(400)

    ,SAFARI(500)

    // Chromium
    ,CHROMIUM(600)

    // not known
    ,NA(997)

    // Q-Android app
    ,Q_ANDROID(998)

    ,OTHER(999);

    // values
    private final int value;

    /**
     * ctor
     * @param value integer value of this enum for database and varinc
     */
    BROWSER(final int value)
    {
        this.value = value;
    }

    /**
     * Returns the numeric code, e.g. 108 for IE_EDGE, as opposed to the name that toString gives.
     */
    public int getValue() { return value; }

    /**
     * getInstance
     * @param userAgent request.getHeader("User-Agent")
     * @return appropriate enum
     */
    @SuppressWarnings("IfCanBeSwitch")
    public static BROWSER getInstance(final String userAgent)
    {
        try
        {
            // A missing or empty header yields NA, kept apart from OTHER, which covers headers
            // that are present but not recognised.
            if (userAgent == null || userAgent.length() == 0)
                return NA;

            // Exact, case-sensitive match before any trimming or lowercasing, so only the literal
            // header Q_ANDROID selects the app; " q_android" falls through to the browser tests.
            if (userAgent.equals(Q_ANDROID.name()))
                return Q_ANDROID; // Q-Android App

            // All later marker tests run on this lowercased copy, so every marker literal must be
            // lower case to match.
            final String ua = userAgent.trim().toLowerCase();

            int idx;
            int psn;

            // check for explorers
            idx = ua.indexOf("msie");
            // Example: for "mozilla/4.0 (compatible; msie 9.0; windows nt 6.1)" the text after
            // "msie " starts with "9.0", the part before the first dot is 9, and the result is
            // IE9.
            if ( idx != -1 )
            {
                // skip "msie " including the following blank
                psn = idx + "msie".length() + 1;
                String sub = ua.substring(psn);
                // If no dot follows, indexOf returns -1 and substring throws, and the outer catch
                // turns that into OTHER; a non-numeric version fails the same way in parseInt.
                final String majorVersion =  sub.substring(0, sub.indexOf('.'));
                int mV = Integer.parseInt(majorVersion);
                // Any major version outside 5 to 10, e.g. 4 or 11, yields IE_OTHER.
                switch(mV)
                {
                    case 5:     return IE5;
                    case 6:     return IE6;
                    case 7:     return IE7;
                    case 8:     return IE8;
                    case 9:     return IE9;
                    case 10:    return IE10;
                    default:    return IE_OTHER;
                }
            }

            // check for explorer 11 (Trident) ...
            idx = ua.indexOf("rv:");
            // Without the trident test, any agent with an rv: token would land here. Example:
            // "...trident/7.0; rv:11.0) like gecko" gives 11 and so IE11.
            if ( idx != -1 &&
                    ua.contains("trident"))
            {
                // the user agent can easily be spoofed as IE11,
                // we will therefore look for trident as well ...
                psn = idx + "rv:".length();
                String sub = ua.substring(psn);
                int mV = Integer.parseInt(sub.substring(0, sub.indexOf('.')));
                // A Trident agent with any other rv value, e.g. rv:12.0, counts as IE_OTHER.
                if ( mV != 11 )
                    return IE_OTHER; // something else?!?

                return IE11;
            }

            // check for IE EDGE ...
            idx = ua.indexOf("edge/");
            // This test must stay ahead of the chrome test, since an Edge agent string also
            // contains chrome.
            if ( idx != -1 )
            {
                psn = idx + "edge/".length();
                String sub = ua.substring(psn);
                int mV = Integer.parseInt(sub.substring(0, sub.indexOf('.')));
                // Only major version 12 maps to IE_EDGE; e.g. "edge/18.17763" gives IE_OTHER.
                if ( mV == 12 )
                    return IE_EDGE;
                return IE_OTHER;
            }

            // Both Opera tests precede the safari and chrome tests, since Opera agents that use
            // "opr/" also name Chrome and Safari.
            idx = ua.indexOf("opera");
            if ( idx != -1 )
                return OPERA;

            // newer opera versions use "opr/" in the user agent
            idx = ua.indexOf("opr/");
            if ( idx != -1 )
                return OPERA;

            idx = ua.indexOf("safari");
            // Chrome agents also mention safari, so the exclusions leave them for the chrome
            // branch; a plain Safari agent returns here without any version parsing.
            if ( idx != -1 && !ua.contains("chrome") && !ua.contains("chromium"))
                return SAFARI;

            // check for chrome
            idx = ua.indexOf("chrome");
            if ( idx != -1 )
            {
                // The +1 skips the separator after "chrome", typically the slash. For
                // "chrome/79.0.3945.88" the text before the first dot is 79, giving CHROME79.
                psn = idx + "chrome".length() + 1;
                String version = ua.substring(psn);
                version = version.substring(0, version.indexOf('.'));
                int mV = Integer.parseInt(version);

                // Versions 27 to 40, 41 to 45 and 46 to 50 collapse into range constants. The
                // default catches anything below 27 or above 79, e.g. 26 or 80, and yields
                // CHROME_OTHER. Case order in a switch does not matter, so the range cases after
                // default still match.
                switch(mV)
                {
                    case 27:case 28:case 29:case 30:case 31:case 32:case 33:case 34:case 35:case 36:case 37:case 38:case 39:case 40:
                        return CHROME27_40;

                    case 51:
                        return CHROME51;
                    case 52:
                        return CHROME52;
                    case 53:
                        return CHROME53;
                    case 54:
                        return CHROME54;
                    case 55:
                        return CHROME55;
                    case 56:
                        return CHROME56;
                    case 57:
                        return CHROME57;
                    case 58:
                        return CHROME58;
                    case 59:
                        return CHROME59;
                    case 60:
                        return CHROME60;
                    case 61:
                        return CHROME61;
                    case 62:
                        return CHROME62;
                    case 63:
                        return CHROME63;
                    case 64:
                        return CHROME64;
                    case 65:
                        return CHROME65;
                    case 66:
                        return CHROME66;
                    case 67:
                        return CHROME67;
                    case 68:
                        return CHROME68;
                    case 69:
                        return CHROME69;
                    case 70:
                        return CHROME70;
                    case 71:
                        return CHROME71;
                    case 72:
                        return CHROME72;
                    case 73:
                        return CHROME73;
                    case 74:
                        return CHROME74;
                    case 75:
                        return CHROME75;
                    case 76:
                        return CHROME76;
                    case 77:
                        return CHROME77;
                    case 78:
                        return CHROME78;
                    case 79:
                        return CHROME79;
                    default:
                        return CHROME_OTHER;

                    case 41:case 42:case 43:case 44:case 45:
                        return CHROME41_45;

                    case 46:case 47:case 48:case 49:case 50:
                        return CHROME46_50;
                }
            }

            // finally firefox / seamonkey
            // seamonkey also contains "firefox" in its user agent, so check it first ...
            idx = ua.indexOf("seamonkey");
            // Returning here keeps SeaMonkey, whose agent also contains "firefox", out of the
            // Firefox versions.
            if ( idx != -1 )
                return OTHER;

            // now check the normal firefox
            idx = ua.indexOf("firefox");
            if ( idx != -1 )
            {
                // Same parse as for Chrome: "firefox/45.0" yields 45.
                psn = idx + "firefox".length() + 1;
                String version = ua.substring(psn);
                version = version.substring(0, version.indexOf('.'));
                int mV = Integer.parseInt(version);

                // Versions 15 to 35, 36 to 40 and 41 to 45 map to range constants, and 46 to 75
                // map to single versions. Anything below 15 or above 75, e.g. 14 or 76, gives
                // FF_OTHER.
                switch(mV)
                {
                    case 15:case 16:case 17:case 18:case 19:
                    case 20:case 21:case 22:case 23:case 24:
                    case 25:case 26:case 27:case 28:case 29:
                    case 30:case 31:case 32:case 33:case 34:
                    case 35:
                        return FF15_35;

                    case 46:
                        return FF46;
                    case 47:
                        return FF47;
                    case 48:
                        return FF48;
                    case 49:
                        return FF49;
                    case 50:
                        return FF50;
                    case 51:
                        return FF51;
                    case 52:
                        return FF52;
                    case 53:
                        return FF53;
                    case 54:
                        return FF54;
                    case 55:
                        return FF55;
                    case 56:
                        return FF56;
                    case 57:
                        return FF57;
                    case 58:
                        return FF58;
                    case 59:
                        return FF59;
                    case 60:
                        return FF60;
                    case 61:
                        return FF61;
                    case 62:
                        return FF62;
                    case 63:
                        return FF63;
                    case 64:
                        return FF64;
                    case 65:
                        return FF65;
                    case 66:
                        return FF66;
                    case 67:
                        return FF67;
                    case 68:
                        return FF68;
                    case 69:
                        return FF69;
                    case 70:
                        return FF70;
                    case 71:
                        return FF71;
                    case 72:
                        return FF72;
                    case 73:
                        return FF73;
                    case 74:
                        return FF74;
                    case 75:
                        return FF75;
                    default:
                        return FF_OTHER;

                    case 36:case 37:case 38:case 39:case 40:
                        return FF36_40;

                    case 41:case 42:case 43:case 44:case 45:
                        return FF41_45;
                }
            }



            // No marker matched, e.g. for "curl/7.68.0", so a header that is present but
            // unrecognised counts as OTHER.
            return OTHER;
        }
        catch(Exception any)
        {
            // Any exception from substring or parseInt on a malformed version ends here, so
            // getInstance never throws and always returns a constant.
            return OTHER;
        }
    }

    /**
     * get the complete list of the INC-Labels
     * for browser
     * @return strings for the varinc
     */
    public static List<String> getVarIncDescription()
    {
        // Builds "labels=", then one line per constant in declaration order such as 101 "IE5",
        // then ";" as the closing line.
        final List<String> result = new LinkedList<>();
        result.add("labels=");
        for (BROWSER b:BROWSER.values())
            result.add(String.format("%d \"%s\"",b.value, b.name()));
        result.add(";");
        return result;
    }

    // convenience Methode
    @Override
    public String toString()
    {
        // Yields the constant name, e.g. IE_EDGE; the numeric code comes from getValue.
        return name();
    }


}
