/*
 * Holds a named text variable whose content lives in a TextEntity registered with the owner
 * document rather than in a plain string. Reads go through the entity's toString(), and writes go
 * through QTextList.reEvaluate, which may swap in a different entity. Length, the numeric value,
 * CSV and JSON output all derive from that current text. The export method writes the variable's
 * definition lines plus optional text and title lines into the include script and returns the
 * chapter mapping.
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
import quabedex.base.enums.DATATYPE;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.textentities.QTextList;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.IClearableVariable;
import quabedex.interview.variables.Variable;

public class TextElement extends NamedVariable implements IClearableVariable {
	/**
	 * the text as TextEntity
	 */
	private TextEntity text;

	public TextElement(String varname, InterviewDocument ownerDocument) {
		this(varname, ownerDocument, "", false);
	}

	public TextElement(String varname, InterviewDocument ownerDocument,
			boolean writeData) {
		this(varname, ownerDocument, "", writeData);
	}

	public TextElement(String varname, InterviewDocument ownerDocument,
			String defaulttext, boolean writeData) {
		super(varname, ownerDocument);
		type = Variable.VARTYPE.TEXTELEMENT;

		// A null default becomes "" so the entity always gets a string; the entity key is "te_"
		// plus the name, e.g. "q1" gives "te_q1".
		this.text = ownerDocument.getTextEntities().createTextEntity("te_"
				+ name, (defaulttext == null) ? "" : defaulttext);
		setAsciiFormat(null);
		setScriptCreator(null);

		this.writeData = writeData;
	}

	@Override
	public void clear() {
		// Clearing goes through setText, so the empty text takes the same reEvaluate path as any
		// other assignment.
		setText("");
	}

	@Override
	public AsciiFormatDescriptor getDefaultAsciiFormat() {
		return new AsciiOpenDescriptor();
	}

	@Override
	public GtcIncludeMeta createExportedInc(Colmap colmap, StringList includeStrings) {
		String exportName = getExportName(name);
		TextEntity text = getExportText();
		TextEntity title = getExportTitle();

		// The prefix is empty, so the lines come out unprefixed, e.g. text="Hello";.
		String pfx = "";
		GtcIncludeMeta gtcIncludeMeta = new GtcIncludeMeta();
		// update the chaptervars map
		gtcIncludeMeta.getChaptervars().put(exportName, chapter);
		// The definition lines are appended before the text and title lines, so those attribute
		// lines follow the definition they belong to.
		addOpnDef2VarIncScript(includeStrings, pfx, exportName, gtcIncludeMeta, chapter);
		if (text != null) {
			// Text and title lines are written only when present, each passed through
			// removeInvalidChars before being wrapped in double quotes.
			includeStrings.add(String.format("%stext=\"%s\";", pfx, ParserTools.removeInvalidChars(text.toString())));
		}
		if (title != null) {
			includeStrings.add(String.format("%stitle=\"%s\";",pfx, ParserTools.removeInvalidChars(title.toString())));
		}
		return gtcIncludeMeta;
	}

	@Override
	public int getNum() {
		// The count is the length of the current text in characters, e.g. "abc" gives 3; getSize
		// returns the same number.
		String s = getText();
		return (s.length());
	}

	@Override
	public int getSize() {
		return getNum();
	}

	@Override
	public String[] getCSVHeader() {
		return new String[] { "@" + getExportName() };
	}

	@Override
	public String[] getCSVCells(String stringRep) {
		// Inner double quotes become single quotes so the surrounding quotes stay balanced, e.g.
		// say "hi" becomes "say 'hi'".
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

	public String getDefString() {
		// Reads the entity through getText(true), whereas getText() below uses toString().
		return text.getText(true);
	}

	@Override
	public ValueHolder getValueHolder() {
		String s = getText();
		// A numeric value exists only if the text parses as a float, e.g. "3.5" gives 3.5 and
		// "abc" gives a missing value.
		if (ParserTools.isValidFloat(s)) {
			return new ValueHolder(Double.parseDouble(s));
		}
		return ValueHolder.createWithMissing();
	}

	@Override
	public String getValueString() {
		return getText();
	}

	@Override
	public String getText() {
		return text.toString();
	}

	@Override
	public void setText(String txt) {
		// reEvaluate may return a new entity; the field is replaced only in that case.
		TextEntity te = QTextList.reEvaluate(text, txt, interview);
		if (te != text) {
			text = te;
		}
	}

	@Override
	public void setTranslatable(boolean b) {
		if (text != null) {
			text.setToLrs(b);
		}
	}

	@Override
	public void setStringValue(String s) {
		setText(s);
	}
}
