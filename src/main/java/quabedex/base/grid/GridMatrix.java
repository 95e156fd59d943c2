/*
 * Stores grid cells in an array indexed [x][y], with per-column and per-row type arrays and groups
 * of input cells. init allocates the arrays and must run before putCell, fill or transpose. fill
 * then replaces every gap with an empty cell, which transpose and htmlDebugString rely on since
 * they call a method on each cell. transpose swaps the array axes, the bounds and the two type
 * arrays together.
 */
package quabedex.base.grid;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds matrix information for grids. All cells get instances of {@link GridCell} (possibly {@link GridIgnoreCell} or
 * {@link GridSpacingCell}).
 * 
 * 
 */
public class GridMatrix
{
    public final static int COLUMN_ITEM = 1;
    public final static int COLUMN_BUTTON = 2;
    public final static int COLUMN_SPACE = 3;
    public final static int X_COLUMN = 1;
    public final static int Y_ROW = 2;

    private GridCell[][] matrix;
    private String name;
    private int[] columnsX;
    private int[] columnsY;
    private int maxX;
    private int maxY;
    private boolean multi;

    private List<List<GridInputCell>> inputCells;
    private List<GridInputCell> currentInputList;

    public GridMatrix(String name, boolean multi)
    {
        this.name = name;
        this.multi = multi;
        inputCells = new LinkedList<List<GridInputCell>>();
    }

    public void init(int maxX, int maxY)
    {
        // Bounds are inclusive, so maxX 3 and maxY 2 give a 4 by 3 array; the type arrays are
        // sized the same way.
        matrix = (GridCell[][]) Array.newInstance(GridCell.class, maxX + 1, maxY + 1);
        columnsX = new int[maxX + 1];
        columnsY = new int[maxY + 1];
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public int[] getColumnX()
    {
        return columnsX;
    }

    public int[] getColumnY()
    {
        return columnsY;
    }

    public boolean isMultiGrid()
    {
        return multi;
    }

    /**
     * Interchange columns and rows.
     */
    public void transpose()
    {
        // The new array is indexed [old y][old x], and each cell swaps its own coordinates, so a
        // cell at (2,5) lands in transp[5][2] with x 5 and y 2.
        GridCell[][] transp = new GridCell[maxY + 1][maxX + 1];

        for (int y = 0; y <= maxY; y++)
        {
            for (int x = 0; x <= maxX; x++)
            {
                GridCell gc = matrix[x][y];
                // A slot still null here throws NullPointerException, so fill must run first.
                gc.transpose();
                transp[y][x] = gc;
            }
        }
        matrix = transp;
        int auxMax = maxX;
        maxX = maxY;
        maxY = auxMax;
        // Column and row types swap with the axes, so columnsX keeps describing the first index.
        int[] auxArray = columnsX;
        columnsX = columnsY;
        columnsY = auxArray;
    }

    public String getName()
    {
        return name;
    }

    public int getMaxX()
    {
        return maxX;
    }

    public int getMaxY()
    {
        return maxY;
    }

    public GridCell getCell(int x, int y)
    {
        return matrix[x][y];
    }

    public void putCell(GridCell cell)
    {
        // Column type cells are not stored in the matrix: x picks the array (X_COLUMN or Y_ROW)
        // and y is the index, so GridColumnType(1, 3, COLUMN_BUTTON) sets columnsX[3]; any other x
        // is dropped.
        if (cell.type == GridCell.GC_COLUMNTYPE)
        {
            if (cell.x == X_COLUMN)
            { // column
                columnsX[cell.y] = ((GridColumnType) cell).colType;
            } else if (cell.x == Y_ROW)
            { // row
                columnsY[cell.y] = ((GridColumnType) cell).colType;
            }
        } else
        // not a column or row definition - store in matrix
        {
            // A later cell at the same position replaces the earlier one.
            matrix[cell.x][cell.y] = cell;
        }
    }

    public void putColumnX(int x, int type)
    {
        columnsX[x] = type;
    }

    public void putColumnY(int y, int type)
    {
        columnsY[y] = type;
    }

    public void fill()
    {
        for (int y = 0; y <= maxY; y++)
        {
            for (int x = 0; x <= maxX; x++)
            {
                // Only gaps are filled, with GC_EMPTY cells; cells already placed are kept.
                if (matrix[x][y] == null)
                {
                    matrix[x][y] = new GridCell(x, y); 
                }
            }
        }
    }
    

    public String htmlDebugString()
    {
        StringBuilder s = new StringBuilder("<table border=1>");
        // Table rows follow y and columns follow x, so the output shows the grid as laid out.
        for (int y = 0; y <= maxY; y++)
        {
            s.append("<tr>");
            for (int x = 0; x <= maxX; x++)
            {
                s.append("<td>").append(matrix[x][y].htmlDebug()).append("</td>");
            }
            s.append("</tr>");
        }
        s.append("</table>");
        return s.toString();
    }

    public void newInputList()
    {
        // newInputList must be called before addInputCell, since currentInputList is null until
        // then.
        currentInputList = new LinkedList<GridInputCell>();
        inputCells.add(currentInputList);
    }

    public void addInputCell(GridInputCell inputCell)
    {
        currentInputList.add(inputCell);
    }

    public List<List<GridInputCell>> getInputCells()
    {
        // Returns the list held by the matrix, groups in the order they were started.
        return inputCells;
    }
}
