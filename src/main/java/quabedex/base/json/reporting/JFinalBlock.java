package quabedex.base.json.reporting;

/**
 * routing end node
 * @see JInterview
 */
public class JFinalBlock extends JAbstractBlock
{
	/**
	 * the screen of this end node
	 */
	private JScreen screen;

	/**
	 * Null until setScreen is called; a final block has no children of its own.
	 */
	public JScreen getScreen()
	{
		return screen;
	}

	public void setScreen(JScreen screen)
	{
		this.screen = screen;
	}
	
}
