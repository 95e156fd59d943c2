package quabedex.base.enums;

/**
 * Where a help text is shown: from the template, beside the title or beside the text.
 */
public enum HELPTEXT_POSITION
{
	template, title, text
}
