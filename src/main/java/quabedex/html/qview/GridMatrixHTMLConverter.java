/*
 * Renders a GridMatrix as HTML table lines appended to a StringList. convert writes the table open
 * tag and a colgroup with one col per column kind. For each row it writes a tr with an optional
 * height and cycling bgcolor, then one string per cell chosen by the cell's type code, then the
 * closing tags. Subclasses must supply getInput and may override any other cell or tag method. The
 * document and matrix name are stored in fields during convert so the cell methods can use them.
 */
package quabedex.html.qview;

import quabedex.base.StringList;
import quabedex.base.grid.GridAnchorCell;
import quabedex.base.grid.GridCell;
import quabedex.base.grid.GridFooterCell;
import quabedex.base.grid.GridHeaderCell;
import quabedex.base.grid.GridItemTextCell;
import quabedex.base.grid.GridMatrix;
import quabedex.base.grid.GridTextCell;
import quabedex.interview.InterviewDocument;

public abstract class GridMatrixHTMLConverter
{
  /**
   * Set by convert before any cell is rendered; getItemText passes it to the open-text input
   * builder.
   */
  protected InterviewDocument interview;
  protected String name;

  /**
   * col1 to col3 are widths for column kinds 1 to 3, and height applies to rows of kind 2.
   * args.bgcol is updated on each row so cell renderers see the current row colour, or null when
   * colors is null.
   */
  public void convert(StringList dest, GridMatrix matrix, int col1, int col2, int col3, int height, StringList colors, boolean editable, GridParams args, InterviewDocument document)
  {
    name = matrix.getName();

    int maxX = matrix.getMaxX();
    int maxY = matrix.getMaxY();
    interview = document;

    dest.add(getTableTag(true));
    
    StringBuilder buf = new StringBuilder("<colgroup>");
    for (int x: matrix.getColumnX())
    {
      // Column kinds other than 1, 2 or 3 get width 0; kinds {1,2,2} with col1=200 and col2=50
      // give widths 200, 50, 50.
      int colw = (x == 1) ? col1 : (x == 2) ? col2 : (x == 3) ? col3 : 0;
      buf.append("<col width=").append(colw).append(">");
    }
    buf.append("</colgroup>");
    dest.add(buf.toString());
    
    int[] rows = matrix.getColumnY();

    // Both loops include maxY and maxX, so rows must hold at least maxY + 1 entries.
    for (int y = 0; y <= maxY; y++)
    {
      String p = (rows[y] == 2) ? " height=" + height : "";
      String current = null;
      if (colors != null)
      {
        // Colours cycle. With two colours and five rows the rows get c1, c2, c1, c2, c1. The list
        // is not reset at the start, so a later convert call continues from where the last one
        // stopped.
        if (!colors.hasNext())
          colors.reset();
        current = colors.next();
        p += " bgcolor=\"" + current + "\"";
      }
      args.bgcol = current;
      dest.add(getRowTag(p, true));

      for (int x = 0; x <= maxX; x++)
      {
        GridCell cell = matrix.getCell(x, y);
        // dispatch on the cell type code
        String result = cell.type == GridCell.GC_ANCHOR ? ("" + getAnchor(cell)) :
            	cell.type == GridCell.GC_EMPTY ? ("" + getEmpty(cell)) :
                cell.type == GridCell.GC_FOOTER ? ("" + getFooter(cell)) :
                  cell.type == GridCell.GC_HEADER ? ("" + getHeader(cell)) :
                    cell.type == GridCell.GC_IGNORE ? ("" + getIgnore(cell)) :
                      cell.type == GridCell.GC_INPUT ? ("" + getInput(cell, editable, args)) :
                        cell.type == GridCell.GC_ITEMTEXT ? ("" + getItemText(cell, args)) :
                          cell.type == GridCell.GC_LABELTEXT ? ("" + getLabelText(cell)) :
                            cell.type == GridCell.GC_SPACING ? ("" + getSpacing(cell)) :
                              cell.type == GridCell.GC_TEXT ? ("" + getText(cell)) : "";
        // Ignored cells and unknown type codes add an empty string, emitting no td at all.
        dest.add(result);
      }
      dest.add(getRowTag("", false));
    }
    dest.add(getTableTag(false));
  }

  protected String getAnchor(GridCell cell)
  {
    return "<td>" + ((GridAnchorCell) cell).getText() + "</td>";
  }

  protected String getFooter(GridCell cell)
  {
    GridFooterCell c = (GridFooterCell) cell;
    // colspan and rowspan come from the cell, so one footer can cover several grid positions.
    return "<td align=\"center\" colspan=\"" + c.colspan + "\" rowspan=\"" + c.rowspan + "\">" + c.getText() + "</td>";
  }

  protected String getHeader(GridCell cell)
  {
    GridHeaderCell c = (GridHeaderCell) cell;
    return "<td align=\"center\" colspan=\"" + c.colspan + "\" rowspan=\"" + c.rowspan + "\">" + c.getText() + "</td>";
  }

  protected String getItemText(GridCell cell, GridParams args)
  {
    // Transposed item text is centred, while label text is centred only when not transposed.
    String align = cell.transposed ? " align=\"center\"" : "";
    String open = ((GridItemTextCell) cell).getOpen();
    // An open-text input, sized by args, follows the item text only when the item has an open
    // value.
    String opn = open != null ? HTMLTools.htmlGetOpenTextInput(interview, open, args.openFieldSize, args.loRows, args.loCols) : "";
    return "<td" + align + "><span class=\"gitext\">" + ((GridTextCell) cell).getText() + "</span>" + opn + "</td>";
  }

  protected String getLabelText(GridCell cell)
  {
    return "<td" + (cell.transposed ? "" : " align=\"center\"") + "><span class=\"gltext\">" + ((GridTextCell) cell).getText() + "</span></td>";
  }

  protected String getText(GridCell cell)
  {
    return "<td>" + ((GridTextCell) cell).getText() + "</td>";
  }

  /**
   * col carries any attributes with their leading space, such as " height=20"; for the end tag it
   * is ignored.
   */
  protected String getRowTag(String col, boolean start)
  {
    String result = "<tr" + col + ">";
    if (!start)
      return "</tr>";
    return result;
  }

  protected String getCellTag(boolean start)
  {
    return start ? "<td>" : "</td>";
  }

  protected String getEmpty(GridCell cell)
  {
    // A non-breaking space gives the cell content instead of leaving it empty.
    return "<td>&nbsp;</td>";
  }

  protected String getIgnore(GridCell cell)
  {
    return "";
  }

  /**
   * Renders an input cell; editable and args are passed straight through from convert.
   */
  protected abstract String getInput(GridCell cell, boolean editable, GridParams args);

  protected String getSpacing(GridCell cell)
  {
    return "<td>&nbsp;</td>";
  }

  protected String getTableTag(boolean start)
  {
    String result = "<table border=0>";
    if (!start)
      return "</table>";
    return result;
  }

}
