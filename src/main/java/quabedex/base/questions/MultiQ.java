/*
 * Builds a multiple-choice question from a template. The constructor adds answer-count assertions
 * and creates the view. When labels exist, it also registers a QArray variable sized to the label
 * count plus the template's oversize margin, with an export width capped by the template's export
 * limit. createScript writes a MultiQ definition into the script, then a 0/1 dichotomy per value
 * label and a definition per open variable, collecting their names in GtcIncludeMeta.
 * getReportData turns each stored, labelled, non-missing answer into a report entry.
 */
package quabedex.base.questions;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.QTemplate;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.assertions.Assertion;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.interfaces.IScriptCreator;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JLabelAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.labelentities.ValueLabel;
import quabedex.base.qarrays.QArray;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;

/**
 * Multiple choice
 *
 */
public class MultiQ extends LabeledQ implements IScriptCreator {
	protected int colLen;
	protected int num;
	protected int startCol;
	/**
	 * Answer-count bounds copied from the interview; a minimum of 0 or less and a maximum of
	 * Integer.MAX_VALUE mean no bound.
	 */
	private int maxNumAnswers;
	private int minNumAnswers;
	private TextEntity invalidSingleMsg;

	public MultiQ(QTemplate qt) throws Exception {

		super(qt);

		ApplicationContext ctx = interview.getApplicationContext();

		String myName = getName();
		// This assertion requires at least one answer and goes to the front of the assertion list,
		// ahead of inherited ones.
		if (qt.nomissing()) {
			String assertionText = "num(" + myName.toString() + ") ge 1 \"" + qt.missingAlertMessage() + "\"";
			assertions.addFirst(new Assertion(myName + "_assrt_nomiss", assertionText, interview, 1, myName, 1));
		}

		this.view = ctx.createMultiQView(this, qt.getScreenProperties(), interview);

		maxNumAnswers = interview.maxNumAnswers();
		minNumAnswers = interview.minNumAnswers();
		String ge;
		String le;
		String myAss;
		// Each bound yields a clause only when set. For example, name Q3 with min 2 and max 5
		// gives "(num(Q3) ge 2) and (num(Q3) le 5)"; with only max 5 it gives "(num(Q3) le 5)".
		if (minNumAnswers > 0) {
			ge = String.format("(num(%s) ge %d)", myName, minNumAnswers);
		} else {
			ge = "";
		}

		if (maxNumAnswers < Integer.MAX_VALUE) {
			le = String.format("(num(%s) le %d)", myName, maxNumAnswers);
		} else {
			le = "";
		}

		if (ge.length() > 0) {
			if (le.length() > 0) {
				myAss = ge + " and " + le;
			} else {
				myAss = ge;
			}
		} else {
			myAss = le;
		}

		// With neither bound set, no assertion is added. Otherwise the combined clause is wrapped
		// with the interview's alert message, giving for example ((num(Q3) ge 2) and (num(Q3) le
		// 5)) "msg", and appended at the end.
		if (myAss.length() > 0) {
			String assertionText = String.format("(%s) \"%s\"", myAss, interview.missingAlertMessage());
			String assertionName = myName + "_num_answ_assrt";
			Assertion assertion = new Assertion(assertionName, assertionText, interview, 1, myName, 2);
			assertions.add(assertion);
		}

		if (labels != null) {
			List<ValueLabel> vls = labels.getValueLabelList();
			int myNumValueLabels = vls.size();
			// The array holds the labels plus spare slots, but export width is capped. For
			// example, 10 labels with oversize 5 gives 15 slots; with a multiexportlimit of 12,
			// the export format covers 12 values and a warning is issued.
			int maxSafetyNumLabels = myNumValueLabels + qt.oversize();
			int exportLimit;

			if (maxSafetyNumLabels > qt.multiexportlimit()) {
				exportLimit = qt.multiexportlimit();
				ctx.warningOnDebug(String.format("%s (%s)", Resources.texts.get("MSG_MULTIEXPORTLIMIT"), myName));
			} else {
				exportLimit = maxSafetyNumLabels;
			}

			AsciiFormatDescriptor afd = new AsciiFormatDescriptor(exportLimit, labels.colLen(), "0", DATATYPE.m);
			this.variable = new QArray(myName, maxSafetyNumLabels, interview, true);
			this.variable.setAsciiFormat(afd);
			this.variable.setScriptCreator(this);
			interview.addVariable(this.variable, true);
			// invalidSingleMsg is only assigned here, when labels exist.
			invalidSingleMsg = interview.invalidSingleMsg();
		}
	}

	/**
	 * Writes nothing and returns null when the column map has no entry for vNamePrefix.
	 */
	@Override
	public GtcIncludeMeta createScript(VarIncSettings settings, StringList script, Colmap colmap, String vNamePrefix, String indent, boolean isStringType) {
		GtcIncludeMeta meta = null;
		ColmapEntry colmapEntry = colmap.get(vNamePrefix);

		if (colmapEntry != null) {
			meta = new GtcIncludeMeta();
			int startColumn = colmapEntry.getStartColumn();
			int widthPerValue = colmapEntry.getWidthPerValue();
			int numValues = colmapEntry.getNumValues();
			// Total export width is the value width times the value count. For example, 15 values
			// of width 2 make 30, giving "MultiQ Q3 = 101 30 2;" for a start column of 101.
			int colLength = widthPerValue * numValues;
			TextEntity exportLabel = this.getExportText();
			TextEntity exportTitle = this.getExportTitle();
			String eName = this.getExportName(vNamePrefix);

			String mqString = String.format("%sMultiQ %s = %d %d %d;", indent, eName, startColumn, colLength, widthPerValue);
			script.add(mqString);

			if (exportLabel != null) {
				script.add(String.format("%stext=\"%s\";", indent, ParserTools.removeInvalidChars(exportLabel.toString())));
			}

			if (exportTitle != null) {
				script.add(String.format("%stitle=\"%s\";", indent, ParserTools.removeInvalidChars(exportTitle.toString())));
			}

			script.add(indent + "labels=");
			this.labels.createGESSScript(script, indent);
			script.add(indent + ";");
			script.add("");

			// SPSS exclusion for the multi variable itself follows isSpssExcludeMulti; the
			// per-code dichotomies below follow isSpssExcludeDicho.
			meta.add2nospss(eName, settings.isSpssExcludeMulti());
			List<ValueLabel> vls = labels().getValueLabelList();

			// For code 4 and export name Q3, this writes "if(4 in Q3) then Q3.spss.4 = 1 else
			// Q3.spss.4 = 0;" and a title line for Q3.spss.4 taken from the label's export text.
			for (ValueLabel vl : vls) {
				int code = vl.code();
				String dvName = String.format("%s.spss.%d", eName, code);
				String vipe = String.format("%sif(%d in %s) then %s = 1 else %s = 0;", indent, code, eName, dvName, dvName);
				script.add(vipe);
				String title = String.format("%stitle %s = \"%s\";", indent, dvName, ParserTools.removeInvalidChars(vl.getExportLabel().toString()));
				script.add(title);
				meta.add2nospss(dvName, settings.isSpssExcludeDicho());
			}

			script.add("");

			meta.getForcounts().add(eName);
			meta.getForheader().add(eName);
			meta.getChaptervars().put(eName, getChapter());

			// Each open variable is written under its own export name, in the same chapter as the
			// question.
			if (openVars != null) {
				for (NamedVariable openVar : openVars) {
					String openVarExportName = getExportName(openVar.name);
					NamedVariable.addOpnDef2VarIncScript(script, indent, openVarExportName, meta, getChapter());
				}
			}
		}

		return meta;
	}

	@Override
	public void clear() {
		// Resets the inherited state first, then empties the answer array.
		super.clear();
		variable.clear();
	}

	/**
	 * Requires the variable to be a QArray, which the constructor sets only when labels exist.
	 */
	public void addValue(ValueHolder vh) {
		((QArray) variable).addValue(vh);
	}

	public boolean hasValue(ValueHolder vh) {
		return variable.hasValue(vh);
	}

	public String invalidSingleMsg() {
		return invalidSingleMsg.toString();
	}

	@Override
	public JQuestion getReportDefinition() {
		JQuestion ret = super.getReportDefinition();
		ret.setType("multi");
		return ret;
	}

	public int getMaxNumAnswers() {
		return maxNumAnswers;
	}

	public int getMinNumAnswers() {
		return minNumAnswers;
	}

	/**
	 * The array is read 1-based, indices 1 to getNum(). Missing values and values with no matching
	 * label are skipped. The value is cast to int. Open text is attached only when the label has
	 * an input field and its open variable is found.
	 */
	@Override
	public void getReportData(List<JAnswer> data) {
		JMultiAnswer ret = new JMultiAnswer();
		ret.setQuestionName(getName());
		QArray qarray = (QArray) variable;
		int num = qarray.getNum();

		for (int i = 0; i < num; i++) {
			ValueHolder currentValue = qarray.getByIndex(i + 1);

			if (!currentValue.isMissing()) {
				int value = (int) currentValue.val;
				ValueLabel vl = labels().findValueLabel(currentValue);

				if (vl != null) {
					JLabelAnswer temp = new JLabelAnswer();
					temp.setLabelValue(value);

					if (vl.hasInputField()) {
						String openVarName = getOpenName(value);
						Variable openVar = interview.getVariable(openVarName);

						if (openVar != null) {
							temp.setOpenText(openVar.getText());
						}
					}

					ret.getValues().add(temp);
				}
			}
		}

		data.add(ret);
	}
}
