package de.jalvivan.q.translation.model;

/**
 * Plain holder pairing an imported string with the ORIGIN of its match.
 */
public class ImportedText
{
	public String text;

	/**
	 * <pre>
	 * how has this text been imported with respect to
	 * matching with existing texts
	 * </pre>
	 */
	public ORIGIN origin;

	public ImportedText(String text, ORIGIN origin)
	{
		this.text = text;
		this.origin = origin;
	}
}
