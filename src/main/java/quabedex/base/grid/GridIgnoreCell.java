package quabedex.base.grid;

/**
 * A ignored cell, e.g. occupied by a colspan or rowspan.
 * 
 * 
 */
public class GridIgnoreCell extends GridCell
{
    /**
     * Placeholder that keeps a position non-null where a span covers it.
     */
    public GridIgnoreCell(int x, int y)
    {
        super(x, y);
        type = GC_IGNORE;
    }

    @Override
    public String htmlDebug()
    {
        return "ignore " + super.htmlDebug();
    }
}
