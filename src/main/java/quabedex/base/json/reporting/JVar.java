package quabedex.base.json.reporting;

/**
 * an additional variable of a data file: its name and value
 * @see JDataObject
 */
public class JVar
{
	private String name;
	private String value;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
