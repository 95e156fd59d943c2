/*
 * Builds a grid question in which every value-label item gets one single-answer variable per label
 * group, named question.code.group, and stores them in an insertion-ordered map. The constructor
 * also registers one reference array per group that maps item codes to those variables. When the
 * template asks for it, the constructor prepends no-missing assertions. createScript walks the
 * same group-then-item nesting to write one macro definition per group and one macro call per item
 * present in the column map. setValue, hasValue, getNum and getReportData rebuild the same name
 * pattern to find a cell, so they rely on the constructor's naming.
 */
package quabedex.interview.questions;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JSingleGridLabelAnswer;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.ConditionalAssertion;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.qarrays.ReferenceArray;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.interview.variables.named.SingleValueVariable;
import quabedex.tokenizer.QScriptTokenizer;
import quabedex.tokenizer.tokens.Token;

public class SingleGridQ extends GridQ {

    /**
     * The field is declared as HashMap but holds a LinkedHashMap, so clearValues and getVarList
     * see the variables in creation order: group by group, and item by item within each group.
     * Keys are the full variable names.
     */
    private HashMap<String, SingleValueVariable> variables;

    public SingleGridQ(QTemplate template) throws Exception {
        super(template);
        String questionName = getName();

        // The map is created before the labels check, so clear, clearValues and getVarList still
        // work on an empty map when the constructor returns early.
        variables = new LinkedHashMap<String, SingleValueVariable>();
        view = interview.getApplicationContext().createSingleGridQView(this, template.getScreenProperties(), interview);

        // Without labels, no cell variables, reference arrays or assertions are created.
        if (labels == null) {
            return;
        }

        LinkedList<ValueLabel> vll = labels.getValueLabelList();

        for (int j = 0; j < labelGroups.size(); j++) {
            // The group number is 1-based: for question Q, the first group (j = 0) gets the array
            // name "Q.1".
            String groupIndicatorVarName = String.format("%s.%d", questionName, j + 1);

            ReferenceArray array = new ReferenceArray(groupIndicatorVarName, interview, false);

            // Only entries of type VALUE produce cell variables; other label entity types are
            // passed over.
            for (ValueLabel valueLabel : vll) {
                // type 2: value label
                if (valueLabel.getType() == LabelEntity.VALUE) {
                    int code = valueLabel.code();
                    // Example: question Q, item code 3, second group (j = 1) gives "Q.3.2". The
                    // same pattern is rebuilt in createScript, setValue, hasValue, getNum and
                    // getReportData.
                    String s = String.format("%s.%d.%d", questionName, code, j + 1);

                    SingleValueVariable singleValueVariable = new SingleValueVariable(s, interview);
                    if (labels != null) {
                        // The width argument comes from the current group's colLen, so cells of
                        // different groups can get different widths.
                        singleValueVariable.setAsciiFormat(new AsciiFormatDescriptor(1, labelGroups.get(j).colLen(), "0"));
                    }

                    singleValueVariable.setScriptCreator(this);
                    interview.getVars().addVariable(singleValueVariable, true);
                    variables.put(s, singleValueVariable);

                    // The group's reference array is keyed by the item code and points at this
                    // group's cell variable.
                    array.add(code, singleValueVariable);
                    if (template.nomissing()) {
                        // The tokenized expression, which tests whether the item was shown,
                        // becomes the assertion's condition. The string is then reused to hold the
                        // check that this cell is not missing.
                        String questionDisplay = getShownVarName(code) + " eq 1";
                        Token[] tquestionDisplayCondition = new QScriptTokenizer(questionDisplay, null).getTokenArray();
                        questionDisplay = "(" + s + " ne _missing)";

                        String missingAlertMessage = interview.itemMissingAlertMessage();

                        // Only the first "@item" is replaced by the label text; index + 5 skips
                        // exactly the five characters of that placeholder.
                        int index = missingAlertMessage.indexOf("@item");

                        if (index > -1) {
                            missingAlertMessage = missingAlertMessage.substring(0, index) + valueLabel.text()
                                    + missingAlertMessage.substring(index + 5);
                        }

                        ConditionalAssertion conditionalAssertion = new ConditionalAssertion(s + "_assrt_nomiss", tquestionDisplayCondition,
                                questionDisplay, missingAlertMessage, interview, Assertion.OWNER_QUESTION, questionName, Assertion.TYPE_NOMISSING);

                        // Each cell's assertion is put at the front, so cells handled later end up
                        // ahead of earlier ones in the list.
                        assertions.addFirst(conditionalAssertion);

                        // The open-text assertion is added only while handling the first group (j
                        // == 0), so an item's open variable Q.code.open gets a single check
                        // however many groups exist. It uses the same shown-condition and alert
                        // message and requires num(open) gt 0.
                        if (template.getGridopennomissing()) {
                            if (j == 0) {
                                if (valueLabel.hasInputField()) {
                                    String openVar = String.format("%s.%d.open", questionName, code);

                                    questionDisplay = String.format("(num(%s) gt 0)", openVar);
                                    assertions.addFirst(new ConditionalAssertion(openVar + "_assrt_nomiss", tquestionDisplayCondition,
                                            questionDisplay, missingAlertMessage, interview, Assertion.OWNER_QUESTION, questionName,
                                            Assertion.TYPE_NOMISSING));
                                }
                            }
                        }

                    }
                }
            }

            // The array is registered only after all of this group's items have been added to it.
            interview.getVars().addVariable(array);
        }

    }

    /**
     * Adds one standard assertion per group for an item with an open field. The check
     * "strlen(open) gt 0 xor cell eq _missing" passes when the text is filled and the cell is
     * answered, or when both are empty. For example, text present with the cell missing gives true
     * xor true, which is false. Names end in ".<group>_qopnassrt". These assertions are appended
     * rather than prepended.
     */
    @Override
    public void addOpenAutoAssertions(String openAlertMessage, String openVarName, int itemCode) {
        for (int j = 0; j < labelGroups.size(); j++) {
            String questionName = getName();
            String gridVarName = String.format("%s.%d.%d", questionName, itemCode, j + 1);

            String condition = String.format("(strlen(%s) gt 0 xor %s eq _missing) \"%s\"",
                    openVarName, gridVarName, openAlertMessage);
            String name = openVarName + "." + (j + 1) + "_qopnassrt";

            assertions.add(new Assertion(name, condition, interview, Assertion.OWNER_QUESTION, getName(), Assertion.TYPE_STANDARD));
        }
    }

    /**
     * For each 1-based group, the first item found in colmap triggers the macro definition, and
     * every found item then writes a call. Items missing from colmap are skipped. A group with no
     * such items gets no macro. The returned meta lists each written export name in forcounts and
     * forheader, plus its chapter.
     */
    @Override
    public GtcIncludeMeta createScript(VarIncSettings varIncSettings, StringList script, Colmap colmap, String varName, final String intend,
            boolean useFilter) {

        // intend2 is the working indentation: it grows by two spaces inside a filter block and is
        // reset afterwards.
        String intend2 = intend;

        String name = getName();
        String exportText = getCombinedExportText();
        GtcIncludeMeta gtcIncludeMeta = new GtcIncludeMeta();

        for (int j = 1; j <= labelGroups.size(); j++) {
            // first stays true until an item is found in colmap, because continue jumps past the
            // reset at the end of the loop.
            boolean first = true;
            for (ValueLabel valueLabel : labels.getValueLabelList()) {
                String var = String.format("%s.%d.%d", name, valueLabel.code(), j);

                ColmapEntry colmapEntry = colmap.get(var);
                if (colmapEntry == null) {
                    continue;
                }
                int targetCol = colmapEntry.getStartColumn();
                int colLen = colmapEntry.getWidthPerValue();

                if (first) {
                    script.add(String.format("%s#macro #%s.%d(&name &title &col)", intend2, name, j));
                    // The width of the first found item is fixed into the macro and used for all
                    // of this group's calls.
                    script.add(String.format("%s  SingleQ &name = &col %d;", intend2, colLen));
                    script.add(String.format("%s  text = \"%s\";", intend2, ParserTools.removeInvalidChars(exportText)));
                    script.add(String.format("%s  title = \"&title\";", intend2));
                    script.add(String.format("%s  labels =", intend2));

                    // The loop counter is 1-based while labelGroups is indexed from 0, hence j -
                    // 1.
                    labelGroups.get(j - 1).createGESSScript(script, intend2 + "  ");
                    script.add(String.format("%s  ;", intend2));
                    script.add(String.format("%s#endmacro", intend2));
                    script.add("");
                }

                ConditionNode conditionNode = valueLabel.getFlt();
                boolean setFilter = useFilter && conditionNode != null;

                // With useFilter on and a filter on the item, the call is wrapped in
                // setfilter/endfilter and indented two more spaces.
                if (setFilter) {
                    // When the filter has no text, the text clause is left out entirely.
                    String flttext = conditionNode.getFltText() == null ? "" : " text \"" + conditionNode.getFltText() + "\"";
                    script.add(String.format("%ssetfilter %s%s = %s;", intend2, var, flttext, conditionNode.getGTCScriptString()));
                    intend2 += "  ";
                }

                // Only the first call of a group gets the numeric start column; later calls get
                // "*". For example, start column 40 gives 40 for the first item and * for the
                // rest.
                String gc = first ? "" + targetCol : "*";
                String exportName = getExportName(var);
                script.add(String.format("%s#%s.%d(\"%s\" \"%s\" %s)", intend2, name, j, exportName, ParserTools.removeInvalidChars(valueLabel.getExportLabel().toString()), gc));
                gtcIncludeMeta.getForcounts().add(exportName);
                gtcIncludeMeta.getForheader().add(exportName);
                gtcIncludeMeta.getChaptervars().put(exportName, getChapter());

                if (setFilter) {
                    // endfilter is written at the base indentation so it lines up with its
                    // setfilter.
                    script.add(String.format("%sendfilter %s;", intend, var));
                    intend2 = intend;
                }

                first = false;
            }
            script.add("");
            /** prevent multiple definitions of open text vars */
            if (j == 1) {
                // With no open variables, neither definitions nor the trailing blank line are
                // written.
                if (openVars != null) {
                    for (NamedVariable openVariable : openVars) {
                        NamedVariable.addOpnDef2VarIncScript(script, intend, getExportName(openVariable.name), gtcIncludeMeta, getChapter());
                    }
                    script.add("");
                }
            }
        }

        return gtcIncludeMeta;
    }

    @Override
    public void clear() {
        // The superclass state is cleared first, then every cell value.
        super.clear();

        clearValues();
    }

    @Override
    public void clearValues() {
        // Clears every cell of every group, in creation order.
        for (SingleValueVariable singleValueVariable : variables.values()) {
            singleValueVariable.clear();
        }
    }

    @Override
    public void setValue(int thisgroup, int valuecode, ValueHolder valueHolder) {
        // The group comes last in the name even though it is the first argument: setValue(2, 3, v)
        // targets "Q.3.2".
        String varName = String.format("%s.%d.%d", getName(), valuecode, thisgroup);
        SingleValueVariable variable = variables.get(varName);
        variable.setValueHolder(valueHolder);
    }

    @Override
    public boolean hasValue(int thisgroup, int valuecode, ValueHolder valueHolder) {
        String varName = String.format("%s.%d.%d", getName(), valuecode, thisgroup);
        SingleValueVariable variable = variables.get(varName);
        // Compares the stored holder with the given one through equals.
        return variable.getValueHolder().equals(valueHolder);
    }

    @Override
    public int getNum(int group, int valuecode) {
        String varName = String.format("%s.%d.%d", getName(), valuecode, group);
        SingleValueVariable variable = variables.get(varName);

        // Reports whether the cell is answered, 1 or 0, not the answer value itself.
        return variable.getValueHolder().isMissing() ? 0 : 1;
    }

    @Override
    public void getVarList(List<NamedVariable> list) {
        super.getVarList(list);
        if (variables != null) {
            // Cell variables are appended after the superclass's variables.
            list.addAll(variables.values());
        }
    }

    /**
     * Returns the internal map itself, so changes made through it affect this question's lookups.
     */
    public Map<String, SingleValueVariable> getSingleVariables() {
        return variables;
    }

    @Override
    public void getReportData(List<JAnswer> reportData) {
        String name = getName();
        JMultiAnswer jmultiAnswer = new JMultiAnswer();
        jmultiAnswer.setQuestionName(name);

        List<ValueLabel> valueLabelList = labels().getValueLabelList();
        for (int j = 1; j <= labelGroups.size(); j++) {
            for (ValueLabel valueLabel : valueLabelList) {
                int valuecode = valueLabel.code();

                String varName = String.format("%s.%d.%d", getName(), valuecode, j);
                SingleValueVariable singleValueVariable = variables.get(varName);
                ValueHolder valueHolder = singleValueVariable.getValueHolder();

                if (!valueHolder.isMissing()) {
                    // The stored value is cast to int, dropping any fractional part.
                    int labelValue = (int) valueHolder.getValue();
                    JSingleGridLabelAnswer jSingleGridLabelAnswer = new JSingleGridLabelAnswer();
                    jSingleGridLabelAnswer.setLabelValue(labelValue);
                    jSingleGridLabelAnswer.setItemLabelValue(valuecode);
                    jSingleGridLabelAnswer.setLabelGroupIndex(j);
                    if (valueLabel.hasInputField()) {
                        // The open name depends only on the item code, so the same open text is
                        // attached to every answered cell of that item across groups.
                        String openFilename = getOpenName(valuecode);
                        Variable openVar = interview.getVariable(openFilename);
                        if (openVar != null) {
                            jSingleGridLabelAnswer.setOpenText(openVar.getText());
                        }
                    }

                    jmultiAnswer.getValues().add(jSingleGridLabelAnswer);
                }
            }
        }
        reportData.add(jmultiAnswer);

    }

}
