package quabedex.base.json.reporting;

/**
 * a node of the routing tree: a block with children or a final block with its screen
 * @see JBlock
 * @see JFinalBlock
 */
public abstract class JAbstractBlock
{
	/**
	 * name of the routing node
	 */
	private String name;

	public void setName(String name)
	{
		this.name = name;
	}
}
