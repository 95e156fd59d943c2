package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * a routing block
 */
public class JBlock extends JAbstractBlock
{
	/**
	 * nested list of routing blocks or final blocks
	 */
	private List<JAbstractBlock> children;

	/**
	 * Starts with no children; children may be JBlock or JFinalBlock, forming the routing tree.
	 */
	public JBlock()
	{
		super();
		children = new LinkedList<>();
	}
	
	public List<JAbstractBlock> getChildren()
	{
		return children;
	}

	public void setChildren(List<JAbstractBlock> children)
	{
		this.children = children;
	}	
}
