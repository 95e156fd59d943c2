package quabedex.base.enums;

/**
 * Direction of a quota count change.
 */
public enum COUNT_DIRECTION
{
	INC, DEC
}
