/*
 * Represents a time-of-day variable encoded as the long HHMMSS. A non-flex variable samples the
 * clock once at construction and again on each clear, while a flex variable re-reads the clock on
 * every getValueHolder call. CSV and JSON output temporarily switch flex off, so any value read
 * during that output returns the stored time. Export writes a numeric column definition from the
 * column map, plus optional text and title lines.
 */
package quabedex.interview.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.util.List;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.QDate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.IClearableVariable;
import quabedex.interview.variables.Variable;

public class TimeVar extends NamedVariable implements IClearableVariable {
	/**
	 * time value
	 */
	protected long val;

	/**
	 * flex=true means that every read to the variable content must
	 * re-evaluate current system time of day
	 */
	private boolean flex;

	public TimeVar(String varname, boolean flex, InterviewDocument ownerDocument) {
		super(varname, ownerDocument);
		// out format
		setAsciiFormat(new AsciiFormatDescriptor(1, 10, "0"));
		this.flex = flex;
		type = Variable.VARTYPE.TIME;
		// Non-flex variables capture the time now; flex ones wait until the first read.
		if (!this.flex) {
			setValue();
		}
	}

	@Override
	public String[] getCSVCells(String stringRep) {
		// Flex is forced off for the superclass call, so any getValueHolder it makes returns the
		// stored val instead of a fresh clock reading, and the flag is restored afterwards.
		boolean oldval = flex;
		flex = false;
		String[] cells = super.getCSVCells(stringRep);
		flex = oldval;
		return cells;
	}

	@Override
	public List<JsonDataEntity> getJsonDataEntities() {
		boolean oldval = flex;
		flex = false;
		List<JsonDataEntity> entities = super.getJsonDataEntities();
		flex = oldval;
		return entities;
	}

	@Override
	public ValueHolder getValueHolder() {
		if (flex) {
			// Each read of a flex variable overwrites val with the current time.
			setValue();
		}
		return new ValueHolder(val);
	}

	@Override
	public String getValueString() {
		ValueHolder vh = getValueHolder();
		return vh.dataString();
	}

	@Override
	public String getText() {
		return getValueString(); // integer
	}

	@Override
	public void setStringValue(String s) {
		// The string is taken as the HHMMSS integer, e.g. "93000" for 09:30:00.
		val = ParserTools.parseInt(s);
	}

	@Override
	public void clear() {
		// Clearing a fixed variable resamples the clock; on a flex variable it has no effect,
		// because the next read refreshes the value anyway.
		if (!flex) {
			setValue();
		}
	}

	@Override
	public GtcIncludeMeta createExportedInc(Colmap cm, StringList gesstabScriptLines) {
		ColmapEntry ce = cm.get(name);
		if (ce == null) {  // variable actually used in the exported qscript ?
			return null;
		}

		int startcol = ce.getStartColumn();
		int colwidth = ce.getWidthPerValue();
		// Unlike TextVar there is no alpha keyword, e.g. "Variable t1 = 5 10;".
		gesstabScriptLines.add("Variable " + getExportName() + " = "
				+ startcol + " " + colwidth + ';');
		TextEntity text = getExportText();
		TextEntity title = getExportTitle();
		if (text != null) {
			gesstabScriptLines.add(String.format("text=\"%s\";", ParserTools
					.removeInvalidChars(text.toString())));
		}
		if (title != null) {
			gesstabScriptLines.add(String.format("title=\"%s\";", ParserTools
					.removeInvalidChars(title.toString())));
		}
		return null;
	}
	
	/**
	 * access current time of day, write value to the val member.
	 */
	protected void setValue() {
		QDate cd = new QDate();
		// Encodes the time as HHMMSS, e.g. 14:05:09 gives 14*10000 + 5*100 + 9 = 140509.
		val = cd.getHour() * 10000L + cd.getMinute() * 100L
				+ cd.getSecond();
	}
}
