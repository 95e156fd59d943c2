package quabedex.base.enums;

/**
 * Which missing answers of a grid are reported as errors.
 */
public enum GRIDERRORTYPE
{
	nomissing, all
}
