/*
 * Sums elapsed milliseconds. The counter starts at zero, and last is set when the object is built.
 * Each update() adds the time since the previous mark and moves the mark. setStringValue loads a
 * stored total but leaves the mark unchanged. The export writes a plain Variable descriptor and
 * registers the variable only for means.
 */
package quabedex.base.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.text.DecimalFormat;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.textentries.TextEntity;

/* 
 * - determines total sum of active time in milliseconds.
 */

public class DurationVar extends NamedVariable
{
  private long counter; // in ms
  private long last;    // timemark in msecs

  public DurationVar(String _vname, InterviewDocument script)
  {
    super(_vname, script);
    setAsciiFormat(new AsciiFormatDescriptor(1, 30, "0"));
    counter = 0;
    last = System.currentTimeMillis();
  }

  /**
   * For example, last=1000 and now=1750 add 750 to counter and set last to 1750. Time passes
   * uncounted until this is called.
   */
  public void update()
  {
    long now = System.currentTimeMillis();
    counter += (now - last);
    last = now;
  }

  @Override
  public ValueHolder getValue()
  {
    return new ValueHolder(counter);
  }

  @Override
  public String getValueString()
  {
    // This pattern prints a whole count without grouping, so 123456 becomes "123456".
    return new DecimalFormat("0.#############").format(counter);
  }

  /*
   * we allow to set values from existing data
   */
  @Override
  public void setStringValue(String s)
  {
    // Replaces the accumulated total; a later update still adds the time since the last mark.
    counter = ParserTools.parseLong(s);
  }

  /*
   * returns the GESS interval descriptor, fitting to the NamedVariable.
   * 
   * example: Variable Total_dur = 3 14;
   */

  @Override
  public GtcIncludeMeta createExportedInc(Colmap colmap, StringList incs)
  {
    final ColmapEntry e = colmap.get(name);
    if (e == null)
    {
      return null;
    }
    int start = e.getStartColumn();
    int width = e.getWidthPerValue();

    String extName = getExportName();
    incs.add("Variable " + extName + " = " + start + " " + width + ";");
    TextEntity exportText = getExportText();
    TextEntity exportTitle = getExportTitle();

    if (exportText != null)
    {
      incs.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(exportText.toString())));
    }
    if (exportTitle != null)
    {
      incs.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(exportTitle.toString())));
    }
    // Only a means entry is made; no labels are written, so there are no counts or header.
    GtcIncludeMeta meta = new GtcIncludeMeta();
    meta.getFormeans().add(extName);
    return meta;
  }
}
