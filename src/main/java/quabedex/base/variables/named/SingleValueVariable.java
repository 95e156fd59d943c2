/*
 * Keeps a single value for a named variable in one ValueHolder. That value is read and written
 * through data strings and shown as text through an attached SingleQ, if one is set. For export it
 * writes include declarations: a SingleQ with the browser or OS code list for _browser and _os, a
 * plain Variable otherwise. It also collects the count, header and mean lists from the SYSVARS
 * flags.
 */
package quabedex.base.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.BROWSER;
import quabedex.base.enums.OS;
import quabedex.base.enums.SYSVARS;
import quabedex.base.enums.VARSTATE;
import quabedex.base.questions.SingleQ;
import quabedex.base.textentries.TextEntity;

public class SingleValueVariable extends NamedVariable
{
	/**
	 * The holder is created once in the constructor and never replaced; clear, setValue and
	 * setStringValue all act on it, and getValue hands out the same instance.
	 */
	private ValueHolder value;
	private SingleQ question = null;

	public SingleValueVariable(String varname, InterviewDocument interview)
	{
		super(varname, interview);
		value = new ValueHolder();
		clear();
	}

	@Override
	public ValueHolder getValue()
	{
		return value;
	}

	@Override
	public int getNum()
	{
		// Gives 0 or 1, since the variable holds at most one value.
		return value.isMissing() ? 0 : 1;
	}

	@Override
	public ValueHolder getMax()
	{
		// A missing value gives a new missing holder with 0.0; otherwise the live holder itself is
		// returned.
		return value.isMissing() ? new ValueHolder(0.0, VARSTATE.missing) : value;
	}

	@Override
	public void clear()
	{
		value.clear();
	}

	@Override
	public void setValue(ValueHolder vh)
	{
		value.set(vh);
	}

	@Override
	public String getText()
	{
		ValueHolder vh = getValue();
		// A SingleQ attached through setQuestion formats the value; without one the holder's own
		// toString is used.
		if (question != null)
			return question.getText(vh);
		return vh.toString();
	}

	@Override
	public String getValueString()
	{
		String s = value.dataString();
		return s;
	}

	@Override
	public void setStringValue(String value)
	{
		this.value.loadDataString(value);
	}

	public void setQuestion(SingleQ question)
	{
		this.question = question;
	}

	@Override
	public GtcIncludeMeta createExportedInc(Colmap colmap, StringList ouptutList)
	{
		// With no column map entry, nothing is written and null is returned.
		ColmapEntry colmapEntry = colmap.get(name);
		if (colmapEntry == null)
			return null;
		int start = colmapEntry.getStartColumn();
		// Despite its name, stop holds the width per value; it is written as the second number
		// after the start column.
		int stop = colmapEntry.getWidthPerValue();
		String export_name = getExportName();

		TextEntity text = getExportText();
		TextEntity title = getExportTitle();

		GtcIncludeMeta returnValue = null;
		try
		{
			// valueOf looks up the raw name, not the export name, and throws for any name that is
			// not a SYSVARS constant. That sends ordinary variables to the catch block below.
			SYSVARS sysVar = SYSVARS.valueOf(name);
			switch (sysVar)
			{
				case _browser:
				{
					ouptutList.add("SingleQ " + (export_name) + " = " + start + " " + stop + ";");
					if (text != null)
						ouptutList.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(text.toString())));
					if (title != null)
						ouptutList.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(title.toString())));
					for (String s : BROWSER.getVarIncDescription())
						ouptutList.add(s);
					break;
				}

				case _os:
				{
					ouptutList.add("SingleQ " + (export_name) + " = " + start + " " + stop + ";");
					if (text != null)
						ouptutList.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(text.toString())));
					if (title != null)
						ouptutList.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(title.toString())));
					for (String s : OS.getVarIncDescription())
						ouptutList.add(s);
					break;
				}

				default:
				{
					ouptutList.add("Variable " + (export_name) + " = " + start + " " + stop + ";");
					if (text != null)
						ouptutList.add(String.format("text=\"%s\";", ParserTools.removeInvalidChars(text.toString())));
					if (title != null)
						ouptutList.add(String.format("title=\"%s\";", ParserTools.removeInvalidChars(title.toString())));
				}
			}
			returnValue = new GtcIncludeMeta();
			// These lists are filled only for recognised system variables; the fallback path
			// returns null.
			if (sysVar.isForcount())
				returnValue.getForcounts().add(export_name);
			if (sysVar.isForheader())
				returnValue.getForheader().add(export_name);
			if (sysVar.isFormean())
				returnValue.getFormeans().add(export_name);
		}
		catch (Exception e)
		{
			// Reached for non-system names: only the bare declaration is written, without text or
			// title lines.
			ouptutList.add("Variable " + (export_name) + " = " + start + " " + stop + ";");
		}

		return returnValue;
	}

	@Override
	public boolean isAssignable()
	{
		return true;
	}
}
