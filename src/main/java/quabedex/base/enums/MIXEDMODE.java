package quabedex.base.enums;

/**
 * Interview mode of an ID in a mixed-mode survey.
 */
public enum MIXEDMODE
{
	undef, CAPI, CAWI, CATI
}
