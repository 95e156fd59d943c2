/*
 * System variables, each carrying three fixed flags read through getters: forcount, forheader and
 * formean.
 */
package quabedex.base.enums;

/**
 * all available system variables
 */
public enum SYSVARS
{
	/**
	 * Constants given (true, true, false) are marked for count and header but not for mean.
	 */
	_breakcount(true, true, false),
	_browser(true, true, false),
	_caseid,
	_currentScreen,
	_currentCoBrowseScreen,
	/**
	 * _duration and _durationpp are the only constants marked for mean, and only for mean.
	 */
	_duration(false, false, true),
	_durationpp(false, false, true),
	_finishdate(true, true, false),
	_finished(true, true, false),
	_finishtime,
	_infomail,
	_infomailrecipient,
	_infomailsentts,
	_infomailsubject,
	_instantuploadsuccess,
	_ip,
	_jsessionid,
	_os(true, true, false),
	_quotaerrormsg,
	_randomid, // main id used during case-entry
	_respid, // always set if detected during case-entry
	_resume,
	_revivals(true, true, false),
	_startdate(true, true, false),
	_startdayofweek(true, true, false),
	_starttime,
	_surveyname,
	_uniquekey,
	_useragent,
	template1,
	template2,
	template3,
	template4,
	template5,
	template6,
	template7,
	template8,

	;
	private final boolean forcount;
	private final boolean forheader;
	private final boolean formean;

	/**
	 * Constants declared without arguments, such as _caseid or template1, get all three flags
	 * false.
	 */
	SYSVARS()
	{
		forcount=false;
		forheader=false;
		formean=false;
	}

	SYSVARS(boolean count, boolean header, boolean mean)
	{
		this.forcount = count;
		this.forheader = header;
		this.formean = mean;
	}

	public boolean isForcount()
	{
		return forcount;
	}

	public boolean isForheader()
	{
		return forheader;
	}

	public boolean isFormean()
	{
		return formean;
	}
}
