/*
 * Stores answers for a grid in which each value label of labels is an item and each group in
 * labelGroups supplies the answer set, with several answers allowed per item. The constructor
 * creates one QArray per item and group, keyed question.code.group, and one reference array per
 * group, and can add no-missing assertions. Those arrays are cleared, filled, queried, written out
 * as GESS script macros and turned into report answers by the methods below. Open texts stay one
 * per item and are shared by all groups, while open-text assertions are made per group.
 */
package quabedex.base.questions;

import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.QTemplate;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.ValueHolder;
import quabedex.base.assertions.Assertion;
import quabedex.base.assertions.ConditionalAssertion;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapEntry;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.enums.DATATYPE;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JLabelAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JMultiGridLabelAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.labelentities.LabelGroup;
import quabedex.base.labelentities.ValueLabel;
import quabedex.base.qarrays.QArray;
import quabedex.base.qarrays.ReferenceArray;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.QSkriptTokenizer;
import quabedex.tokenizer.tokens.Token;

public class MultiGridQ extends GridQ {

  /**
   * data arrays per item and label group
   * key: questionname.labelcode.groupnumber, value: data array
   */
  HashMap<String, QArray> variables = new LinkedHashMap<String, QArray>();

    /**
     * Constructor (QTemplate)
     * @param qt QTemplate
     */
    public MultiGridQ(QTemplate qt) throws Exception {
        super(qt);
        ApplicationContext c = interview.getApplicationContext();
        final String name = getName();

        view = c.createMultiGridQView(this, qt.getScreenProperties(), interview);

        // no data variables are created if no labels are defined
        if (null == labels) return;

        // create references to a value label group and add question series.
        // A question in a group  must use the same set of labels.
        int serial = 0;
        // serial counts groups from 1. A question G with two groups gets reference arrays G.1 and
        // G.2, and item code 3 in group 2 gets the array G.3.2.
        for (LabelGroup g: this.labelGroups) {
            // label group reference variable
            String gradd = String.format("%s.%d", name, ++serial);
            ReferenceArray ref = new ReferenceArray(gradd, interview, true);

            // create arrays
            int size = g.getValueLabelList().size();
            int exportSize;
            // The array keeps the full group size but the export width is capped: with 12 labels
            // and a limit of 10, each array holds 12 values, the ascii format is built with 10,
            // and a warning is issued.
            if (size > qt.multiexportlimit()) {
                exportSize = qt.multiexportlimit();
                c.warningOnDebug(String.format("%s (%s)", Resources.texts.get("MSG_MULTIEXPORTLIMIT"), name));
            } else {
                exportSize = size;
            }
            // All item arrays of this group share this one format object.
            AsciiFormatDescriptor format = new AsciiFormatDescriptor(exportSize,g.colLen(),"0", DATATYPE.m);

            // Items come from labels while the size comes from group g, so every item in a group
            // has the same capacity.
            for (ValueLabel vl: labels.getValueLabelList()) {
                String add = String.format("%s.%d.%d", name, vl.code(), serial);
                QArray qa = new QArray(add, size, interview, true);
                qa.setAsciiFormat(format);
                qa.setScriptCreator(this);
                interview.addVariable(qa, true);
                variables.put(add, qa);
                ref.add(vl.code(), qa);
            }
            interview.addVariable(ref);
        }

        // check no_missing-option
        if(qt.nomissing()) {
            // Group indices here start at 0, so i + 1 matches the serial used in the names above.
            for (int i = 0; i < this.labelGroups.size(); i++) {
                for (ValueLabel vl : labels.getValueLabelList()) {
                    // create item var ref
                    String addvar = String.format("%s.%d.%d", name, vl.code(), i + 1);
                    // shown condition
                    String shown = getShownVarName(vl.code()) + " eq 1";
                    Token[] cnd = new QSkriptTokenizer(shown, null).getTokenArray();
                    String islt = "num(" + addvar + ") gt 0";
                    // create assertion message
                    String message = interview.itemMissingAlertMessage();
                    // Only the first @item is replaced; it is five characters long, so the text
                    // resumes at matpos + 5.
                    int matpos = message.indexOf("@item");
                    if (matpos > -1) {
                        String s1 = message.substring(0, matpos);
                        String s2 = vl.text();
                        message = s1 + s2 + message.substring(matpos + 5);
                    }
                    String aname = addvar + "_assrt_nomiss";
                    // create conditional assertion
                    ConditionalAssertion ca = new ConditionalAssertion(aname, cnd, islt, message, interview, 1, name, 1);
                    assertions.addFirst(ca); // reversely assembled

                    // check grid-open-no-missing
                    if (!qt.getGridopennomissing() || i != 0) continue;

                    // The open-text no-missing check is added only during the first group pass,
                    // once per item with an input field, and it reuses that item's shown condition
                    // and message.
                    if (vl.hasInputField()) {
                        String lopnvar = String.format("%s.%d.open", name, vl.code());
                        islt = String.format("(num(%s) gt 0)", lopnvar);
                        aname = lopnvar + "_assrt_nomiss";
                        ca = new ConditionalAssertion(aname, cnd, islt, message, interview, 1, name, 1);
                        assertions.addFirst(ca);
                    }
                 }
            }
        }
    }

    /**
     * Replaces the single LabeledQ assertion with one per group. For G.5.open and two groups the
     * expressions test G.5.1 and G.5.2, and each passes when text is present exactly when that
     * group has at least one answer. The names end in .1_qopnassrt and .2_qopnassrt, and the one
     * open text is checked against every group.
     */
    @Override
    public void addOpenAutoAssertions(String amessage, String varname, int labelcode) {
        // add assertion set for each grid row
        for (int i = 1; i <= labelGroups.size(); i++) {
            String expr = String.format("(strlen(%s) gt 0 xor num(%s) eq 0) \"%s\"",
                    varname, String.format("%s.%d.%d", getName(), labelcode, i), amessage);

            String vk = varname + "." + i;
            String varref = vk + "_qopnassrt";
            Assertion a = new Assertion(varref, expr, interview, 1, getName(), 2);
            assertions.add(a);
        }
    }

    @Override
    public void clear() {
        // The parent's state is cleared first, then every item array.
        super.clear();
        // reset data in spss variables
        clearValues();
    }

    @Override
    public void clearValues()  {
        for (QArray a : variables.values()) a.clear();
    }

    @Override
    public GtcIncludeMeta createScript(VarIncSettings settings, StringList experimental, Colmap colmap,
                                       String exportnamePrefix, String indent, boolean filtered) {
        String label = getCombinedExportText();

        GtcIncludeMeta meta = new GtcIncludeMeta();

        // create multiq macro for each label group
        int countPerGroup = 0;
        for (LabelGroup lg: gridLabels()) {
            countPerGroup++;
            LinkedList<ValueLabel> vls = labels.getValueLabelList();
            ColmapEntry mc;
            // create multiq
            String cname = String.format("%s.%d.%d", getName(),vls.getFirst().code(),countPerGroup);
            // A group with no colmap entry for that array gets no macro or calls, only the blank
            // line below.
            if (null != (mc = colmap.get(cname))) {
                int initialoffset = mc.getStartColumn();
                int offset = mc.getWidthPerValue();
                // labeloffset is the width of one item's array: 5 values of width 2 give 10.
                int labeloffset = mc.getNumValues()*offset;
                // define MultiQ macro for this label group
                experimental.add(String.format("%s#macro #%s.%d(&name &title &col)", indent, getName(), countPerGroup));
                experimental.add(String.format("%s  MultiQ &name = &col %d %d;", indent, labeloffset, offset));
                experimental.add(String.format("%s  text = \"%s\";", indent, ParserTools.removeInvalidChars(label)));
                experimental.add(String.format("%s  title = \"&title\";", indent));
                experimental.add(String.format("%s  labels =", indent));
                lg.createGESSScript(experimental, indent + "  ");
                experimental.add(String.format("%s  ;", indent));
                experimental.add("");

                // create spss-variables
                for (ValueLabel vl: lg.getValueLabelList()) {
                    int c = vl.code();
                    // Each label of the group gets a 0/1 variable &name.spss.code inside the
                    // macro.
                    experimental.add(String.format("%s  if(%d in &name) then &name.spss.%d = 1 else &name.spss.%d = 0;", indent, c, c, c));
                    experimental.add(String.format("%s  title &name.spss.%d = \"%s\";", indent, c, ParserTools.removeInvalidChars(vl.getExportLabel().toString())));
                }
                experimental.add(String.format("%s#endmacro", indent));
                experimental.add("");

                // call macro for each label
                int corder = 0;
                for (ValueLabel vl: vls) {
                    String ename = String.format("%s.%d.%d", getName(), vl.code(), countPerGroup);
                    // start filter
                    boolean usesFilter;
                    ConditionNode cc;
                    if(filtered && null != (cc = vl.getFlt())) {
                        String ftxt = cc.getFltText()==null ? "" : (" text \""+cc.getFltText()+"\"");
                        experimental.add(String.format("%ssetfilter %s%s = %s;", indent, ename, ftxt, cc.getGTCScriptString()));
                        usesFilter = true;
                    } else {
                        usesFilter = false;
                    }
                    // call macro; only the first call gets an explicit start column
                    String extname = getExportName(ename);
                    // corder above 0 gives *, so a column is computed only when corder is 0, where
                    // it equals initialoffset, for example 100, and the labeloffset term adds
                    // nothing.
                    String startw = corder > 0 ? "*" : "" + (initialoffset + (corder * labeloffset));
                    String ind = usesFilter ? indent+"  " : indent;
                    experimental.add(String.format("%s#%s.%d(\"%s\" \"%s\" %s)", ind, getName(),
                            countPerGroup, extname, ParserTools.removeInvalidChars(vl.getExportLabel().toString()), startw));
                    // create variable information
                    meta.getForcounts().add(extname);
                    meta.getForheader().add(extname);
                    meta.getChaptervars().put(extname, getChapter());
                    meta.add2nospss(extname, settings.isSpssExcludeMulti());
                    // When dichotomous exclusion is set, every &name.spss.code variable of this
                    // item is listed as excluded.
                    if (settings.isSpssExcludeDicho()) for (ValueLabel vl2: lg.getValueLabelList())
                        meta.getNospss().add(String.format("%s.spss.%d", extname, vl2.code()));
                    // close filter
                    if(usesFilter) experimental.add(String.format("%sendfilter %s;", indent, ename));
                    // next value label
                    corder++;
                }
            }
            experimental.add("");
            // Open variable definitions are written only once, after the first group, because open
            // texts belong to items, not groups.
            if (countPerGroup == 1 && null != openVars) {
                for (NamedVariable ntv: openVars) NamedVariable.addOpnDef2VarIncScript(experimental, indent, getExportName(ntv.name), meta,  getChapter());
                experimental.add("");
            }
        }
        return meta;
    }

    @Override
    public void setValue(int itemcode, int group, ValueHolder v) {
        String add = getName() + "." + group + "." + itemcode;
        QArray qarray = variables.get(add);
        if (null != qarray) qarray.addValue(v);
    }

    @Override
    public boolean hasValue(int labelcode, int number, ValueHolder v) {
        // Expects an array to exist for the key, since the result is used without a null check.
        String add = getName() + "." + number + "." + labelcode;
        QArray qa = variables.get(add);
        return qa.hasValue(v);
    }

    @Override
    public void getVarList(List<NamedVariable> list) {
        super.getVarList(list);
        // Adds the item arrays, not the per-group reference arrays, after the parent's variables.
        if (null != variables) list.addAll(variables.values());
    }

    @Override
    public int getNum(int itemcode, int labelnum) {
        String add = getName() + "." + labelnum + "." + itemcode;
        QArray qa = variables.get(add);
        return qa.getNum();
    }

  @Override
  public JQuestion getReportDefinition() {
    JQuestion jq = super.getReportDefinition();
    jq.setType("multigrid");
    return jq;
  }

  @Override
  public void getReportData(List<JAnswer> answer) {
    // Produces one entry per group and item pair, with groups outer, so 2 groups and 3 items give
    // 6 entries. Each entry carries the item code and, for labels with an input field, the shared
    // open text.
    JMultiAnswer ja = new JMultiAnswer();
    ja.setQuestionName(getName());
    List<ValueLabel> vl = labels().getValueLabelList();
    Iterator<LabelGroup> gcrolldown = gridLabels().iterator();
    LabelGroup grp;
    int groupnum = 1;
    while (gcrolldown.hasNext()) {
      grp = gcrolldown.next();
      for (ValueLabel le : vl) {
        int code = le.code();
        JMultiGridLabelAnswer item = new JMultiGridLabelAnswer();
        item.setItemLabelValue(code);
        if (le.hasInputField()) {
          String open = getOpenName(code);
          Variable openVar = interview.getVariable(open);
          if (openVar != null) item.setOpenText(openVar.getText());
        }
        String name = getName() + "." + code + "." + groupnum;
        QArray data = variables.get(name);
        int n = data.getNum();
        // i is incremented before getByIndex, so positions 1 to n are read. Missing values and
        // values not found in this group's labels are dropped.
        for (int i = 0; i < n; ) {
          ValueHolder h = data.getByIndex(++i);
          if (h.isMissing()) continue;
          int value = (int) h.val;
          ValueLabel lvl = grp.findValueLabel(h);
          if (lvl != null) {
            JLabelAnswer jlvl = new JLabelAnswer();
            jlvl.setLabelValue(value);
            // The group index is set only when a matching value exists, and entries are still
            // added when none is recorded.
            item.setLabelGroupIndex(groupnum);
            item.getItemAnswers().add(jlvl);
          }
        }
        ja.getValues().add(item);
      }
      groupnum++;
    }
    answer.add(ja);
  }
}
