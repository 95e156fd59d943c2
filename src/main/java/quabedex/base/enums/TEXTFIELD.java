package quabedex.base.enums;

/**
 * Text of a question used as its export text or title.
 */
public enum TEXTFIELD
{
	custom, title, text, htmlpretext, htmlposttext, prehelptext, posthelptext, preinterviewerhelptext, postinterviewerhelptext
}
