/*
 * Pairs a column number with a line of text in two public fields.
 */
package quabedex.base.colmap;

public class ColmapResult {
  public int col;
  public String line;

  public ColmapResult(int col, String line) {
      this.col=col;
      this.line=line;
  }
}
