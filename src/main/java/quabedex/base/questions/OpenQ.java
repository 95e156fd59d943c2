/*
 * Represents an open text question whose answer lives in a TextVar. The constructor must read the
 * coordinate settings before calling initStuff, because initStuff uses them to choose between a
 * plain text export and a coordinate export. The coordinate export has a counter plus x/y pairs,
 * each 4 columns wide. createScript follows the same split. In coordinate mode it writes SingleQ
 * definitions from the column map. Otherwise it delegates to NamedVariable.addOpnDef2VarIncScript.
 */
package quabedex.base.questions;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ParserTools;
import quabedex.base.QTemplate;
import quabedex.base.StringList;
import quabedex.base.assertions.Assertion;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.interfaces.IScriptCreator;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JOpenAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.TextVar;

/**
 * Open text question
 *
 */

public class OpenQ extends AnswerableQ implements IScriptCreator {
	private boolean openCoords;
	private int maxNumCoords;

	public OpenQ(QTemplate qt) {
		super(qt);

		openCoords = qt.isOpenCoords();
		maxNumCoords = qt.getMaxNumCoords();
		view = interview.getApplicationContext().createOpenQView(this, qt.getScreenProperties());
		initStuff(qt);

		// Answers become post-editable only in the interview's "opens" post-edit mode, and never
		// for UploadQ instances.
		if (interview.getPostEditMode() == POSTEDIT.opens && !(this instanceof UploadQ)) {
			postEditable = true;
		}
	}

	public boolean isOpenCoords() {
		return openCoords;
	}

	public int getMaxNumCoords() {
		return maxNumCoords;
	}

	@Override
	public void clear() {
		// Only the text variable is reset; super.clear is not called here.
		variable.clear();
	}

	@Override
	public GtcIncludeMeta createScript(VarIncSettings settings, StringList script, Colmap colmap, String vNamePrefix, String indent, boolean isStringType) {
		TextEntity exportLabel = this.getExportText();
		TextEntity exportTitle = this.getExportTitle();
		GtcIncludeMeta meta = new GtcIncludeMeta();

		// In coordinate mode, a missing column map entry makes the method return null; the plain
		// path always returns meta.
		if (this.isOpenCoords()) {
			ColmapEntry colmapEntry = colmap.get(vNamePrefix);

			if (colmapEntry == null) {
				return null;
			}

			int startColumn = colmapEntry.getStartColumn();
			int widthPerValue = colmapEntry.getWidthPerValue();
			int numValues = colmapEntry.getNumValues();
			String vName = getExportName(vNamePrefix + ".counter");
			script.add(String.format("%sSingleQ %s = %d %d;", indent, vName, startColumn, widthPerValue));
			// Columns advance by a fixed 4, the width set in initStuff, regardless of
			// widthPerValue. For example, a start of 50 places the counter at 50, p1.x at 54, p1.y
			// at 58 and p2.x at 62.
			startColumn += 4;
			if (exportLabel != null) {
				script.add(String.format("%stext=\"%s\";", indent, ParserTools.removeInvalidChars(exportLabel.toString())));
			}

			if (exportTitle != null) {
				script.add(String.format("%stitle=\"%s\";", indent, ParserTools.removeInvalidChars(exportTitle.toString())));
			}

			// Integer division drops the counter slot. For example, 7 values yield 3 x/y pairs.
			int jmax = numValues / 2;

			for (int j = 1; j <= jmax; j++) {
				String vNameX = getExportName(vNamePrefix + ".p" + j + ".x");
				String vNameY = getExportName(vNamePrefix + ".p" + j + ".y");
				script.add(String.format("%sSingleQ %s = %d %d;", indent, vNameX, startColumn, widthPerValue));
				startColumn += 4;
				script.add(String.format("%sSingleQ %s = %d %d;", indent, vNameY, startColumn, widthPerValue));
				startColumn += 4;
				// Each coordinate is registered for means and filed under this question's chapter.
				meta.getFormeans().add(vNameX);
				meta.getFormeans().add(vNameY);
				meta.getChaptervars().put(vNameX, getChapter());
				meta.getChaptervars().put(vNameY, getChapter());
			}
		} else {
			String vName = getExportName(vNamePrefix);
			NamedVariable.addOpnDef2VarIncScript(script, indent, vName, meta, getChapter());

			if (exportLabel != null) {
				script.add(String.format("%stext=\"%s\";", indent, ParserTools.removeInvalidChars(exportLabel.toString())));
			}

			if (exportTitle != null) {
				script.add(String.format("%stitle=\"%s\";", indent, ParserTools.removeInvalidChars(exportTitle.toString())));
			}
		}

		return meta;
	}

	@Override
	public JQuestion getReportDefinition() {
		JQuestion ret = super.getReportDefinition();
		ret.setType("open");
		return ret;
	}

	@Override
	public void getReportData(List<JAnswer> data) {
		JOpenAnswer ret = new JOpenAnswer();
		ret.setQuestionName(getName());
		ret.setText(variable.getText());
		data.add(ret);
	}

	/**
	 * Shared setup for subclasses. It adds the optional no-missing assertion at the front, creates
	 * the TextVar, and registers the variable and its export names.
	 */
	protected void initStuff(QTemplate qt) {
		String myName = getName();
		if (qt.nomissing()) {
			String assertionText = "num(" + myName + ") ge 1 \"" + qt.missingAlertMessage() + "\"";
			assertions.addFirst(new Assertion(myName + "_assrt_nomiss", assertionText, interview, 1, myName, 1));
		}

		variable = new TextVar(myName, interview);

		if (isOpenCoords()) {
			int q = getMaxNumCoords();
			// Each point takes an x and a y slot, plus one counter slot. For example, 3
			// coordinates give 7 slots of width 4 with fill "plot".
			int numValues = 2 * q + 1;
			variable.setAsciiFormat(new AsciiFormatDescriptor(numValues, 4, "plot", DATATYPE.m));
			interview.addVariable(variable);
			// These export names use the same .counter and .pN.x/.pN.y suffixes that createScript
			// emits.
			this.interview.addExportVarname(myName + ".counter");

			for (int j = 1; j <= numValues / 2; j++) {
				this.interview.addExportVarname(String.format("%s.p%d.x", myName, j));
				this.interview.addExportVarname(String.format("%s.p%d.y", myName, j));
			}
		} else {
			interview.addVariable(variable, true);
		}

		// Lets the variable call back into createScript when export scripts are produced.
		variable.setScriptCreator(this);
	}

	public String getText() {
		return variable.getText();
	}

	public void setText(String text) {
		variable.setText(text);
	}

	/**
	 * Returns a fresh empty list on every call.
	 */
	@Override
	List<TextEntity> getQuestionSpecificTextEntities() {
		return new LinkedList<>();
	}
}
