package quabedex.base.enums;

/**
 * Property of a quota entity to sort by.
 */
public enum QUOTAFIELD
{
	current, description, name, target
}
