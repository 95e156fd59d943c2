/*
 * Base for cells with text; it stores the text, puts it before the coordinates in debug output and
 * sets GC_TEXT, which subclasses overwrite.
 */
package quabedex.base.grid;

/**
 * Abstract class for all cells with text.
 * 
 * 
 */
public abstract class GridTextCell extends GridCell
{
    private String text;

    public GridTextCell(int x, int y, String text)
    {
        super(x, y);
        this.text = text;
        type = GC_TEXT;
    }

    public String getText()
    {
        return text;
    }
    
    @Override
    public String htmlDebug()
    {
        return text + " " + super.htmlDebug();
    }

}
