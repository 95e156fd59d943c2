package quabedex.base.enums;

/**
 * How a routing node places its children.
 */
public enum NODE_POSITIONING
{
	random, sorted, fixed, unspecified
}
