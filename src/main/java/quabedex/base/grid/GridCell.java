package quabedex.base.grid;

/**
 * One cell of a grid.
 * 
 * A two-dimensional {@link #x} and {@link #y} coordinate is built in for
 * convenience.
 * 
 * 
 */
public class GridCell
{
    /** anchor cell */
    public static final int GC_ANCHOR = 1;
    /** empty cell */
    public static final int GC_EMPTY = 2;
    /** header cell */
    public static final int GC_HEADER = 3;
    /** ignored cell (occupied by a span) */
    public static final int GC_IGNORE = 4;
    /** input button cell */
    public static final int GC_INPUT = 5;
    /** text of an item */
    public static final int GC_ITEMTEXT = 6;
    /** text of a real label cell */
    public static final int GC_LABELTEXT = 7;
    /** spacing cell */
    public static final int GC_SPACING = 8;
    /** other text cell */
    public static final int GC_TEXT = 9;
    /** column type definition, used in parsing */
    public static final int GC_COLUMNTYPE = 10;
    /** footer cell */
    public static final int GC_FOOTER = 11;
    
    /**
     * One of the GC_ constants. Subclass constructors overwrite the GC_EMPTY default after calling
     * super.
     */
    public int type;
    public int x;
    public int y;
    /** true once the cell has been transposed */
    public boolean transposed;

    public GridCell(int x, int y)
    {
        this.x = x;
        this.y = y;
        type = GC_EMPTY;
        transposed = false;
    }

    /**
     * Interchange first and second dimension.
     */
    public void transpose()
    {
        // Swaps x and y in place. Calling it twice restores the coordinates but leaves transposed
        // true.
        int aux = x;
        x = y;
        y = aux;
        transposed = true;
    }

    public String htmlDebug()
    {
        return "(" + x + "/" + y + ")";
    }

}
