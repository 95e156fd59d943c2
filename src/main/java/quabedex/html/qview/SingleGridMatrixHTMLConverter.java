/*
 * Renders one cell of a single-choice grid as an HTML table cell holding a radio button, with
 * optional error colouring and mouse-over highlighting through the configured JavaScript
 * functions.
 */
package quabedex.html.qview;

import quabedex.base.grid.GridCell;
import quabedex.base.grid.GridInputCell;

public class SingleGridMatrixHTMLConverter extends GridMatrixHTMLConverter {

    @Override
    protected String getInput(GridCell gc, boolean hover, GridParams params) {
        String bgCol = params.bgcol;
        GridInputCell cell = (GridInputCell) gc;
        String handler = params.jsHandler != null ? "; " + params.jsHandler : "";
        // When the error colour applies, bgCol is switched to it as well, so mouse-out restores
        // the error colour.
        String ec = cell.error && params.highlightError ? "bgcolor=\"" + (bgCol = params.ecol) + "\"" : "";

        // The radio group name combines item value and label group index, so one choice is allowed
        // per item and group.
        String gname = this.name + "_" + cell.itemVal + "_" + cell.labelGroupIndex + HTMLTools.SGQ_POSTFIX;

        String id_name = "id_" + gname + "_" + cell.labelVal;
        String id = "b" + id_name;
        // Hover attributes are added only when both restore and hover colours exist; a click
        // checks the radio by its id, then runs any extra handler.
        String hoverAction = hover && bgCol != null && params.hcol != null
                ? "id=\"" + id_name + "\" onMouseOver=\"" + params.jsSetColor + "('" + id_name + "', '" + params.hcol + "')\" onMouseOut=\"" + params.jsSetColor + "('" + id_name + "', '" + bgCol + "')\" onClick=\"" + params.jsCheck + "('" + id + "')" + handler + "\""
                : "";
        String checked = cell.checked ? " checked" : "";
        return "<td align=\"center\" " + hoverAction + " " + ec + "><input type='radio' name='" + gname + "' id='" + id + "' value='" + cell.labelVal + "'" + checked + "></td>";
    }

}
