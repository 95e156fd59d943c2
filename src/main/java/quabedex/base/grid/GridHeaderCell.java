/*
 * Header cell with text that spans colspan columns and starts at one row; transposing moves the
 * cell and turns its column span into a row span.
 */
package quabedex.base.grid;

public class GridHeaderCell extends GridTextCell
{
    public int colspan;
    public int rowspan;

    public GridHeaderCell(int x, int y, String text, int colspan)
    {
        super(x, y, text);
        this.colspan = colspan;
        rowspan = 1;
        type = GC_HEADER;
    }

    @Override
    public String htmlDebug()
    {
        return "header " + super.htmlDebug();
    }

    /**
     * Adjust colspan and rowspan.
     */
    @Override
    public void transpose()
    {
        super.transpose();
        // The span moves to the other axis, e.g. colspan 2 becomes rowspan 2 and colspan 1.
        rowspan = colspan;
        colspan = 1;
    }
}
