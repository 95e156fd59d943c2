/*
 * Builds a single-choice question backed by one SingleValueVariable that carries the question's
 * name. The constructor may append a minimum-answers assertion and prepend a no-missing assertion,
 * then creates the view, makes the variable and registers it. createScript writes a SingleQ
 * definition using columns from colmap. The report methods and getSelectMenu read the variable's
 * current value; getSelectMenu renders an HTML select with that value preselected.
 */
package quabedex.interview.questions;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.interfaces.IScriptCreator;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JLabelAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.interview.variables.named.SingleValueVariable;

public class SingleQ extends LabeledQ implements IScriptCreator {

    /**
     * Both settings are read once from the interview at construction and never change afterwards.
     */
    private final int autosubmitDelay;
    private final int minNumAnswers;

    public SingleQ(QTemplate template) throws Exception {
        super(template);

        ApplicationContext applicationContext = interview.getApplicationContext();

        String name = getName();
        autosubmitDelay = interview.autosubmitDelay();
        minNumAnswers = interview.minNumAnswers();
        // Any positive minNumAnswers yields the same check, num(Q) ge 1. Zero or a negative value
        // yields an empty string, and no assertion is added.
        String minNumAnswersAssertCondition = minNumAnswers > 0 ? String.format("(num(%s) ge 1)", name) : "";

        if (minNumAnswersAssertCondition.length() > 0) {
            // The condition string is the expression followed by the quoted alert message, for
            // example (num(Q) ge 1) "message".
            String condition = String.format("(%s) \"%s\"", minNumAnswersAssertCondition, interview.missingAlertMessage());
            String assertion_name = name + "_num_answ_assrt";
            assertions.add(new Assertion(assertion_name, condition, interview, Assertion.OWNER_QUESTION, name, Assertion.TYPE_STANDARD));
        }

        // Needs the template's message and a non-null name. The assertion is prepended, so it sits
        // ahead of the minimum-answers assertion when both exist.
        if (template.nomissing() && template.missingAlertMessage() != null && name != null) {
            String condition = "num(" + name + ") ge 1 \"" + template.missingAlertMessage() + "\"";
            assertions.addFirst(new Assertion(name + "_assrt_nomiss", condition, interview, Assertion.OWNER_QUESTION, name, Assertion.TYPE_NOMISSING));
        }

        view = applicationContext.createSingleQView(this, template.getScreenProperties(), interview);
        variable = new SingleValueVariable(name, interview);
        ((SingleValueVariable) variable).setQuestion(this);

        if (labels != null) {
            // The export width comes from the labels' colLen and is set only when labels exist.
            variable.setAsciiFormat(new AsciiFormatDescriptor(1, labels.colLen(), "0"));
        }

        variable.setScriptCreator(this);

        interview.getVars().addVariable(variable, true);
    }

    @Override
    public void clear() {
        super.clear();
        variable.clear();
    }

    @Override
    public GtcIncludeMeta createScript(VarIncSettings varIncSettings, StringList script, Colmap colmap, String varName, final String intend, boolean useFilter) {
        String name = varName;

        ColmapEntry colmapEntry = colmap.get(name);
        if (colmapEntry == null) {
            return null;
        }
        int targetCol = colmapEntry.getStartColumn();
        int colLen = colmapEntry.getWidthPerValue();
        String exportname = getExportName(varName);
        script.add(String.format("%sSingleQ %s = %d %d;", intend, exportname, targetCol, colLen));
        TextEntity exportText = getExportText();
        TextEntity exportTitle = getExportTitle();
        // The text and title lines are written only when the question has them.
        if (exportText != null) {
            script.add(String.format("%stext=\"%s\";", intend, ParserTools.removeInvalidChars(exportText.toString())));
        }
        if (exportTitle != null) {
            script.add(String.format("%stitle=\"%s\";", intend, ParserTools.removeInvalidChars(exportTitle.toString())));
        }
        script.add(intend + "labels=");
        labels.createGESSScript(script, intend);
        script.add(intend + ";");
        GtcIncludeMeta gtcIncludeMeta = new GtcIncludeMeta();
        // The single export name goes into forcounts, forheader and the chapter map.
        gtcIncludeMeta.getForcounts().add(exportname);
        gtcIncludeMeta.getForheader().add(exportname);
        gtcIncludeMeta.getChaptervars().put(exportname, getChapter());
        if (openVars != null) {
            for (NamedVariable openVariable : openVars) {
                NamedVariable.addOpnDef2VarIncScript(script, intend, getExportName(openVariable.name), gtcIncludeMeta, getChapter());
            }
        }
        return gtcIncludeMeta;
    }

    @Override
    public JQuestion getReportDefinition() {
        JQuestion reportDefinition = super.getReportDefinition();
        reportDefinition.setType("single");
        return reportDefinition;
    }

    public int getAutosubmitDelay() {
        return autosubmitDelay;
    }

    public int getMinNumAnswers() {
        return minNumAnswers;
    }

    @Override
    public void getReportData(List<JAnswer> reportData) {
        ValueHolder valueHolder = this.variable.getValueHolder();
        if (!valueHolder.isMissing()) {
            JLabelAnswer jLabelAnswer = new JLabelAnswer();
            jLabelAnswer.setQuestionName(getName());
            jLabelAnswer.setLabelValue((int) valueHolder.getValue());
            ValueLabel valueLabel = labels().findValueLabel(valueHolder);
            if (valueLabel != null && valueLabel.hasInputField()) {
                String openFilename = getOpenName((int) valueHolder.getValue());
                Variable openVar = interview.getVariable(openFilename);
                if (openVar != null) {
                    jLabelAnswer.setOpenText(openVar.getText());
                }
            }
            reportData.add(jLabelAnswer);
        }

    }

    public void setValue(ValueHolder valueHolder) {
        variable.setValueHolder(valueHolder);
    }

    @Override
    public String getSelectMenu() {
        StringList htmlCode = new StringList();

        ValueHolder currentValue = variable.getValueHolder();

        htmlCode.add("<select name=\"" + getName() + "s\" >");

        for (LabelEntity labEnt : super.labels().getList(interview.ignoreFilter(), Integer.MAX_VALUE)) {
            // type 2: value label
            if (labEnt.getType() == LabelEntity.VALUE) {
                ValueLabel value = (ValueLabel) labEnt;
                String selectTag = "<option value=\"" + value.code() + "\"";
                if (value.code() == (int) currentValue.getValue()) {
                    selectTag += " selected";
                }

                htmlCode.add(selectTag + ">" + value.text() + "</option>");
            }
        }
        htmlCode.add("</select>");

        return htmlCode.toString();
    }

    /**
     * Returns the label text for the given value, or an empty string when no label matches.
     */
    public String getText(ValueHolder valueHolder) {

        String rv;
        ValueLabel valueLabel = labels.findValueLabel(valueHolder);
        if (valueLabel == null) {
            rv = "";
        } else {
            rv = valueLabel.text();
        }
        return rv;
    }
}
