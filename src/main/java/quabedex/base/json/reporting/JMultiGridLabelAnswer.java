/*
 * Holds an answer to a multigrid question: an item label value, a label group index, open text,
 * and a list of JLabelAnswer entries that starts empty.
 */
package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * model of an answer set for multiple grid question
 * @see JLabelAnswer
 */
public class JMultiGridLabelAnswer extends JAnswer
{
	/**
	 * This class extends JAnswer rather than JLabelAnswer, so it declares its own openText and has
	 * no labelValue. Both ints are 0 until set.
	 */
	private int itemLabelValue;
	private int labelGroupIndex;
	private String openText;
	private List<JLabelAnswer> itemAnswers;
	
	public JMultiGridLabelAnswer()
	{
		itemAnswers = new LinkedList<>();
	}
	
	public int getItemLabelValue()
	{
		return itemLabelValue;
	}
	public void setItemLabelValue(int itemLabelValue)
	{
		this.itemLabelValue = itemLabelValue;
	}
	public String getOpenText()
	{
		return openText;
	}
	public void setOpenText(String openText)
	{
		this.openText = openText;
	}
	public List<JLabelAnswer> getItemAnswers()
	{
		return itemAnswers;
	}
	public void setItemAnswers(List<JLabelAnswer> itemAnswers)
	{
		this.itemAnswers = itemAnswers;
	}

	public int getLabelGroupIndex()
	{
		return labelGroupIndex;
	}

	public void setLabelGroupIndex(int labelGroupIndex)
	{
		this.labelGroupIndex = labelGroupIndex;
	}
	
}
