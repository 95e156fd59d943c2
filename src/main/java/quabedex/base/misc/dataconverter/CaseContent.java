package quabedex.base.misc.dataconverter;

import java.util.HashMap;

/**
 * Content of one case. Content is stored in a HashMap in the format <VARNAME, VALUE>
 */

public class CaseContent
	extends HashMap<String, String>
	implements Comparable<CaseContent> // To sort caseconstents
{
	/**
	 * Equality and ordering look only at the casenumber, not at the stored values.
	 */
	private static final long	serialVersionUID	= 2545600403519128181L;

	// Casenumber identifying this case
	private String casenumber;

	public CaseContent(String casenumber) {
		super();

		this.casenumber = casenumber;
	}

	public String getCasenumber()
	{
		return this.casenumber;
	}

	public void setCasenumber(String casenumber)
	{
		this.casenumber = casenumber;
	}

	// Casenumber is key (needed for sorting and equality)
	@Override
	public boolean equals(Object obj)
	{
		// The casenumber must not be null for equals or compareTo.
		if ( !(obj instanceof CaseContent) )
			return false;

		return this.getCasenumber()
					.equals( ( (CaseContent)obj ).getCasenumber() );
	}

	@Override
	public int compareTo(CaseContent o)
	{
		// Plain string order, so "10" sorts before "9".
		return this.getCasenumber()
					.compareTo( o.getCasenumber() );
	}
}
