package quabedex.base.enums;

/**
 * Which occurrences of something a setting applies to.
 */
public enum OCCURENCE
{
	none, first, last, all
}
