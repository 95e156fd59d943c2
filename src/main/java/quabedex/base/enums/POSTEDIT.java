package quabedex.base.enums;

/**
 * Which questions may be edited after the interview.
 */
public enum POSTEDIT
{
	none, opens, all
}
