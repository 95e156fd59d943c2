package quabedex.base.enums;

/**
 * State of an interview ID in the sample.
 */
public enum IDSTATE
{
	fresh, active, cancelled, finished, undef
}
