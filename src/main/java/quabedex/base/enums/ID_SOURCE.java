package quabedex.base.enums;

/**
 * Where the IDs of a survey are stored.
 */
public enum ID_SOURCE
{
	filesystem, database
}
