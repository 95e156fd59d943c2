package quabedex.base.enums;

import quabedex.base.misc.StringTools;

/** enumeration for gtc result files */
public enum GTC_RESULT
{
	html
	,exceloutashtml
	,officeexport
	,printfilepdf;

    /**
     * get file name (if existing) for handed over message
     * FILE="Contents_T4-DEFAULT-T4.xlsx";
     * @param msg the file info
     * @return Contents_T4-DEFAULT-T4.xlsx
     */
    public static String extractFilename(final String msg)
    {
        String result;

        if (StringTools.nullOrEmpty(msg))
            return null;

        // split at =, then remove trailing ;
        final String work = msg.trim();
        final int equalsPos = work.indexOf('=');
        final int semicolonPos = work.indexOf(';');
        // The result is null unless both '=' and ';' are present; the first occurrence of each is
        // used.
        if (equalsPos != -1 && semicolonPos != -1)
        {
            // take the text between = and ;, without quotes
            result = work.substring(equalsPos+1,semicolonPos);
            // The regex removes every double quote, e.g. FILE="Contents_T4-DEFAULT-T4.xlsx"; gives
            // Contents_T4-DEFAULT-T4.xlsx.
            result = result.replaceAll("\\\"","");
            result = result.trim();
        }
        else
            result = null;

        return result;
    }
}
