package quabedex.base.grid;

/**
 * Text from a real label (allowing a real value for data input).
 * 
 * 
 */
public class GridLabelTextCell extends GridTextCell
{
    private boolean valueLabel;

    public GridLabelTextCell(int x, int y, String text, boolean valueLabel)
    {
        super(x, y, text);
        this.valueLabel = valueLabel;
        // Overwrites the GC_TEXT type set by GridTextCell, so it must follow the super call.
        type = GC_LABELTEXT;
    }

    @Override
    public String htmlDebug()
    {
        return "labeltext " + super.htmlDebug();
    }

    public boolean isValueLabel()
    {
        return valueLabel;
    }

}
