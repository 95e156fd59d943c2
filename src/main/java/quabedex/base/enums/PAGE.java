package quabedex.base.enums;

/**
 * Constants carry no data; the trailing comma after CONTENTFRAME is legal Java.
 */
public enum PAGE
{
	ADMINTEMPL, // general frame
	CONTENTFRAME, // generated html (including header frame)
}
