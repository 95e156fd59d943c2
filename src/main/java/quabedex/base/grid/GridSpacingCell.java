package quabedex.base.grid;

/**
 * A spacing cell in a grid (empty, but meaningful for input layouting).
 * 
 * 
 */
public class GridSpacingCell extends GridCell
{
    public GridSpacingCell(int x, int y)
    {
        super(x, y);
        // Replaces the GC_EMPTY default, so layouting can tell spacing from plain empty cells.
        type = GC_SPACING;
    }

    @Override
    public String htmlDebug()
    {
        return "space " + super.htmlDebug();
    }
}
