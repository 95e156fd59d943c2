package quabedex.base.grid;

/**
 * Text from the anchor cell in the upper left corner of the grid area.
 * 
 * 
 */
public class GridAnchorCell extends GridTextCell
{
    private int span;

    public GridAnchorCell(int x, int y, String text, int span)
    {
        super(x, y, text);
        this.span = span;
        // Must follow the super call, because the GridTextCell constructor sets GC_TEXT and this
        // overwrites it.
        type = GC_ANCHOR;
    }

    @Override
    public String htmlDebug()
    {
        return "anchor " + super.htmlDebug();
    }

    public int getSpan()
    {
        return span;
    }
    
    public void setSpan(int span)
    {
        this.span = span;
    }
}
