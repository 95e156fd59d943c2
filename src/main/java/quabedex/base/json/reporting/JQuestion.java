package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * model of a question
 */
public class JQuestion
{
	/**
	 * name of the question
	 */
	private String name;
	
	/**
	 * question text
	 */
	private String text;
	
	/**
	 * question title
	 */
	private String title;
	
	/**
	 * possible values:
	 * <ul>
	 * <li>text: no answer necessary
	 * <li>open: open text question
	 * <li>num: numeric entry
	 * <li>single: list of labels with one answer required
	 * <li> multi: list of checkboxes
	 * <li> multigrid: grid with multiple cells selectable
	 * <li> singlegrid: grid with one cell only to be selected
	 * </ul>
	 */
	private String type;
	
	public final static String cTEXT = "text";
	public final static String OPEN = "open";
	public final static String NUM = "num";
	public final static String SINGLE = "single";
	public final static String MULTI = "multi";
	public final static String MULTIGRID = "multigrid";
	public final static String SINGLEGRID = "singlegrid";
	
	private List<JValueLabel> labels;
	
	/**
	 * defined if grid type; set to null for text, open, num, single and multi
	 */
	private List<List<JValueLabel>> gridLabels;
	
	/**
	 * Both lists start empty, which suits grid types; setType removes the ones a type does not
	 * use.
	 */
	public JQuestion()
	{
		labels = new LinkedList<>();
		gridLabels = new LinkedList<>();
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getText()
	{
		return text;
	}
	public void setText(String text)
	{
		this.text = text;
	}
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public String getType()
	{
		return type;
	}
	/**
	 * Set the type before the labels: setType only nulls lists and never recreates them, so labels
	 * set earlier can be lost and a type changed later keeps the nulls.
	 */
	public void setType(String type)
	{
		this.type = type;
		// The match is case-sensitive; a null type throws NullPointerException, and grid or
		// unknown types leave both lists unchanged.
		switch (type)
		{
		case cTEXT:
		case OPEN:
			labels = null;
			gridLabels = null;
			break;
		case SINGLE:
		case NUM:
		case MULTI:
			gridLabels = null;
			break;
		}
	}
	public List<JValueLabel> getLabels()
	{
		return labels;
	}
	public void setLabels(List<JValueLabel> labels)
	{
		this.labels = labels;
	}

	public List<List<JValueLabel>> getGridLabels()
	{
		return gridLabels;
	}

	public void setGridLabels(List<List<JValueLabel>> gridLabels)
	{
		this.gridLabels = gridLabels;
	}
	
	
}
