package de.jalvivan.q.translation.model;

/**
 * See Text and ImportedText
 *
 */
public enum ORIGIN
{
	IMPORT_FULLMATCH, // import text matches existing text
	IMPORT_KEYMATCH, // import key is found but text has changed
	IMPORT_TEXTMATCH, // import text is found but key has changed
	DUPLICATE_AUTOFILL, // controlled duplication of translations
	TRANSLATE;

	/**
	 * True if this equals any argument; no arguments gives false.
	 */
	public boolean is(ORIGIN... origins)
	{
		for (ORIGIN origin : origins)
			if (this == origin) return true;
		return false;
	}
}
