package quabedex.base.enums;

/**
 * Sort direction.
 */
public enum SORT_DIRECTION
{
	ASC, DESC
}
