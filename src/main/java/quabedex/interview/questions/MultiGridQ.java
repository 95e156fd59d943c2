/*
 * Models a grid question in which each item row can take several answers in each column group. The
 * constructor creates one answer array per item and group, keyed "name.code.group", plus one
 * reference array per group, and registers them all with the interview. setValue, hasValue and
 * getNum find arrays by that key, clear empties them and getVarList exposes them. createScript
 * writes one GESS macro per group and calls it once per item. getReportData reads the arrays back
 * into a JSON multi-answer and keeps only answers whose value belongs to that group's labels.
 */
package quabedex.interview.questions;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JLabelAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JMultiGridLabelAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.ConditionalAssertion;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.qarrays.ReferenceArray;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.QScriptTokenizer;
import quabedex.tokenizer.tokens.Token;

public class MultiGridQ extends GridQ
{

	/**
	 * Answer arrays keyed by "name.code.group". The LinkedHashMap keeps creation order (groups
	 * outer, items inner), and getVarList and clearValues follow that order.
	 */
	HashMap<String, QArray> variables = new LinkedHashMap<String, QArray>();

	public MultiGridQ(QTemplate template) throws Exception
	{
		super(template);

		ApplicationContext ctx = interview.getApplicationContext();
		String qname = this.getName();

		view = ctx.createMultiGridQView(this, template.getScreenProperties(), interview);

		// Without item labels no arrays and no assertions are created, so variables stays empty.
		if (labels == null)
			return;

		// die "Gruppe" im GRID
		int groupIndex = 0;
		for (LabelGroup grp : labelGroups)
		{
			// Groups are numbered from 1, so for question Q5 the second group's reference array is
			// named Q5.2.
			String refName = String.format("%s.%d", qname, ++groupIndex);
			ReferenceArray refArray = new ReferenceArray(refName, interview, true);

			// Array-Groesse
			int size = grp.getValueLabelList().size();

			// Each array holds one slot per label of the group, but the export format is capped at
			// multiexportlimit. For example, 12 group labels with a limit of 10 give arrays of
			// size 12 exported as 10 values, and a debug warning is issued.
			int max = size;
			if (size > template.multiexportlimit())
			{
				max = template.multiexportlimit();
				ctx.warningOnDebug(
						String.format("%s (%s)", Resources.getResourceString("MSG_MULTIEXPORTLIMIT"), qname));
			}

			AsciiFormatDescriptor asciiFormat = new AsciiFormatDescriptor(max,
					grp.colLen(),
					"0",
					DATATYPE.m);

			// Das Array enthaelt alle Ausreisser-Definitionen der Gruppe
			for (ValueLabel vallab : labels.getValueLabelList())
			{
				// The key and the variable name combine item code and group number: item code 3 in
				// group 2 of Q5 gives Q5.3.2. setValue, hasValue, getNum and createScript rebuild
				// the same pattern.
				String varname = String.format("%s.%d.%d", qname, vallab.code(), groupIndex);

				QArray arr = new QArray(varname, size, interview, true);
				arr.setAsciiFormat(asciiFormat);
				arr.setScriptCreator(this);

				interview.getVars().addVariable(arr, true);
				variables.put(varname, arr);
				// The reference array maps each item code to that item's array for this group.
				refArray.add(vallab.code(), arr);
			}

			interview.getVars().addVariable(refArray);
		}

		if (template.nomissing())
		{
			// i runs from 0, so i + 1 yields the same group numbers as the constructor loop above.
			for (int i = 0; i < labelGroups.size(); i++)
			{
				for (ValueLabel vallab : labels.getValueLabelList())
				{
					String varname = String.format("%s.%d.%d", qname, vallab.code(), i + 1);

					// The assertion applies only while the item is shown, and then requires at
					// least one answer in the item's array for this group.
					String exp = getShownVarName(vallab.code()) + " eq 1";
					QScriptTokenizer qst = new QScriptTokenizer(exp, null);
					Token[] tarr = qst.getTokenArray();

					String exp2 = "num(" + varname + ") gt 0";
					String errmsg = interview.itemMissingAlertMessage();

					String marker = "@item";
					// Only the first @item in the alert text is replaced by the item text.
					int pos = errmsg.indexOf(marker);
					if (pos > -1)
					{
						errmsg = errmsg.substring(0, pos) + vallab.text() + errmsg.substring(pos + marker.length());
					}

					String assName = varname + "_assrt_nomiss";

					ConditionalAssertion ca = new ConditionalAssertion(assName, tarr, exp2, errmsg, interview, Assertion.OWNER_QUESTION, qname, Assertion.TYPE_NOMISSING);
					// addFirst puts each new assertion in front of all existing ones, so these end
					// up before the question's other assertions and in reverse order of creation.
					assertions.addFirst(ca);

					if (template.getGridopennomissing())
					{
						// The open-text check belongs to the item, not the group, so it is built
						// only in the first group pass rather than once per group. Items without
						// an input field get no such check.
						if (i == 0)
						{
							if (!vallab.hasInputField())
							{
								continue;
							}

							varname = String.format("%s.%d.open", qname, vallab.code());

							exp2 = String.format("(num(%s) gt 0)", varname);

							ca = new ConditionalAssertion(varname + "_assrt_nomiss",
									tarr,
									exp2,
									errmsg,
									interview,
									Assertion.OWNER_QUESTION,
									qname,
									Assertion.TYPE_NOMISSING);
							assertions.addFirst(ca);
						}
					}
				}

			}

		}

	}

	@Override
	public void addOpenAutoAssertions(String msg, String varname, int code)
	{
		// One assertion is built per group. The expression (open xor num eq 0) holds only when the
		// open text is filled exactly when the item's array for that group has an answer. Text
		// without answers, or answers without text, fails with msg.
		for (int i = 1; i <= labelGroups.size(); i++)
		{
			String s = String.format("%s.%d.%d", getName(), code, i);
			String arrayref = String.format("num(%s) eq 0", s);
			String open = String.format("strlen(%s) gt 0", varname);

			String ext = String.format("(%s xor %s) \"%s\"", open, arrayref, msg);

			Assertion as = new Assertion(varname + "." + i + "_qopnassrt", ext, interview,
				Assertion.OWNER_QUESTION, getName(), Assertion.TYPE_STANDARD);

			assertions.add(as);
		}
	}

	@Override
	public void clear()
	{
		super.clear();
		clearValues();
	}

	@Override
	public void clearValues()
	{
		// Empties every per-item, per-group array created in the constructor.
		for (QArray arr : variables.values())
		{
			arr.clear();
		}
	}

	@Override
	public GtcIncludeMeta createScript(VarIncSettings vis, StringList list, Colmap colmap, String varname, String indent,
			boolean useFilter)
	{
		String multitext = getCombinedExportText();
		String indentplus = indent + "  ";

		GtcIncludeMeta gim = new GtcIncludeMeta();

		int count = 0;
		// count is the 1-based group number and names both the macro (#Q.count) and the colmap
		// key.
		for (LabelGroup lg : gridLabels())
		{

			count++;
			LinkedList<ValueLabel> lab = labels.getValueLabelList();
			ValueLabel vallab = lab.getFirst();

			// The column layout is read from the first item's array of the group, so all items of
			// the group share its width and span. Labels must hold at least one item, because
			// getFirst throws on an empty list. Without an entry, only a blank line is written for
			// this group.
			ColmapEntry entry = colmap.get(String.format("%s.%d.%d", getName(), vallab.code(), count));
			if (entry != null)
			{
				int startcol = entry.getStartColumn();
				int colwidth = entry.getWidthPerValue();
				int span = entry.getNumValues();

				// Macro fuer das GESS-Skript zusammenbauen
				list.add(String.format("%s#macro #%s.%d(&name &title &col)", indent, getName(), count));
				// The macro declares the multi variable at the passed column with a total width of
				// span * colwidth; for example, 5 values of width 2 give 10.
				list.add(String.format("%s  MultiQ &name = &col %d %d;", indent, span * colwidth, colwidth));
				list.add(String.format("%s  text = \"%s\";", indent, ParserTools.removeInvalidChars(multitext)));
				list.add(String.format("%s  title = \"&title\";", indent));
				list.add(String.format("%s  labels =", indent));
				lg.createGESSScript(list, indent + "  ");
				list.add(String.format("%s  ;", indent));
				list.add("");

				// Inside the macro, each group label code becomes a 0/1 variable &name.spss.code.
				for (ValueLabel label : lg.getValueLabelList())
				{
					int code = label.code();

					list.add(String.format("%s  if(%d in &name) then &name.spss.%d = 1 else &name.spss.%d = 0;",
							indent, code, code, code));
					list.add(String.format("%s  title &name.spss.%d = \"%s\";",
							indent,
							code,
							ParserTools.removeInvalidChars(label.getExportLabel().toString())));
				}

				list.add(String.format("%s#endmacro", indent));
				list.add("");

				// Filter an den Code
				int subcount = 0;
				for (ValueLabel label : lab)
				{
					boolean bfilter = false;
					String innername = String.format("%s.%d.%d", getName(), label.code(), count);
					String allfdef = null;

					// If an item has a filter, only that item's macro call is wrapped in
					// setfilter/endfilter, and the call is indented one step further.
					if (useFilter)
					{
						ConditionNode fltcond = label.getFlt();
						if (fltcond != null)
						{
							String fltdef = "";
							if (fltcond.getFltText() != null)
							{
								fltdef = " text \"" + fltcond.getFltText() + "\"";
							}

							allfdef = fltcond.getGTCScriptString();
							allfdef = String.format("%ssetfilter %s%s = %s;", indent, innername, fltdef, allfdef);
							list.add(allfdef);
							bfilter = true;
						}
					}

					String exportvarname = getExportName(innername);

					String startrow = "*";
					// Only the first item gets a numeric start column. subcount is 0 there, so the
					// value is just startcol, and every later call passes * instead.
					if (subcount == 0)
					{
						startrow = "" + (startcol + (subcount * span * colwidth));
					}

					// Macro aufrufen
					list.add(String.format("%s#%s.%d(\"%s\" \"%s\" %s)",
							bfilter ? indentplus : indent,
							getName(),
							count,
							exportvarname,
							ParserTools.removeInvalidChars(label.getExportLabel().toString()),
							startrow));

					gim.getForcounts().add(exportvarname);
					gim.getForheader().add(exportvarname);
					gim.getChaptervars().put(exportvarname, getChapter());
					// Each item's export variable is registered for counts, header and chapter.
					// Its dichotomous spss variables are excluded only when the settings ask for
					// it.
					gim.add2nospss(exportvarname, vis.isSpssExcludeMulti());

					if (vis.isSpssExcludeDicho())
					{
						for (ValueLabel labnested : lg.getValueLabelList())
						{
							gim.getNospss().add(String.format("%s.spss.%d",
									exportvarname,
									labnested.code()));
						}
					}

					if (bfilter)
					{
						list.add(String.format("%sendfilter %s;", indent, innername));
					}

					subcount++;
				}
			}

			list.add("");

			// Offene Angaben ausgeben
			if (count == 1 && openVars != null)
			{
				for (NamedVariable openref : openVars)
				{
					NamedVariable.addOpnDef2VarIncScript(list, indent, getExportName(openref.name),
							gim, getChapter());
				}
				list.add("");
			}
		}

		return gim;
	}

	@Override
	public void setValue(int labelgroup, int optCode, ValueHolder holder)
	{
		String varname = getName() + "." + optCode + "." + labelgroup;
		QArray var1d = variables.get(varname);
		// An unknown item/group combination is ignored and nothing is stored.
		if (var1d == null)
		{
			return;
		}
		var1d.addValue(holder);
	}

	@Override
	public boolean hasValue(int labelgroup, int optCode, ValueHolder holder)
	{
		String varname = getName() + "." + optCode + "." + labelgroup;
		QArray var1d = variables.get(varname);
		return var1d.valueEqualTo(holder);
	}

	@Override
	public void getVarList(List<NamedVariable> varlist)
	{
		super.getVarList(varlist);
		if (variables != null)
		{
			varlist.addAll(variables.values());
		}
	}

	@Override
	public int getNum(int labgroup, int value)
	{
		String varname = getName() + "." + value + "." + labgroup;
		QArray arr = variables.get(varname);
		return arr.getNum();
	}

	@Override
	public JQuestion getReportDefinition()
	{
		JQuestion jq = super.getReportDefinition();
		jq.setType("multigrid");
		return jq;
	}

	@Override
	public void getReportData(List<JAnswer> tdat)
	{
		JMultiAnswer jm = new JMultiAnswer();
		jm.setQuestionName(getName());

		List<ValueLabel> valueLabels = this.labels().getValueLabelList();

		// Groups are numbered from 1 while iterating, which matches the array keys built in the
		// constructor.
		Iterator<LabelGroup> it = this.gridLabels().iterator();
		int labelgroup = 1;

		while (it.hasNext())
		{
			LabelGroup grouplabels = it.next();
			for (ValueLabel vl : valueLabels)
			{
				int value = vl.code();

				JMultiGridLabelAnswer jma = new JMultiGridLabelAnswer();
				jma.setItemLabelValue(value);

				if (vl.hasInputField())
				{
					// The open text is looked up with the item code before value is reused below
					// for the answer values.
					String openName = this.getOpenName(value);
					Variable var = this.interview.getVariable(openName);
					if (var != null)
					{
						jma.setOpenText(var.getText());
					}
				}

				String arrayname = getName() + "." + value + "." + labelgroup;
				QArray arr = variables.get(arrayname);
				int itemCount = arr.getNum();
				// Array positions are 1-based, hence index + 1. Missing slots are skipped, and
				// only values found in this group's labels are reported.
				for (int index = 0; index < itemCount; index++)
				{
					ValueHolder vh = arr.getByIndex(index + 1);
					if (vh.isMissing())
					{
						continue;
					}

					value = (int) vh.getValue();
					if (grouplabels.findValueLabel(vh) != null)
					{
						JLabelAnswer jl = new JLabelAnswer();
						jl.setLabelValue(value);
						// The group index is set only once an answer is kept, so an item with no
						// answer in the group is added without it.
						jma.setLabelGroupIndex(labelgroup);
						jma.getItemAnswers().add(jl);
					}
				}

				jm.getValues().add(jma);
			}

			labelgroup++;
		}

		tdat.add(jm);
	}
}
