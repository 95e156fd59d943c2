/*
 * Models a grid question where each value label is a row answered once per label group, keeping
 * one single-value variable per row and group named question.code.group. The constructor builds
 * these variables and registers them with the interview. It also puts them, per group, in a
 * reference array keyed by row code, and adds missing-answer assertions when the template forbids
 * missing answers. Setters, report export and the tabulation script all find a cell by rebuilding
 * that same name. createScript emits one macro per group plus a call per mapped row, and
 * getReportData turns answered cells into one multi-answer.
 */
package quabedex.base.questions;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.ParserTools;
import quabedex.base.QTemplate;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.assertions.Assertion;
import quabedex.base.assertions.ConditionalAssertion;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JSingleGridLabelAnswer;
import quabedex.base.labelentities.LabelEntity;
import quabedex.base.labelentities.ValueLabel;
import quabedex.base.qarrays.ReferenceArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.SingleValueVariable;
import quabedex.tokenizer.QSkriptTokenizer;
import quabedex.tokenizer.tokens.Token;

public class SingleGridQ extends GridQ
{
	/**
	 * Keyed by full variable name and created as a LinkedHashMap, so iteration in clearValues,
	 * getVarList and the returned map follows creation order: group by group, and row by row
	 * within a group.
	 */
	private HashMap<String, SingleValueVariable> variables;

	public SingleGridQ(QTemplate template) throws Exception
	{
		super(template);

		String questionname = this.getName();

		variables = new LinkedHashMap<String, SingleValueVariable>();

		view = interview.getApplicationContext().createSingleGridQView(this, template.getScreenProperties(), interview);
		// Without labels the question keeps an empty variable map and gets no assertions from
		// here; the view is already created above, so it exists in either case.
		if (this.labels == null)
			return;
		LinkedList<ValueLabel> vl = labels.getValueLabelList();
		for (int i = 0; i < labelGroups.size(); i++)
		{
			// Groups are numbered from 1 in every variable and array name, while labelGroups is
			// indexed from 0.
			int ii = i + 1;

			String groupName = String.format("%s.%d", questionname, ii);

			ReferenceArray ra = new ReferenceArray(groupName, interview, false);

			for (LabelEntity le : vl)
			{
				// type 2: value label
				if (le.getType() == 2)
				{
					ValueLabel vi = (ValueLabel)le;

					int itm = vi.code();

					// Example: question Q5, row code 3, second group (i = 1) gives Q5.3.2;
					// setValue, hasValue, getNum and getReportData rebuild this exact form.
					String varName = String.format("%s.%d.%d", questionname, itm, ii);

					SingleValueVariable var = new SingleValueVariable(varName, interview);

					// The field width comes from the current group's colLen, so each group can
					// have its own width.
					if (this.labels != null)
						var.setAsciiFormat(new AsciiFormatDescriptor(1, this.labelGroups.get(i).colLen(), "0"));

					var.setScriptCreator(this);

					interview.addVariable(var, true);
					variables.put(varName, var);
					ra.add(itm, var);

					// When missing answers are forbidden, each row and group gets a conditional
					// assertion; it is checked only when the row's shown variable equals 1, and it
					// then requires this cell to be non-missing.
					if (template.nomissing())
					{
						String shownVarName = getShownVarName(itm);
						String condt = shownVarName + " eq 1";
						Token[] ss = new QSkriptTokenizer(condt, null).getTokenArray();

						String mainCond = "(" + varName + " ne _missing)";

						String msg = interview.itemMissingAlertMessage();

						// Only the first @item is replaced, e.g. "Please answer @item" with row
						// text "Price" becomes "Please answer Price"; a message without the marker
						// is used unchanged.
						int x = msg.indexOf("@item");

						if (x > -1)
						{
							String s1 = msg.substring(0, x);
							String s2 = vi.text();
							x += "@item".length();
							String s5 = s1 + s2 + msg.substring(x);
							msg = s5;
						}

						{
							String assertionName = varName + "_assrt_nomiss";
							ConditionalAssertion assrt = new ConditionalAssertion(assertionName, ss, mainCond, msg, interview, 1, questionname, 1);
							// addFirst puts this check before assertions added earlier, and
							// because rows are processed in order, later rows end up ahead of
							// earlier ones.
							this.assertions.addFirst(assrt);
						}

						// The open-text check is added once per row with an input field, on the
						// first group only, reusing the same condition tokens and message; it
						// requires num of the row's open variable to be greater than 0.
						if (template.getGridopennomissing() && i == 0)
						{
							if (vi.hasInputField())
							{
								String openVarName = String.format("%s.%d.open", questionname, itm);
								String mainCond2 = String.format("(num(%s) gt 0)", openVarName);
								ConditionalAssertion assrt = new ConditionalAssertion(openVarName + "_assrt_nomiss", ss, mainCond2, msg,
										interview, 1, questionname, 1);
								this.assertions.addFirst(assrt);
							}
						}
					}

				}
			}

			// The array is registered only after all rows of the group have been added to it.
			interview.addVariable(ra);

		}
	}

	/**
	 * For each group, appends an assertion that passes exactly when the open text and the grid
	 * cell agree: text non-empty with the cell answered, or text empty with the cell missing.
	 * Example: value 4 in question Q5 with two groups checks Q5.4.1 and Q5.4.2. The cond string is
	 * placed as the quoted part after the expression.
	 */
	@Override
	public void addOpenAutoAssertions(String cond, String varName, int value)
	{
		for (int i = 1; i <= labelGroups.size(); i++)
		{
			String oe = String.format("(strlen(%s) gt 0 xor %s eq _missing) \"%s\"", varName, String.format("%s.%d.%d", this.getName(), value,
					i), cond);

			String aName = varName + "." + i + "_qopnassrt";

			Assertion a = new Assertion(aName, oe, interview, 1, this.getName(), 2);
			this.assertions.add(a);
		}

	}

	/**
	 * Emits tabulation script for every index from 1 to the size of the variable map; an index
	 * produces output only for rows whose name question.code.index has a colmap entry. The first
	 * mapped row of an index also emits the macro definition, using that row's width and label
	 * group index - 1. Every mapped row then emits a macro call. Each emitted export name is added
	 * to the counts, header and chapter lists of the returned meta.
	 */
	public GtcIncludeMeta createScript(VarIncSettings vis, StringList result, Colmap colmap, String qname, String indent,
			boolean withFilters)
	{
		String indent0 = indent;
		String qText = getCombinedExportText();

		GtcIncludeMeta gtcMeta = new GtcIncludeMeta();

		for (int i = 1; i <= variables.size(); i++)
		{
			boolean macro = true;

			for (ValueLabel vl : labels.getValueLabelList())
			{
				String varName = String.format("%s.%d.%d", getName(), vl.code(), i);

				ColmapEntry colmapEntry = colmap.get(varName);
				if (colmapEntry == null)
					continue;

				int startcol = colmapEntry.getStartColumn();
				int width = colmapEntry.getWidthPerValue();

				// macro stays true only until the first mapped row of this index, so the macro is
				// defined once and directly before its first call.
				if (macro)
				{
					{
						String s;
						s = String.format("%s#macro #%s.%d(&name &title &col)", indent, this.getName(), i);
						result.add(s);

						s = String.format("%s  SingleQ &name = &col %d;", indent, width);
						result.add(s);

						s = String.format("%s  text = \"%s\";", indent, ParserTools.removeInvalidChars(qText));
						result.add(s);

						s = String.format("%s  title = \"&title\";", indent);
						result.add(s);

						s = String.format("%s  labels =", indent);
						result.add(s);

						labelGroups.get(i - 1).createGESSScript(result, indent + "  ");

						s = String.format("%s  ;", indent);
						result.add(s);

						s = String.format("%s#endmacro", indent);
						result.add(s);
						result.add("");
					}

				}


				boolean filter = false;

				// A row with a filter condition has its call wrapped in setfilter and endfilter,
				// with the call indented two extra spaces; the text clause is left out when the
				// condition has no filter text.
				if (withFilters)
				{
					ConditionNode f = vl.getFlt();
					if (f != null)
					{
						String text;
						if (f.getFltText() == null)
							text = "";
						else
							text = " text " + "\"" + f.getFltText() + "\"";

						String s = String.format("%ssetfilter %s%s = %s;", indent, varName, text, f.getGTCScriptString());
						result.add(s);
						filter = true;
					}
				}

				String numCol;

				// only the first exported item gets an explicit start column
				if (!macro)
					numCol = "*";
				else
					numCol = "" + startcol;


				final String exportName = getExportName(varName);

				// Call arguments are the export name, the row's export label with invalid
				// characters removed, and the column chosen above.
				String s = String.format("%s#%s.%d(\"%s\" \"%s\" %s)", filter ? indent + "  " : indent0, getName(), i, exportName,
						ParserTools.removeInvalidChars(vl.getExportLabel().toString()), numCol);

				result.add(s);

				gtcMeta.getForcounts().add(exportName);
				gtcMeta.getForheader().add(exportName);
				gtcMeta.getChaptervars().put(exportName, getChapter());

				if (filter)
				{
					s = String.format("%sendfilter %s;", indent, varName);
					result.add(s);
				}

				macro = false;

			}
			result.add("");
			// Open-text variable definitions are written once, after the first index's calls, not
			// once per group.
			if (i == 1 && openVars != null)
			{
				for (final NamedVariable oVar : openVars)
				{
					String question = getExportName(oVar.name);
					NamedVariable.addOpnDef2VarIncScript(result, indent, question, gtcMeta, getChapter());
				}
				result.add("");
			}
		}

		return gtcMeta;
	}

	/**
	 * Resets the inherited state first, then every grid cell variable.
	 */
	public void clear()
	{
		super.clear();
		clearValues();
	}

	public void clearValues()
	{
		for (SingleValueVariable var : variables.values())
		{
			var.clear();
		}
	}

	/**
	 * gruppe is the 1-based group and labelValue the row code, matching the question.code.group
	 * name; a pair that was never created gives null from the map, so the call throws
	 * NullPointerException.
	 */
	public void setValue(int gruppe, int labelValue, ValueHolder vh)
	{
		String name = String.format("%s.%d.%d", this.getName(), labelValue, gruppe);

		SingleValueVariable var = this.variables.get(name);
		var.setValue(vh);

	}

	/**
	 * Same name lookup and precondition as setValue; compares the cell's current value with vh
	 * using equals.
	 */
	public boolean hasValue(int gruppe, int labelValue, ValueHolder vh)
	{
		String name = String.format("%s.%d.%d", this.getName(), labelValue, gruppe);

		SingleValueVariable var = this.variables.get(name);

		return var.getValue().equals(vh);
	}

	/**
	 * Returns 1 when the cell is answered and 0 when it is missing, so summing over cells counts
	 * answers.
	 */
	public int getNum(int gruppe, int labelValue)
	{
		String name = String.format("%s.%d.%d", this.getName(), labelValue, gruppe);

		SingleValueVariable var = this.variables.get(name);

		return var.getValue().isMissing() ? 0 : 1;
	}

	public void getVarList(List<NamedVariable> result)
	{
		// Grid variables follow the superclass's variables in the list, in creation order.
		super.getVarList(result);
		if (variables != null)
			result.addAll(variables.values());
	}

	/**
	 * Returns the live map, not a copy, so changes through it affect this question.
	 */
	public Map<String, SingleValueVariable> getSingleVariables()
	{
		return variables;
	}

	/**
	 * Adds one JMultiAnswer per call, walking groups and then rows; missing cells are skipped, so
	 * an unanswered grid still adds an answer with no values. Each entry holds the chosen value,
	 * the row code and the 1-based group. Open text is attached when the row has an input field
	 * and its open variable exists.
	 */
	@Override
	public void getReportData(List<JAnswer> report)
	{
		String qName = this.getName();

		final JMultiAnswer mlvj = new JMultiAnswer();
		mlvj.setQuestionName(qName);

		int groups = this.labelGroups.size();
		List<ValueLabel> labels = labels().getValueLabelList();
		for (int g = 1; g <= groups; g++)
		{
			for (ValueLabel label : labels)
			{
				int itemLabelValue = label.code();
				String varn = String.format("%s.%d.%d", getName(), itemLabelValue, g);
				ValueHolder vh = variables.get(varn).getValue();
				if (vh.isMissing())
					continue;
				// The cell's value is cast to int for the report.
				int labelValue = (int)vh.val;

				JSingleGridLabelAnswer slgla = new JSingleGridLabelAnswer();
				slgla.setLabelValue(labelValue);
				slgla.setItemLabelValue(itemLabelValue);
				slgla.setLabelGroupIndex(g);

				if (label.hasInputField())
				{
					String name = getOpenName(itemLabelValue);
					Variable var = interview.getVariable(name);
					if (var != null)
						slgla.setOpenText(var.getText());
				}
				mlvj.getValues().add(slgla);
			}
		}

		report.add(mlvj);
	}
}
