package quabedex.base.enums;

/** enumeration of storedata (/ip) names + parameters (:) */
public enum DATANAME
{
	BREAKCOUNT
	,COMPLETED
	,CQUOTA
	,CURRENT
	,CURRENTPATH
	,DECIMALSEPARATOR
	,DEFINES
	,ENDDATE
	,FOLLOWUPDEFFINISHCODE
	,FOLLOWUPPREVIOUSSCREEN
	,GROUPINGSEPARATOR
	,ID
	,INFO
	,LABELS
	,LRS
	,NEXTSCREENS
	,NUMSCREENSUBMITS
	,NUMSUBMITS
	,PBAR
	,PBAR1
	,PBAR2
	,RESPID
	,ROUTING
	,SAVEDATE
	,SCREENS
	,SENDINFOMAILONUPLOAD
	,SHOWNQS
	,SHOWNSCREENS
	,STARTDATE
	,SURVEYNAME
	,UNKNOWN
	,VARIABLES
	,WHITELIST
	,START;

    /**
     * get instance of an enum for a given string
     * @param token example: lrs
     * @return appropriate enum: LRS
     */
    public static DATANAME getInstance(final String token)
    {
        DATANAME ds;
        try
{
   // Lookup is case-insensitive, e.g. "lrs" gives LRS. A null token or an unmatched name throws
   // inside the try and yields UNKNOWN.
   ds = DATANAME.valueOf(token.toUpperCase());
}
  catch(final Exception any)
{
   ds = DATANAME.UNKNOWN;
}
        return ds;
    }
}
