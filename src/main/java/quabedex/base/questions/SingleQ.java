/*
 * Models a single-choice question with one variable named after the question, which holds the
 * chosen label value. The constructor adds the answer-count and no-missing assertions, creates the
 * view, and then registers the variable with an ASCII width taken from the labels. createScript
 * writes a SingleQ definition at the variable's colmap position. The report, text and select-menu
 * methods all read the chosen value back through the label list.
 */
package quabedex.base.questions;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.QTemplate;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.assertions.Assertion;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.interfaces.IScriptCreator;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JLabelAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.labelentities.LabelEntity;
import quabedex.base.labelentities.ValueLabel;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.SingleValueVariable;

public class SingleQ extends LabeledQ implements IScriptCreator
{

	/**
	 * Both values are read from the interview once, at construction.
	 */
	private int autosubmitDelay;
	private int minNumAnswers;

	public SingleQ(QTemplate template) throws Exception
	{
		super(template);
		final ApplicationContext aplCtx = interview.getApplicationContext();

		String questionname = this.getName();
		autosubmitDelay = interview.autosubmitDelay();
		minNumAnswers = interview.minNumAnswers();
		String shownVarName;

		String uassrt = "";

		// A positive minimum adds an assertion requiring num(question) ge 1, appended after
		// existing assertions; the minimum only switches this on, so 3 requires the same as 1.
		if (this.minNumAnswers > 0)
		{
			shownVarName = String.format("(num(%s) ge 1)", questionname);
			uassrt = shownVarName;
		}

		if (uassrt.length() > 0)
		{
			uassrt = String.format("(%s) \"%s\"", uassrt, interview.missingAlertMessage());
			String uassrtName = questionname + "_num_answ_assrt";
			Assertion a = new Assertion(uassrtName, uassrt, interview, 1, this.getName(), 2);
			assertions.add(a);
		}

		// This no-missing assertion is added only when there is an alert message and a question
		// name, and it goes to the front of the list; it can coexist with the minimum-answer
		// assertion above, which checks the same condition.
		if (template.nomissing())
		{
			if (template.missingAlertMessage() != null)
			{
				if (questionname != null)
				{
					String x = questionname;
					String assrt = "num(" + x + ") ge 1";
					assrt += " \"" + template.missingAlertMessage() + "\"";
					String assrtname = questionname + "_assrt_nomiss";
					Assertion a = new Assertion(assrtname, assrt, interview, 1, this.getName(), 1);
					assertions.addFirst(a);
				}
			}
		}

		this.view = aplCtx.createSingleQView(this, template.getScreenProperties(), interview);

		variable = new SingleValueVariable(questionname, interview);
		((SingleValueVariable)variable).setQuestion(this);

		// Width follows the label list's colLen; with no labels the variable keeps its default
		// format.
		if (labels != null)
			variable.setAsciiFormat(new AsciiFormatDescriptor(1, this.labels.colLen(), "0"));

		variable.setScriptCreator(this);
		interview.addVariable(variable, true);

	}

	@Override
	public void clear()
	{
		super.clear();
		variable.clear();
	}

	/**
	 * Looks up qname in the colmap, not getName(), and returns null before writing any lines when
	 * it has no entry. Otherwise it writes the SingleQ line with start column and width, then
	 * optional text and title, then the labels block ending in ';', then one definition per open
	 * variable. It returns meta listing the export name for counts, header and chapter.
	 */
	public GtcIncludeMeta createScript(VarIncSettings vis, StringList result, Colmap colmap, String qname, String indent,
			boolean withFilters)
	{
		ColmapEntry colmapEntry = colmap.get(qname);
		GtcIncludeMeta ioa = null;

		if (colmapEntry == null)
			return ioa;

		int startcol = colmapEntry.getStartColumn();
		int width = colmapEntry.getWidthPerValue();

		final String qexportName = this.getExportName(qname);

		String s = String.format("%sSingleQ %s = %d %d;", indent, qexportName, startcol, width);
		result.add(s);

		TextEntity qText = this.getExportText();
		TextEntity qTitle = this.getExportTitle();

		if (qText != null)
		{
			s = String.format("%stext=\"%s\";", indent, ParserTools.removeInvalidChars(qText.toString()));
			result.add(s);

		}
		if (qTitle != null)
		{
			s = String.format("%stitle=\"%s\";", indent, ParserTools.removeInvalidChars(qTitle.toString()));
			result.add(s);
		}
		s = indent + "labels=";
		result.add(s);

		labels.createGESSScript(result, indent);

		s = indent + ";";
		result.add(s);

		ioa = new GtcIncludeMeta();
		ioa.getForcounts().add(qexportName);
		ioa.getForheader().add(qexportName);
		ioa.getChaptervars().put(qexportName, getChapter());

		if (this.openVars != null)
		{
			for (final NamedVariable oVar : openVars)
			{
				String qexpOpenName = getExportName(oVar.name);
				NamedVariable.addOpnDef2VarIncScript(result, indent, qexpOpenName, ioa, getChapter());
			}
		}

		return ioa;
	}

	@Override
	public JQuestion getReportDefinition()
	{
		JQuestion question = super.getReportDefinition();
		question.setType("single");
		return question;
	}

	public int getAutosubmitDelay()
	{
		return autosubmitDelay;
	}

	public int getMinNumAnswers()
	{
		return minNumAnswers;
	}

	/**
	 * Adds nothing when unanswered; open text is attached only when the chosen label has an input
	 * field and its open variable exists.
	 */
	@Override
	public void getReportData(List<JAnswer> report)
	{
		ValueHolder vh = variable.getValue();
		if (vh.isMissing())
			return;
		JLabelAnswer jLabelAnswer = new JLabelAnswer();
		jLabelAnswer.setQuestionName(this.getName());
		jLabelAnswer.setLabelValue((int)vh.val);

		ValueLabel selectedLabel = labels().findValueLabel(vh);
		if (selectedLabel != null && selectedLabel.hasInputField())
		{
			final String name = getOpenName((int)vh.val);
			Variable var = interview.getVariable(name);
			if (var != null)
			{
				jLabelAnswer.setOpenText(var.getText());
			}
		}
		report.add(jLabelAnswer);
	}

	public void setValue(ValueHolder vh)
	{
		this.variable.setValue(vh);
	}

	/**
	 * Returns an empty string when vh matches no label.
	 */
	public String getText(ValueHolder vh)
	{
		ValueLabel label = labels.findValueLabel(vh);
		if (label == null)
			return "";
		return label.text();
	}

	/**
	 * Builds an HTML select named after the question plus s, with one option per value label in
	 * the list obtained with the interview's ignoreFilter setting. The option whose code equals
	 * the current value, cast to int, is marked selected.
	 */
	@Override
	public String getSelectMenu()
	{
		StringList result = new StringList();

		ValueHolder vh = this.variable.getValue();

		result.add("<select name=" + "\"" + this.getName() + "s" + "\" >");

		for (LabelEntity le : super.labels().getList(interview.ignoreFilter(), Integer.MAX_VALUE))
		{
			// type 2: value label
			if (le.getType() == 2)
			{
				ValueLabel vi = (ValueLabel)le;
				String s = "<option value=" + "\"" + vi.code() + "\"";

				if (vi.code() == (int)vh.val)
				{
					s += " selected";
				}

				s += ">" + vi.text() + "</option>";
				result.add(s);
			}
		}

		result.add("</select>");
		return result.toString();

	}

}
