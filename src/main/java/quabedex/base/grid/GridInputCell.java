/*
 * Input cell for a radio button or check box, holding the item value, label group index and label
 * value that identify it, plus checked and error flags.
 */
package quabedex.base.grid;

/**
 * A cell for input fields (radio button or check boxes).
 * 
 * 
 */
public class GridInputCell extends GridCell
{
    public boolean checked;
    public int itemVal;
    public int labelVal;
    public int labelGroupIndex;
    public int maxLabelLength;
    public boolean single;
    public boolean error;

    public GridInputCell(int x, int y)
    {
        super(x, y);
        type = GC_INPUT;
    }

    @Override
    public String htmlDebug()
    {
        return "input " + super.htmlDebug() + " itemVal: " + itemVal + " labelIndex: " + labelGroupIndex + " labelVal: " + labelVal;
    }

    public String getIdString()
    {
        // The id joins the three values, e.g. itemVal 4, labelGroupIndex 0 and labelVal 2 give
        // id4_0_2.
        return "id" + itemVal + "_" + labelGroupIndex + "_" + labelVal;
    }
}
