/*
 * A time variable holding the current day-of-week number from QDate. Its export writes a SingleQ
 * column descriptor with fixed labels and registers the variable for counts and header, but not
 * for means.
 */
package quabedex.base.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.QDate;
import quabedex.base.StringList;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.textentries.TextEntity;

public class DayOfWeekVar extends TimeVar
{
  public DayOfWeekVar(String n, boolean utc, InterviewDocument script)
  {
    super(n, utc, script);
  }

  @Override
  protected void setValue()
  {
    QDate d = new QDate();
    val = d.getDayOfWeek();
  }

  @Override
  public GtcIncludeMeta createExportedInc(Colmap colmap, StringList incs)
  {
    // Returns null and adds nothing when the column map has no entry for this variable.
    final ColmapEntry e = colmap.get(name);
    if (e == null)
    {
      return null;
    }
    int start = e.getStartColumn();
    int width = e.getWidthPerValue();

    String extName = getExportName();
    incs.add("SingleQ " + extName + " = " + start + " " + width + ";");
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
    // The seven labels are fixed, from 1 for Sunday to 7 for Saturday, and are written whether or
    // not text or title exist.
    incs.add("labels=");
    incs.add("1 \"Sunday\"");
    incs.add("2 \"Monday\"");
    incs.add("3 \"Tuesday\"");
    incs.add("4 \"Wednesday\"");
    incs.add("5 \"Thursday\"");
    incs.add("6 \"Friday\"");
    incs.add("7 \"Saturday\"");
    incs.add(";");

    GtcIncludeMeta meta = new GtcIncludeMeta();
    meta.getForcounts().add(extName);
    meta.getForheader().add(extName);

    return meta;
  }
}
