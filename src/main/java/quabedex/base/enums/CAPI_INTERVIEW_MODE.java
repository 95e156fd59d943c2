package quabedex.base.enums;

/**
 * How a CAPI survey starts its interviews: from the sample or anonymously.
 */
public enum CAPI_INTERVIEW_MODE
{
	sample, anonymous
}
