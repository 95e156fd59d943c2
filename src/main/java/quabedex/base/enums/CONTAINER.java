package quabedex.base.enums;

/**
 * Orientation of a screen container.
 */
public enum CONTAINER
{
	row, column
}
