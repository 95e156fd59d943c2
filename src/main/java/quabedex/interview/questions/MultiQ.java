/*
 * Models a multiple-choice question whose answers are stored in one array variable named after the
 * question. The constructor builds the count assertions from the template and interview limits.
 * Then, if labels exist, it creates and registers the array, which addValue, hasValue and clear
 * act on. isValid adds a check that a single-answer option is not combined with other answers.
 * createScript writes the GESS MultiQ definition with one 0/1 variable per label, and
 * getReportData turns the stored codes into a JSON multi-answer.
 */
package quabedex.interview.questions;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.enums.DATATYPE;
import quabedex.base.interfaces.IScriptCreator;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JLabelAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.assertions.AssertionResultEntity;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;

public class MultiQ extends LabeledQ implements IScriptCreator
{
	protected int startCol, colLen;
	protected int num;
	private int minNumAnswers;
	private int maxNumAnswers;
	private TextEntity invalidSingleMsg;

	public MultiQ(QTemplate template) throws Exception
	{
		super(template);

		ApplicationContext ctx = interview.getApplicationContext();

		String qname = this.getName();

		// With nomissing, at least one answer is required. The assertion is prepended, so it comes
		// before any assertion already in the list.
		if (template.nomissing())
		{
			String s1 = "num(" + qname + ") ge 1";
			s1 += " \"" + template.missingAlertMessage() + "\"";

			Assertion as = new Assertion(qname + "_assrt_nomiss", s1, interview, Assertion.OWNER_QUESTION, qname, Assertion.TYPE_NOMISSING);
			this.assertions.addFirst(as);
		}

		view = ctx.createMultiQView(this, template.getScreenProperties(), interview);

		//
		// Min./max. Anzahl Antworten
		//
		this.maxNumAnswers = interview.maxNumAnswers();
		// A minimum of 0 and a maximum of Integer.MAX_VALUE mean no limit and produce no
		// condition.
		this.minNumAnswers = interview.minNumAnswers();

		String s1 = "";
		String exp2 = "";
		if (minNumAnswers > 0)
		{
			s1 = String.format("(num(%s) ge %d)", qname, minNumAnswers);
		}

		if (maxNumAnswers < Integer.MAX_VALUE)
		{
			exp2 = String.format("(num(%s) le %d)", qname, maxNumAnswers);
		}

		// With min 2 and max 4 the expression becomes (num(Q) ge 2) and (num(Q) le 4). With only
		// max 4 it is just (num(Q) le 4), and with neither limit no assertion is created.
		if (s1.length() > 0)
		{
			if (exp2.length() > 0)
			{
				// min- und max-Bedingung
				s1 += " and " + exp2;
			}
		}
		else
		{
			if (exp2.length() > 0)
			{
				// nur max-Bedingung
				s1 = exp2;
			}
		}

		if (s1.length() > 0)
		{
			// Wir muessen eine Assertion starten
			s1 = String.format("(%s) \"%s\"", s1, interview.missingAlertMessage());
			// The combined condition is wrapped in parentheses and followed by the quoted
			// missing-answer message, in the same form as the nomissing assertion above.
			exp2 = qname + "_num_answ_assrt";
			Assertion as = new Assertion(exp2, s1, interview, Assertion.OWNER_QUESTION, qname, Assertion.TYPE_STANDARD);
			assertions.add(as);
		}

		// Without labels no array is created and invalidSingleMsg stays unset, but the count
		// assertions above remain.
		if (labels == null)
		{
			return;
		}

		// The array gets one slot per label plus template.oversize() extra slots, while the export
		// format is capped at multiexportlimit with a debug warning. For example, 8 labels,
		// oversize 2 and a limit of 8 give 10 slots exported as 8 values.
		int size = labels.getValueLabelList().size() + template.oversize();
		int max = size;
		if (size > template.multiexportlimit())
		{
			max = template.multiexportlimit();
			ctx.warningOnDebug(String.format("%s (%s)", Resources.getResourceString("MSG_MULTIEXPORTLIMIT"), qname));
		}

		AsciiFormatDescriptor asciiFormat = new AsciiFormatDescriptor(max,
				labels.colLen(),
				"0",
				DATATYPE.m);

		variable = new QArray(qname, size, interview, true);
		QArray arr = (QArray) variable;
		arr.setAsciiFormat(asciiFormat);
		arr.setScriptCreator(this);

		interview.getVars().addVariable(variable, true);

		this.invalidSingleMsg = interview.getTextEntities().getInvalidSingleMsg();
	}

	@Override
	public GtcIncludeMeta createScript(VarIncSettings vis, StringList list, Colmap colmap, String varname, String indent,
			boolean useFilter)
	{
		// Returns null, writing nothing, when the colmap has no entry for the variable.
		ColmapEntry entry = colmap.get(varname);
		if (entry == null)
		{
			return null;
		}

		GtcIncludeMeta gim = new GtcIncludeMeta();
		int startcol = entry.getStartColumn();
		int colwidth = entry.getWidthPerValue();
		int span = entry.getNumValues();

		TextEntity text = getExportText();
		TextEntity title = getExportTitle();

		varname = getExportName(varname);

		// The definition line gives the start column, the total width span * colwidth and the
		// width per value. For example, start 40 with 3 values of width 2 gives MultiQ Q = 40 6 2.
		list.add(String.format("%sMultiQ %s = %d %d %d;", indent, varname, startcol, span * colwidth, colwidth));
		if (text != null)
		{
			list.add(String.format("%stext=\"%s\";", indent, ParserTools.removeInvalidChars(text.toString())));
		}
		if (title != null)
		{
			list.add(String.format("%stitle=\"%s\";", indent, ParserTools.removeInvalidChars(title.toString())));
		}
		list.add(indent + "labels=");
		this.labels.createGESSScript(list, indent);

		list.add(indent + ";");

		list.add("");

		gim.add2nospss(varname, vis.isSpssExcludeMulti());

		// Each label code gets a 0/1 variable name.spss.code, excluded from SPSS only when the
		// dichotomous setting says so. The multi variable itself follows the multi setting.
		for (ValueLabel vallab : labels().getValueLabelList())
		{
			int code = vallab.code();
			String name = String.format("%s.spss.%d", varname, code);
			list.add(String.format("%sif(%d in %s) then %s = 1 else %s = 0;", indent, code, varname, name, name));
			list.add(String.format("%stitle %s = \"%s\";",
					indent,
					name,
					ParserTools.removeInvalidChars(vallab.getExportLabel().toString())));

			gim.add2nospss(name, vis.isSpssExcludeDicho());
		}

		list.add("");

		gim.getForcounts().add(varname);
		gim.getForheader().add(varname);
		gim.getChaptervars().put(varname, this.getChapter());

		if (this.openVars != null)
		{
			for (NamedVariable nv : openVars)
			{
				NamedVariable.addOpnDef2VarIncScript(list, indent, this.getExportName(nv.name),
						gim, this.getChapter());
			}
		}

		return gim;
	}

	@Override
	public void clear()
	{
		super.clear();
		this.variable.clear();
	}

	@Override
	public JQuestion getReportDefinition()
	{
		JQuestion jq = super.getReportDefinition();
		jq.setType("multi");
		return jq;
	}

	public void addValue(ValueHolder value)
	{
		((QArray) this.variable).addValue(value);
	}

	public int getMaxNumAnswers()
	{
		return maxNumAnswers;
	}

	public int getMinNumAnswers()
	{
		return minNumAnswers;
	}

	@Override
	public void isValid(AssertionResult ar, int assertType)
	{
		// The single-answer check runs only if the inherited checks passed.
		super.isValid(ar, assertType);
		if (!ar.isValid())
		{
			return;
		}

		if (labels() == null)
		{
			return;
		}

		List<ValueLabel> labellist = labels().getValueLabelList();
		if (labellist == null)
		{
			return;
		}

		// Eine Einzelantwort darf nicht mit weiteren Antworten kombiniert werden
		boolean single = false;
		int counter = 0;
		for (ValueLabel vallab : labellist)
		{
			ValueHolder value = new ValueHolder(vallab.code());
			if (!this.hasValue(value))
			{
				continue;
			}

			if (vallab.isSingle())
			{
				single = true;
			}

			if (++counter == 1 || !single)
			{
				continue;
			}

			String msg = this.invalidSingleMsg();
			ar.setValid(false);
			ar.entities.add(new AssertionResultEntity(msg, Assertion.OWNER_QUESTION, getName()));
			// Stopping at the first conflict means at most one message is added.
			break;
		}
	}

	/**
	 * isValid calls this once per label code to decide whether that code counts as chosen.
	 */
	public boolean hasValue(ValueHolder value)
	{
		return variable.valueEqualTo(value);
	}

	public String invalidSingleMsg()
	{
		return invalidSingleMsg.toString();
	}

	@Override
	public void getReportData(List<JAnswer> tdat)
	{
		JMultiAnswer jm = new JMultiAnswer();
		jm.setQuestionName(getName());

		QArray arr = (QArray) variable;
		int num = arr.getNum();
		int index = 0;
		// Positions are 1-based, so index is raised before reading. Missing slots and codes
		// without a label are skipped.
		while (index < num)
		{
			index++;
			ValueHolder hldr = arr.getByIndex(index);
			if (hldr.isMissing())
			{
				continue;
			}

			int value = (int) hldr.getValue();
			ValueLabel vl = this.labels().findValueLabel(hldr);
			if (vl == null)
			{
				continue;
			}

			JLabelAnswer jl = new JLabelAnswer();
			jl.setLabelValue(value);

			// Open text is attached only for labels with an input field whose open variable
			// exists.
			if (vl.hasInputField())
			{
				String openName = this.getOpenName(value);
				Variable var = this.interview.getVariable(openName);
				if (var != null)
				{
					jl.setOpenText(var.getText());
				}
			}

			jm.getValues().add(jl);
		}

		tdat.add(jm);
	}
}
