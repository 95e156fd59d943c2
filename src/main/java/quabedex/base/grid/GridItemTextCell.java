/*
 * Item text cell that adds an optional open text, an optional value label and a right flag to the
 * text and coordinates of its base class; the type is set to GC_ITEMTEXT after the base
 * constructor.
 */
package quabedex.base.grid;

/**
 * Text of an item, optionally with an open text and a value.
 * 
 * 
 */
public class GridItemTextCell extends GridTextCell
{
    private String open;
    private Integer valueLabel;
    private boolean right;

    public GridItemTextCell(int x, int y, String text, String open, Integer valueLabel, boolean right)
    {
        super(x, y, text);
        this.open = open;
        this.valueLabel = valueLabel;
        this.right = right;
        type = GC_ITEMTEXT;
    }

    public String getOpen()
    {
        return open;
    }

    @Override
    public String htmlDebug()
    {
        return "itemtext " + super.htmlDebug();
    }

    public boolean isValueLabel()
    {
        // A null value label means the item has no value.
        return valueLabel != null;
    }
    public int getValue()
    {
        // A missing value label reads as 0, so callers use isValueLabel to tell it from a real
        // value of 0.
        return valueLabel == null ? 0 : valueLabel;
    }
    
    public boolean isRight()
    {
        return right;
    }
}
