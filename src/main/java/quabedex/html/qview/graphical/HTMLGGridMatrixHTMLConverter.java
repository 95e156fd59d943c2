/*
 * Renders a grid matrix as an HTML table, walking rows top to bottom and cells left to right and
 * emitting one string per tag or cell into the given list. Each cell type has its own rendering
 * method. The item-text and label-text methods record rows and columns that hold plain-text
 * (non-value) cells in textRows and textCols. getEmpty reads those lists to style blank cells, so
 * an empty cell only sees rows and columns recorded by cells rendered before it. The lists are
 * never cleared here, so entries persist across calls on the same instance.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.StringList;
import quabedex.base.grid.GridAnchorCell;
import quabedex.base.grid.GridCell;
import quabedex.base.grid.GridFooterCell;
import quabedex.base.grid.GridHeaderCell;
import quabedex.base.grid.GridInputCell;
import quabedex.base.grid.GridItemTextCell;
import quabedex.base.grid.GridLabelTextCell;
import quabedex.base.grid.GridMatrix;
import quabedex.base.grid.GridTextCell;
import quabedex.html.qview.GridParams;
import quabedex.html.qview.HTMLTools;
import quabedex.interview.InterviewDocument;

/**
 * converts a GridMatrix to HTML code
 */
public class HTMLGGridMatrixHTMLConverter {

    protected InterviewDocument interview;
    protected String name;
    // store rows that contain text-only item or label cells
    protected LinkedList<Integer> textRows = new LinkedList<Integer>();
    // store columns that contain text-only item or label cells
    protected LinkedList<Integer> textCols = new LinkedList<Integer>();

    /**
     * params must actually be an HTMLGGridParams, since it is cast unconditionally below. Output
     * is appended to ret in document order: the table open tag, then for each row a row open tag,
     * one entry per cell, and a row close tag, then the table close tag.
     */
    public void convert(StringList ret, GridMatrix matrix, GridParams params, InterviewDocument interview, boolean transpose, boolean showLabelValues) {
        name = matrix.getName();
        int maxX = matrix.getMaxX();
        int maxY = matrix.getMaxY();
        this.interview = interview;
        HTMLGGridParams gridParams = (HTMLGGridParams) params;

        ret.add(getTableTag(true, gridParams, transpose));
        for (int y = 0; y <= maxY; y++) {
            ret.add(getRowTag("", true));
            for (int x = 0; x <= maxX; x++) {
                // Types not matched below, and ignored cells, still add an empty string to ret, so
                // ret always gets exactly one entry per grid position.
                GridCell cell = matrix.getCell(x, y);
                // dispatch on the cell type code
                ret.add(cell.type == GridCell.GC_ANCHOR ? "" + getAnchor(cell) :
                        cell.type == GridCell.GC_EMPTY ? "" + getEmpty(cell) :
                                cell.type == GridCell.GC_FOOTER ? "" + getFooter(cell) :
                                        cell.type == GridCell.GC_HEADER ? "" + getHeader(cell) :
                                                cell.type == GridCell.GC_IGNORE ? "" + getIgnore(cell) :
                                                        cell.type == GridCell.GC_INPUT ? "" + getInput(cell, params, showLabelValues) :
                                                                cell.type == GridCell.GC_ITEMTEXT ? "" + getItemText(cell, params) :
                                                                        cell.type == GridCell.GC_LABELTEXT ? "" + getLabelText(cell) :
                                                                                cell.type == GridCell.GC_SPACING ? "" + getSpacing(cell) :
                                                                                        cell.type == GridCell.GC_TEXT ? "" + getText(cell) : "");
            }
            ret.add(getRowTag("", false));
        }
        // The transpose flag is irrelevant for the closing tag, which carries no classes.
        ret.add(getTableTag(false, gridParams, false));
    }

    /**
     * Anchor cells always span one column and use the anchor's own span as the row span.
     */
    protected String getAnchor(GridCell cell) {
        GridAnchorCell gridAnchor = (GridAnchorCell) cell;
        return "  " + HTMLTools.htmlGetTdTag(null, null, 1, gridAnchor.getSpan(), gridAnchor.getText(), HTMLTools.CSSClass.QANCHORTEXT);
    }

    /**
     * When the grid is transposed, the meaning of the lists swaps: a recorded row marks a label
     * line and a recorded column marks an item line. For example, untransposed, with row 3 and
     * column 1 recorded, the cell at x=1, y=3 gets the item-text class, then the label-text class.
     */
    protected String getEmpty(GridCell cell) {
        boolean transp = cell.transposed;
        String classes = "";
        if (transp == true) {
            if (textRows.contains((cell.y))) {
                classes += HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTLABELCELL) + " ";
            }
            if (textCols.contains((cell.x))) {
                classes += HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTITEMCELL) + " ";
            }
        } else {
            if (textRows.contains((cell.y))) {
                classes += HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTITEMCELL) + " ";
            }
            if (textCols.contains((cell.x))) {
                classes += HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTEXTLABELCELL) + " ";
            }
        }
        // Each class is appended with a trailing space, so trimming removes the last one; if no
        // class applied, the class attribute is omitted entirely.
        classes = classes.trim();
        String cl = classes.length() > 0 ? " class=\"" + classes + "\"" : "" + classes;
        return "  <td" + cl + ">&nbsp;</td>";
    }

    protected String getFooter(GridCell cell) {
        GridFooterCell gridFooter = (GridFooterCell) cell;
        return "  " + HTMLTools.htmlGetTdTag(null, null, gridFooter.colspan, gridFooter.rowspan, gridFooter.getText(), HTMLTools.CSSClass.QGRIDFOOTER);
    }

    protected String getHeader(GridCell cell) {
        GridHeaderCell gridHeader = (GridHeaderCell) cell;
        return "  " + HTMLTools.htmlGetTdTag(null, null, gridHeader.colspan, gridHeader.rowspan, gridHeader.getText(), HTMLTools.CSSClass.QGRIDHEADER);
    }

    protected String getInput(GridCell cell, GridParams params, boolean showLabelValues) {
        GridInputCell gridInput = (GridInputCell) cell;
        List<HTMLTools.CSSClass> classesList = new LinkedList<HTMLTools.CSSClass>();
        classesList.add(HTMLTools.CSSClass.QBUTTONCELL);
        if (gridInput.error) {
            classesList.add(HTMLTools.CSSClass.QGRIDERRORCELL);
        }
        String id = gridInput.getIdString();
        // The button image id combines the matrix name, "_b" and the cell's id string, so ids are
        // unique per matrix only if cell ids are.
        String button = HTMLTools.htmlGetImgTag(name + "_b" + id);
        // prefix the button with the zero-padded label value
        if (showLabelValues) {
            // The label value is zero-padded to maxLabelLength digits; with a length of 2 and a
            // value of 5 the content becomes "05 " followed by the image tag.
            button = String.format("%0" + gridInput.maxLabelLength + "d %s", gridInput.labelVal, button);
            classesList.add(HTMLTools.CSSClass.QVLABELCELL);
        }
        // The item, value and label-group attributes carry the cell's answer coordinates into the
        // markup.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("item", "" + gridInput.itemVal);
        attributes.put("value", "" + gridInput.labelVal);
        attributes.put("labelgroup", "" + gridInput.labelGroupIndex);
        return "  " + HTMLTools.htmlGetTdTag(attributes, button, null, classesList.toArray(new HTMLTools.CSSClass[0]));
    }

    protected String getItemText(GridCell cell, GridParams params) {
        GridItemTextCell gridItemText = (GridItemTextCell) cell;
        String open = gridItemText.getOpen();
        String text = gridItemText.getText();
        // An open-answer field is appended after the item text, sized from the shared grid params.
        if (open != null) {
            text = text.concat(" " + HTMLTools.htmlGetOpenTextInput(interview, open, params.openFieldSize, params.loRows, params.loCols));
        }
        HTMLTools.CSSClass tdClass = gridItemText.isRight() ? HTMLTools.CSSClass.QRIGHTITEMTEXTCELL : HTMLTools.CSSClass.QITEMTEXTCELL;
        Map<String, String> attributes = new HashMap<String, String>();
        // Plain-text items replace the left/right class chosen above and record their line for
        // getEmpty: the column when transposed, otherwise the row. Only value items get an item
        // attribute.
        if (!gridItemText.isValueLabel()) {
            tdClass = HTMLTools.CSSClass.QTEXTITEMCELL;
            if (gridItemText.transposed) {
                textCols.add(gridItemText.x);
            } else {
                textRows.add(gridItemText.y);
            }
        } else {
            attributes.put("item", "" + gridItemText.getValue());
        }
        return "  " + HTMLTools.htmlGetTdTag(attributes, text, null, tdClass);
    }

    protected String getLabelText(GridCell cell) {
        GridLabelTextCell gcl = (GridLabelTextCell) cell;
        HTMLTools.CSSClass tdClass = HTMLTools.CSSClass.QLABELTEXTCELL;
        // Mirrors getItemText with the axes swapped: a plain-text label records its row when
        // transposed and its column otherwise.
        if (gcl.isValueLabel() == false) {
            tdClass = HTMLTools.CSSClass.QTEXTLABELCELL;
            if (gcl.transposed) {
                textRows.add(gcl.y);
            } else {
                textCols.add(gcl.x);
            }
        }
        return "  " + HTMLTools.htmlGetTdTag(null, null, 1, 1, ((GridTextCell) cell).getText(), tdClass);
    }

    protected String getSpacing(GridCell cell) {
        return "  " + HTMLTools.htmlGetTdTag(null, null, 1, 1, "&nbsp;", HTMLTools.CSSClass.QGRIDSPACING);
    }

    protected String getText(GridCell cell) {
        // Unlike the other cell renderers, this adds no indentation and no class.
        return "<td>" + ((GridTextCell) cell).getText() + "</td>";
    }

    /**
     * get an opening/closing table tag; the opening tag gets the table class.
     * If transpose is set, the transposed class is added as a second class.
     *
     * @param opening  if true, get <table ...>, otherwise close with </table>
     * @param params   see {@link GridParams}
     * @param transpose whether the table is transposed.
     * @return an opening or closing table tag.
     */
    protected String getTableTag(boolean opening, HTMLGGridParams params, boolean transpose) {
        if (opening) {
            String classes = transpose ? HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTABLE, HTMLTools.CSSClass.TRANSPOSED) : HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QTABLE);
            return "<table class=\"" + classes + "\"" + ">\n";
        } else {
            return "</table>\n";
        }
    }

    /**
     * get an opening (with or without classes as <tr ...>) or closing </tr> tag.
     * @param attributes attributes (i.e., classes) to add
     * @param open <tr> if true, else </tr>.
     * @return a tag
     */
    protected String getRowTag(String attributes, boolean open) {
        // attributes is inserted directly after "<tr", so any non-empty value must start with a
        // space.
        String tag = "<tr" + attributes + ">";
        return open ? tag : "</tr>";
    }

    /**
     * get an opening (<td>) or closing (</td>) tag.
     * @param open    if true, get <td> else </td>
     * @return the tag
     */
    protected String getCellTag(boolean open) {
        String tag = "<td>";
        return open ? tag : "</td>";
    }


    /**
     * Ignored cells produce no markup at all.
     */
    protected String getIgnore(GridCell cell) {
        return "";
    }
}
