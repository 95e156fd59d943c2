/*
 * Time variable that holds the day of week from QDate and exports it as a single-choice question
 * with day-name labels. Export runs only for variables present in the column map. It writes a
 * SingleQ declaration, then optional text and title lines, then the label block. It returns
 * metadata that lists the export name for counts and header.
 */
package quabedex.interview.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.QDate;
import quabedex.interview.textentities.TextEntity;

public class DayOfWeekVar extends TimeVar
{
	
	public DayOfWeekVar(String name, boolean liveUpdate, InterviewDocument doc)
	{
		super(name, liveUpdate, doc);
	}
	
	@Override
	protected void setValue()
	{
		QDate now=new QDate();
		
		val=now.getDayOfWeek();
	}
	
	@Override
	public GtcIncludeMeta createExportedInc(Colmap colmap, StringList gesscode)
	{
		ColmapEntry colEntry=colmap.get(name);
		// Without a column-map entry nothing is written and null is returned, so callers must
		// handle null.
		if (colEntry!=null)
		{
			int startCol=colEntry.getStartColumn();
			int width=colEntry.getWidthPerValue();
			String xName=getExportName();
			
			// For start column 120 and width 1 this emits "SingleQ name = 120 1;", with the sys
			// prefix for system names.
			gesscode.add("SingleQ "+xName+" = "+startCol+" "+width+";");
			TextEntity txt=getExportText();
			TextEntity title=getExportTitle();
			if (txt!=null)
				gesscode.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(txt.toString())));
			if (title!=null)
				gesscode.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(title.toString())));
			
			// Codes 1 to 7 are labelled Sunday to Saturday; the value from getDayOfWeek must use
			// the same numbering for the labels to match.
			gesscode.add("labels=");
			gesscode.add("1 \"Sunday\"");
			gesscode.add("2 \"Monday\"");
			gesscode.add("3 \"Tuesday\"");
			gesscode.add("4 \"Wednesday\"");
			gesscode.add("5 \"Thursday\"");
			gesscode.add("6 \"Friday\"");
			gesscode.add("7 \"Saturday\"");
			gesscode.add(";");
			
			GtcIncludeMeta meta=new GtcIncludeMeta();
			meta.getForcounts().add(xName);
			meta.getForheader().add(xName);
			return meta;
		}
		
		return null;
	}
}
