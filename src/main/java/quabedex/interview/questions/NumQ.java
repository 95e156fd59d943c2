/*
 * Numeric-entry question that creates one SingleValueVariable per value label, named
 * "<question>.<code>", and gathers them into a ReferenceArray that becomes the question's
 * variable. setValue checks raw input against a label's OpenNumFormat and stores the parsed
 * number. Failures are recorded in the shared valid/errorMsg state, and isValid reports them.
 * valid is only set true by setValid, which also clears all values, and only set false by
 * setValue, so setValid resets the state before a batch of setValue calls. createScript writes a
 * macro definition plus one call per exported label, and getReportData reads values back by array
 * position.
 */
package quabedex.interview.questions;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.interfaces.IScriptCreator;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JNumLabelAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.assertions.AssertionResultEntity;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.helpers.NumQInputEntity;
import quabedex.interview.helpers.OpenNumFormat;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.qarrays.ReferenceArray;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.interview.variables.named.SingleValueVariable;

public class NumQ extends LabeledQ implements IScriptCreator {

	public String errorMsg;
	public boolean valid;
	/**
	 * Keyed by "<question>.<code>", the same format setValue and getValueHolder build to look
	 * entries up.
	 */
	private HashMap<String, SingleValueVariable> variables;
	/**
	 * When false, an empty input string counts as a valid "no answer" in setValue.
	 */
	private boolean nomissing;
	private TextEntity noAnswerLabel;

	public NumQ(QTemplate template) throws Exception {
		super(template);
		String varName = getName();

		variables = new HashMap<String, SingleValueVariable>();
		ApplicationContext aC = interview.getApplicationContext();
		view = aC.createNumQView(this, template.getScreenProperties(), interview);

		nomissing = template.nomissing();
		noAnswerLabel = interview.getTextEntities().createTextEntity("_num_" + varName + "_na", interview.getNoAnswerLabel());

		// Without labels, no variables or reference array are created and the variables map stays
		// empty.
		if (labels == null)
			return;

		// create array of SingleValueVariable
		if (template.format() != null) {
			labels.setNumFormat(template.format(), true);
		}

		LinkedList<ValueLabel> labellist = labels.getValueLabelList();

		// The array is registered with this question as its script creator, so export of the whole
		// question goes through createScript.
		ReferenceArray refArr = new ReferenceArray(varName, interview, false);
		refArr.setScriptCreator(this);
		variable = refArr;
		interview.getVars().addVariable(variable);

		// Example: question "age" with label codes 1 and 2 yields variables "age.1" and "age.2",
		// added to the array under codes 1 and 2.
		for (ValueLabel lab : labellist) {
			int code = lab.code();
			String newVarName = varName + "." + code;
			SingleValueVariable var = new SingleValueVariable(newVarName, interview);
			OpenNumFormat format = lab.numFormat();
			// A label without a format gets no variable and no array entry; getReportData skips
			// the same labels so its positions stay aligned.
			if (format == null) {
				aC.syntaxErrorOnDebug("Question " + varName + ", label [" + lab + "]: num format missing");
				continue;
			}
			// The export format is derived from the label format's maximum digit count and its
			// pattern.
			AsciiFormatDescriptor asciiDescr = new AsciiFormatDescriptor(1, format.getMaxDigits(), format.getFormat().toPattern());
			var.setAsciiFormat(asciiDescr);
			interview.getVars().addVariable(var, true);
			variables.put(newVarName, var);

			refArr.add(code, var);
		}

	}

	@Override
	public void initConditions() {
		super.initConditions();

		ApplicationContext aC = interview.getApplicationContext();
		// Debug-only check: a simple datalist needs exactly one child label, and that label must
		// have an input field.
		if (aC.debug() && dlSimple) {
			boolean err = labels == null;
			if (!err) {
				List<LabelEntity> labels = this.labels.getChildren(false);
				err = labels.size() != 1;
				if (!err) {
					err = !labels.get(0).hasInputField();
				}
			}
			if (err) {
				aC.syntaxError("Datalist[simple] requires exactly 1 label with 'open'");
			}
		}
	}

	@Override
	public void clear() {
		super.clear();
		for (SingleValueVariable v : variables.values()) {
			v.clear();
		}
	}

	/**
	 * The xor passes when open text and numeric value are both present or both absent. It fails
	 * when only one of them is given, for example text typed but the number left missing. The
	 * assertion is named "<open>_qopnassrt".
	 */
	@Override
	public void addOpenAutoAssertions(String errormessage, String openVarName, int index) {
		// xor -> exactly one of both expressions must be true
		String expression = String.format(
			"(strlen(%s) ge 1) xor (%s.%d eq _missing) \"%s\"",
		    openVarName, getName(), index, errormessage);
		String assertName = openVarName + "_qopnassrt";

		assertions.add(new Assertion(assertName, expression, interview, Assertion.OWNER_QUESTION, getName(), Assertion.TYPE_STANDARD));
	}

	@Override
	public void isValid(AssertionResult r, int assertionLevel) {
		// A format error from setValue takes precedence, and the inherited assertions are only
		// evaluated when no such error exists.
		if (!valid) {
			r.setValid(false);
			r.entities.add(new AssertionResultEntity(errorMsg, Assertion.OWNER_QUESTION, getName()));
		}
		else {
			super.isValid(r, assertionLevel);
		}
	}

	@Override
	public GtcIncludeMeta createScript(VarIncSettings varIncSettings, StringList scriptlines, Colmap colmap, String varName, String prefix, boolean bUseFilter) {
		String help = getCombinedExportText();
		// Each exported label below calls this macro with its export name, label text, start
		// column and width.
		scriptlines.add(String.format("%s#macro #%s(&name, &title, &col, &width)", prefix, varName));

		scriptlines.add(String.format("%s  SingleQ &name = &col &width;", prefix));
		scriptlines.add(String.format("%s  text = \"%s\";", prefix, ParserTools.removeInvalidChars(help)));
		scriptlines.add(String.format("%s  title = \"&title\";", prefix));
		scriptlines.add(String.format("%s#endmacro", prefix));

		scriptlines.add("");

		GtcIncludeMeta varMeta = new GtcIncludeMeta();
		LinkedList<ValueLabel> labellist = labels.getValueLabelList();
		// index counts only labels that have a column.
		int index = -1;
		for (ValueLabel lab : labellist) {
			String newVarName = String.format("%s.%d", varName, lab.code());
			String exportVarName = getExportName(newVarName);
			// Labels with no column-map entry produce no script lines and do not advance index.
			ColmapEntry col = colmap.get(newVarName);
			if (col == null) {
				continue;
			}
			index++;
			int colstart = col.getStartColumn();
			int colwidth = col.getWidthPerValue();
			String indent = prefix;
			// add filter
			boolean bfltclose = false;
			if (bUseFilter) {
				ConditionNode flt = lab.getFlt();
				if (flt != null) {
					// set filter
					String fltstr = flt.getGTCScriptString();
					// help is reused here for the optional filter text; the macro text has already
					// been written with the combined export text.
					help = flt.getFltText() == null ? "" : " text \"" + flt.getFltText() + "\"";
					scriptlines.add(String.format("%ssetfilter %s%s = %s;", prefix, exportVarName, help, fltstr));
					bfltclose = true;
					indent = indent + "  ";
				}
			}
			// only the first entry gets an explicit start column, the others continue with '*'
			String widthstr = index == 0 ? "" + colstart : "*";
			String export = ParserTools.removeInvalidChars(lab.getExportLabel().toString());
			scriptlines.add(String.format("%s#%s(\"%s\" \"%s\" %s %d)", indent, varName, exportVarName, export, widthstr, colwidth));
			varMeta.getFormeans().add(exportVarName);
			varMeta.getChaptervars().put(exportVarName, this.getChapter());

			// An open input field is declared as its own variable named "<question>.<code>.open".
			if (lab.hasInputField()) {
				NamedVariable.addOpnDef2VarIncScript(scriptlines, prefix, getExportName(varName + "." + lab.code() + ".open"), varMeta, this.getChapter());
			}

			// Closing after the label call and the open-field definition keeps both inside the
			// filter block.
			if (bfltclose) {
				// close filter
				scriptlines.add(String.format("%sendfilter %s;", prefix, exportVarName));
			}
		}
		return varMeta;
	}

	public void setValid() {
		valid = true;
		errorMsg = null;
		// delete values
		variable.clear();
	}

	public boolean setValue(int code, String value, OpenNumFormat format, NumQInputEntity ne) {
		boolean valueSet = false;

		String varName = String.format("%s.%d", getName(), code);
		SingleValueVariable v = variables.get(varName);

		// The value is accepted if the format accepts it, or if it is empty while missing values
		// are allowed. For an empty string the holder is left untouched, so it stays as cleared by
		// setValid. Example: with nomissing false, "" returns true and leaves the value missing.
		// Input that fails the format returns false and sets valid to false.
		boolean formatvalid = format.isValid(value);
		if (formatvalid || (!nomissing && value.length() == 0)) {
			if (value.length() > 0)
				v.setValueHolder(new ValueHolder(format.getValue(value)));
			valueSet = true;
		}
		else {
			valid = false;
		}

		// Only the first failure's message is kept until setValid clears it.
		if (!valid && errorMsg == null) {
			errorMsg = format.message();
		}
		ne.valid = valueSet;
		return valueSet;
	}

	public String getNoAnswerLabel() {
		return noAnswerLabel.toString();
	}

	public ValueHolder getValueHolder(int code) {
		String varName = String.format("%s.%d", getName(), code);
		return variables.get(varName).getValueHolder();
	}

	@Override
	public void getVarList(List<NamedVariable> vl) {
		super.getVarList(vl);
		if (variables != null)
			vl.addAll(variables.values());
	}

	@Override
	public JQuestion getReportDefinition() {
		JQuestion jq = super.getReportDefinition();
		jq.setType("num");
		return jq;
	}

	@Override
	public void getReportData(List<JAnswer> al) {
		JMultiAnswer a = new JMultiAnswer();
		a.setQuestionName(getName());
		// Array positions are counted from 1 and advance only for labels that have a format,
		// mirroring the constructor. Missing values still consume a position.
		QArray q = (QArray) variable;
		LinkedList<ValueLabel> ll = labels().getValueLabelList();
		int index = 1;
		for (ValueLabel l : ll) {
			int code = l.code();
			if (l.numFormat() == null)
				continue;
			ValueHolder vh = q.getByIndex(index);
			if (!vh.isMissing()) {
				JNumLabelAnswer nla = new JNumLabelAnswer();
				nla.setLabelValue(code);
				nla.setNumValue(vh.getValue());
				if (l.hasInputField()) {
					// The open text is attached only if an open variable for this code exists.
					String opennum = getOpenName(code);
					Variable openvar = interview.getVariable(opennum);
					if (openvar != null) {
						nla.setOpenText(openvar.getText());
					}
				}
				a.getValues().add(nla);
			}
			index++;
		}
		al.add(a);
	}

	public String getDlAttr() {
		return dlAttr;
	}

	public String getDlFile() {
		return dlFile;
	}

	public int getDlLimit() {
		return dlLimit;
	}

	public boolean getDlDuplicates() {
		return dlDuplicates;
	}

	public boolean getDlSimple() {
		return dlSimple;
	}

	public boolean getDlMatchFromLineStart() {
		return dlMatchFromLineStart;
	}

	public TextEntity getDlHead1() {
		return dlHead1;
	}

	public TextEntity getDlHead2() {
		return dlHead2;
	}

	public TextEntity getDlNoResult() {
		return dlNoResult;
	}

	public HashMap<String, SingleValueVariable> getVariables() {
		return variables;
	}

	@Override
	public List<TextEntity> getQuestionSpecificTextEntities() {
		// Datalist headings, the no-result text and the no-answer label come first, followed by
		// the inherited entities.
		List<TextEntity> rlist = new LinkedList<TextEntity>();
		add(dlHead1, rlist);
		add(dlHead2, rlist);
		add(dlNoResult, rlist);

		add(noAnswerLabel, rlist);
		rlist.addAll(super.getQuestionSpecificTextEntities());
		return rlist;
	}

}
