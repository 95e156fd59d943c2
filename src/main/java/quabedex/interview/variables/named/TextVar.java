/*
 * Stores a text variable as a plain String field, which feeds the value string, the length and a
 * numeric value when the text parses as a float. CSV and JSON output quote the text after turning
 * inner double quotes into single quotes. Export writes an alpha column definition taken from the
 * column map, plus optional text and title lines, and only when the column map has an entry for
 * this name.
 */
package quabedex.interview.variables.named;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.AsciiOpenDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.IValueHolderAssignable;
import quabedex.interview.variables.Variable;

public class TextVar extends NamedVariable implements IValueHolderAssignable {
	/**
	 * Starts empty, but setStringValue can store null, which is why getNum guards against null.
	 */
	protected String value = "";

	public TextVar(String varname, InterviewDocument ownerDocument) {
		super(varname, ownerDocument);
		asciiFormat = new AsciiOpenDescriptor(); // only open format supported
		type = Variable.VARTYPE.TEXT;
	}

	@Override
	public void setValueHolder(ValueHolder v) {
		// Any assigned ValueHolder is kept only as its string form.
		value = v.toString();
	}

	@Override
	public AsciiFormatDescriptor getDefaultAsciiFormat() {
		return new AsciiOpenDescriptor();
	}

	@Override
	public String[] getCSVHeader() {
		return new String[] { "@" + getExportName() };
	}

	@Override
	public String[] getCSVCells(String stringRep) {
		// Inner double quotes become single quotes so the cell's own quotes stay balanced.
		return new String[] { '\"' + stringRep.replaceAll("\"", "'") + '\"' };
	}

	@Override
	public List<JsonDataEntity> getJsonDataEntities() {
		List<JsonDataEntity> dataList = new ArrayList<JsonDataEntity>(1);
		String varname = getExportName();
		String str = getText().replaceAll("\"", "'");
		dataList.add(new JsonDataEntity(DATATYPE.t, varname, str));
		return dataList;
	}

	@Override
	public ValueHolder getValueHolder() {
		String s = getText();
		// Parses the text on each call, e.g. "42" gives 42.0 and "" gives a missing value.
		if (ParserTools.isValidFloat(s)) {
			return new ValueHolder(Double.parseDouble(s));
		}
		return ValueHolder.createWithMissing();
	}

	@Override
	public int getNum() {
		// A null value counts as length 0 instead of throwing.
		return (value == null) ? 0 : value.length();
	}

	@Override
	public String getText() {
		return value;
	}

	@Override
	public String getValueString() {
		return value;
	}

	@Override
	public void setStringValue(String s) {
		value = s;
	}

	@Override
	public void clear() {
		setStringValue("");
	}

	@Override
	public GtcIncludeMeta createExportedInc(Colmap cm,
			StringList gesstabScriptLines) {
		// Without a column map entry nothing is written, so unused variables leave no trace in the
		// script.
		ColmapEntry ce = cm.get(name);
		if (ce != null) { // variable actually used in the exported qscript ?
			int startcol = ce.getStartColumn();
			int colwidth = ce.getWidthPerValue();
			// Emits e.g. "Variable v1 = alpha 12 30;" for start column 12 and width 30.
			gesstabScriptLines.add("Variable " + getExportName() + " = alpha "
					+ startcol + " " + colwidth + ';');
			TextEntity text = getExportText();
			TextEntity title = getExportTitle();
			if (text != null) {
				gesstabScriptLines.add(String.format("text=\"%s\";",
						ParserTools
								.removeInvalidChars(text.toString())));
			}
			if (title != null) {
				gesstabScriptLines.add(String.format("title=\"%s\";",
						ParserTools.removeInvalidChars(title.toString())));
			}
		}
		// Returns null on both paths, unlike TextElement, which returns chapter metadata.
		return null;
	}
}
