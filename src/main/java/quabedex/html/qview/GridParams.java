/*
 * Mutable settings that convert hands to cell renderers; bgcol changes per row.
 */
package quabedex.html.qview;

public class GridParams
{
  public String bgcol, ecol, hcol;
  public String jsHandler, jsSetColor, jsCheck, jsSingleCheck;
  public String qname;
  public int loRows, loCols;
  public int openFieldSize;
  public boolean highlightError;
}
