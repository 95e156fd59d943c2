package quabedex.base.enums;

/**
 * if a screen gets rendered (or whatever), the reason gets provided with this enum
 */
public enum SCREENRENDERREASON
{
	backwards,
	changelanguage,
	cobrowse,
	error,
	finished,
	other,
	postedit,
	proceed;

	/**
	 * True if this equals any given reason; with no arguments it returns false.
	 */
	public boolean is(SCREENRENDERREASON... reasons)
	{
		for (SCREENRENDERREASON reason : reasons)
		{
			if (this == reason)
				return true;
		}
		return false;

	}
}
