package quabedex.base.grid;

/**
 * Type of a column (either column or row).
 * 
 * 
 */
public class GridColumnType extends GridCell
{
    public int colType;

    /**
     * In GridMatrix.putCell, x picks the axis (X_COLUMN or Y_ROW) and y is the index.
     */
    public GridColumnType(int x, int y, int colType)
    {
        super(x, y);
        type = GC_COLUMNTYPE;
        this.colType = colType;
    }
}
