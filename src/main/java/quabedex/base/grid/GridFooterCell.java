/*
 * Footer cell with text that spans colspan columns and starts at one row; transposing moves the
 * cell and turns its column span into a row span.
 */
package quabedex.base.grid;

public class GridFooterCell extends GridTextCell
{
    public int colspan;
    public int rowspan;

    public GridFooterCell(int x, int y, String text, int colspan)
    {
        super(x, y, text);
        this.colspan = colspan;
        rowspan = 1;
        type = GC_FOOTER;
    }

    @Override
    public String htmlDebug()
    {
        return "footer " + super.htmlDebug();
    }

    /**
     * Adjust colspan and rowspan.
     */
    @Override
    public void transpose()
    {
        super.transpose();
        // The span moves to the other axis, e.g. colspan 3 becomes rowspan 3 and colspan 1.
        rowspan = colspan;
        colspan = 1;
    }
}
