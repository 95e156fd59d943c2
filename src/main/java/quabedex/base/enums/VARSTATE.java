package quabedex.base.enums;

/**
 * State of a variable value.
 */
public enum VARSTATE
{
	missing, set
}
