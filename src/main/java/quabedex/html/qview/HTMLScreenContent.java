package quabedex.html.qview;

/**
 * One cell of the table template a container renders: the view shown in it and how many rows and
 * columns the cell spans (1 unless set).
 */
public class HTMLScreenContent {

    private final HTMLQView view;
    private int rowspan = 1;
    private int colspan = 1;

    public HTMLScreenContent(HTMLQView view)
    {
        this.view = view;
    }

    public HTMLQView getView()
    {
        return view;
    }

    public int getRowspan()
    {
        return rowspan;
    }

    public void setRowspan(int rowspan)
    {
        this.rowspan = rowspan;
    }

    public int getColspan()
    {
        return colspan;
    }

    public void setColspan(int colspan)
    {
        this.colspan = colspan;
    }
}
