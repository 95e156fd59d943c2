/*
 * Question types, resolved from script tokens through a map that holds each constant name in lower
 * and upper case; mixed case such as "SingleQ" finds nothing.
 */
package quabedex.base.enums;

import java.util.HashMap;

/**
 * enum for every type of survey questions
 */
public enum QTYPE
{
	ARRAY,
	BLOCK,
	COMPUTE,
	GROUP,
	MULTIQ,
	MULTIGRIDQ,
	NUMQ,
	OPENQ,
	PASSWORDQ,
	SCREEN,
	SINGLEQ,
	SINGLEGRIDQ,
	TEXTELEMENT,
	TEXTQ,
	UNKNOWN,
	UPLOADQ,
	unknown; // element not found

	static final HashMap<String, QTYPE> __map = new HashMap<>();

	static
	{
		for (QTYPE qtintern : QTYPE.values())
		{
			String cti = qtintern.name();
			__map.put(cti.toLowerCase(), qtintern);
			__map.put(cti.toUpperCase(), qtintern);
		}
	}

	/**
	 * passwdq needs its own case because its token differs from PASSWORDQ. Tokens that match no
	 * type give unknown.
	 */
	public static QTYPE map(SCRIPT_COMMAND astoken)
	{
		if (astoken == SCRIPT_COMMAND.passwdq)
			return QTYPE.PASSWORDQ;
		else
			return find(astoken.getTokenString());
	}

	public static QTYPE find(String name)
	{
		QTYPE intqtype = __map.get(name);
		if (intqtype == null)
			intqtype = QTYPE.unknown;
		return intqtype;
	}
}
