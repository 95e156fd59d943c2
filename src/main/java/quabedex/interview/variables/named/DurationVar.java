/*
 * Variable that accumulates elapsed wall-clock milliseconds. Each update call adds the time since
 * the previous update, or since construction, to a running counter. The counter is exported as a
 * plain numeric Variable that is listed for means. It can be restored from a stored string.
 */
package quabedex.interview.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.text.DecimalFormat;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.TextEntity;

public class DurationVar extends NamedVariable
{
	/**
	 * Total milliseconds accumulated so far.
	 */
	private long counter;
	/**
	 * Timestamp of the previous update, the reference point for the next increment.
	 */
	private long last;

	public DurationVar(String varname, InterviewDocument doc)
	{
		super(varname, doc);
		setAsciiFormat(new AsciiFormatDescriptor(1, 30, "0"));
		counter=0;
		// Timing starts at construction, so the first update counts from here.
		last=System.currentTimeMillis();
		type=VARTYPE.DURATION;
	}
	
	public void update()
	{
		long now=System.currentTimeMillis();
		// With last=1000 and now=1500, counter grows by 500 and last becomes 1500. The gap between
		// updates is always counted, even after setStringValue.
		counter+=now-last;
		last=now;
	}
	
	@Override
	public ValueHolder getValueHolder()
	{
		return new ValueHolder(counter);
	}
	
	@Override
	/* override (extract) to support large numbers */
	public String getValueString()
	{
		// Integral counter values print without a decimal point or exponent, e.g. 12345678901
		// stays "12345678901".
		return new DecimalFormat("0.#############").format(counter);
	}
	
	@Override
	public void setStringValue(String str)
	{
		// Throws NumberFormatException on non-integer input. It does not reset last, so the next
		// update still adds time since the previous update.
		counter=Long.parseLong(str);
	}

	@Override
	public GtcIncludeMeta createExportedInc(Colmap colmapping, StringList gesscode)
	{
		ColmapEntry colEntry=colmapping.get(name);
		if (colEntry!=null)
		{
			int startCol=colEntry.getStartColumn();
			int width=colEntry.getWidthPerValue();
			String xName=getExportName();
			gesscode.add("Variable "+xName+" = "+startCol+" "+width+";");

			TextEntity txt=getExportText();
			TextEntity title=getExportTitle();
			if (txt!=null)
				gesscode.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(txt.toString())));

			if (title!=null)
				gesscode.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(title.toString())));
			
			GtcIncludeMeta meta=new GtcIncludeMeta();
			// Registered for means rather than counts, since the value is a continuous duration.
			meta.getFormeans().add(xName);
			return meta;
		}
		return null;
	}
}
