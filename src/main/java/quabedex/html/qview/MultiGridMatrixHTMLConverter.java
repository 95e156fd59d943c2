/*
 * Renders one multi-grid cell as a td containing a checkbox. The checkbox name is built from the
 * question name, the cell's item value, its label group index, the "mg" postfix and its label
 * value, and the cell's colour and script handlers come from the GridParams.
 */
package quabedex.html.qview;

import quabedex.base.grid.GridCell;
import quabedex.base.grid.GridInputCell;

public class MultiGridMatrixHTMLConverter extends GridMatrixHTMLConverter
{

@Override
protected String getInput( GridCell columnCell, boolean qedit, GridParams gp )
{
String curTDStyle = ""; 
String cellbgcol_cur = gp.bgcol;

GridInputCell gcell = (GridInputCell)columnCell;

// When an error cell is highlighted, the error colour becomes the cell background and is also the
// colour the mouse-out handler restores.
if ( gcell.error && gp.highlightError )
{curTDStyle = "bgcolor=\""+gp.ecol+"\"";
 cellbgcol_cur = gp.ecol;
}

// For name "q1", item 3, group 0 and label 2, this gives qname "q1_3_0mg", checkbox name
// "q1_3_0mg2", div id "id_q1_3_0mg_2" and button id "bid_q1_3_0mg_2".
String qname = name + "_" + gcell.itemVal + "_" + 
  gcell.labelGroupIndex + HTMLTools.MGQ_POSTFIX;

String divname = "id_" + qname + "_"+gcell.labelVal;
String name_i = qname + gcell.labelVal;
String buttonid = "b" + divname;

String mouseattr = "";

// Hover and click handlers are added only in edit mode when both a background colour and a
// highlight colour exist; single cells use jsSingleCheck, and the others use jsCheck.
if ( qedit && cellbgcol_cur != null && gp.hcol != null )
{
String codefun = gp.jsCheck;
if ( gcell.single ) codefun = gp.jsSingleCheck;

mouseattr = 
"id=\""+divname+"\" onMouseOver="+
"\""+gp.jsSetColor+"('" + divname + "', '" + gp.hcol + "')\" onMouseOut="+
"\""+gp.jsSetColor+"('" + divname + "', '" + cellbgcol_cur +"')\""+
   " onClick=\""+codefun+"('"+buttonid+"')\"";
}

String colstr = "";

String chk = (gcell.checked?" checked":"");

// Outside edit mode the checkbox gets no onClick handler.
String onCheck = ( !qedit )?colstr: 
gcell.single?" onClick=\""+gp.jsSingleCheck+"('"+buttonid+"')\"":" onClick=\""+gp.jsCheck+"('"+buttonid+"')\"";

String ret = "<td align=\"center\" " + mouseattr + " "+curTDStyle+">";

ret = ret + "<input type='checkbox' name='" + name_i + "' id='" + buttonid + "' value='" + 
  gcell.labelVal + "'" + colstr + chk + onCheck + ">";

return ret + "</td>";
}

}
