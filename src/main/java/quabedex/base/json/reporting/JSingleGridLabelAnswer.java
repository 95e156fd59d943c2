/*
 * Adds an item label value and a label group index to the label value and open text inherited from
 * JLabelAnswer. Both ints are 0 until set, which cannot be told apart from an explicit 0.
 */
package quabedex.base.json.reporting;

/**
 * model of an answer for a single grid 
 * @see JLabelAnswer
 */
public class JSingleGridLabelAnswer extends JLabelAnswer
{
	private int itemLabelValue;
	private int labelGroupIndex;
	
	public int getItemLabelValue()
	{
		return itemLabelValue;
	}
	public void setItemLabelValue(int itemLabelValue)
	{
		this.itemLabelValue = itemLabelValue;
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
