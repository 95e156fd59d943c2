package quabedex.base.enums;

/**
 * Type of a stored data value: m (missing), t (text), s (single value), unknown.
 */
public enum DATATYPE
{
	m, t, s, unknown
}
