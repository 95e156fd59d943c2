/*
 * Provides the common behaviour of questions whose answers come from a group of value labels. The
 * constructor builds that group from the template, or borrows another question's group. It then
 * adds extra and inserted labels, randomisation, sort order, optional html text and a restrict
 * condition. It also creates one open text variable per label that has an input field.
 * initConditions initialises the label, restrict and html label conditions, which init_show and
 * fltCondition then apply to the same group that reporting, text collection and variable lists
 * read.
 */
package quabedex.base.questions;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.QComponent;
import quabedex.base.QTemplate;
import quabedex.base.assertions.Assertion;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.labelentities.LabelEntity;
import quabedex.base.labelentities.LabelGroup;
import quabedex.base.labelentities.ValueLabel;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.TextVar;
import quabedex.tokenizer.tokens.Token;

/**
 * every question type that holds a list of value labels
 */
@SuppressWarnings({"Convert2Diamond", "EnhancedSwitchMigration"})
public abstract class LabeledQ extends AnswerableQ {

  /**
   * html text after question (and labels)
   */
  protected TextEntity htmlPost, /**
   * html text before question
   */
  htmlPre;
  // Stays null until a label with an input field is found, so the readers in this class check for
  // null, and getOpenVars may return null.
  protected List<NamedVariable> openVars;// textvar declared & referenced by valuelabels having hasInputField.
  /**
   * labels (objects)
   */
  protected LabelGroup labels;

  /**
   * alternative "html" label set
   */
  protected LabelGroup htmlLabels; // optional

  // May be null; initConditions skips it in that case.
  protected ConditionNode restrict;
  // Passed to labels.getList in fltCondition and returned by maxLabelNum.
  protected int showMaxLabels;

  // Open-label variables are created automatically with this constructor.
  public LabeledQ(QTemplate qt) {
    this(qt, true);
  }

  /**
   * Constructor (QTemplate)
   *
   * @param qt QTemplate object
   */
  public LabeledQ(QTemplate qt, boolean openAuto) {
    super(qt);

    // labels
    ApplicationContext c = interview.getApplicationContext();
    labels = qt.labels();

    String slabels;
    // Labels from the template take precedence. Otherwise the group of the question named by
    // shareLabels is borrowed by reference, not copied, so the extra labels, insertions and random
    // flag below also change that question's group. The named question must be a LabeledQ or the
    // cast throws ClassCastException, and an unknown name leaves labels null.
    if (labels == null && (slabels = qt.shareLabels()) != null) {
      Question shareQ = interview.getQuestion(slabels);
      if (shareQ != null) labels = ((LabeledQ) shareQ).labels;
    }
    if (labels == null) {
      // If this call returns, construction goes on with labels null, and the null checks elsewhere
      // handle that case.
      c.syntaxErrorOnDebug("Question " + getName() + ": no labels defined");
    } else {
      // add additional labels (read with qt. if any)
      LabelGroup ls = qt.adLabels();
      if (ls != null) labels.addLabels(ls);

      // handle insert labels
      Map<Integer,LabelGroup> iLabels = qt.getInsertLabels();
      if (iLabels != null)labels.insert(iLabels, true);

      if (qt.random()) labels.setRandom(true, true);
    }

    String s;
    if ((s = qt.htmlPre()) != null) setHTMLPreLabels(s);
    if ((s = qt.htmlPost()) != null) setHTMLPostLabels(s);
    htmlLabels = qt.htmlLabels();
    restrict = qt.restrict();

    // The same sort order string goes to both the main and the html label group.
    s = qt.sortOrder();
    if (s != null) {
      if (null != labels) labels.setSortOrder(s);
      if (null != htmlLabels) htmlLabels.setSortOrder(s);
    }

    showMaxLabels = qt.showMaxLabels();

    // open vars
    if (openAuto) initOpenVars();

    // set postEditable if any open var exists
    if (interview.getPostEditMode() == POSTEDIT.opens)
      //noinspection StatementWithEmptyBody
      if (openVars == null || openVars.isEmpty()) ; else postEditable = true;
  }

  // Creates a TextVar named question.code.open for each value label with an input field, so
  // question Q1 with code 5 gives Q1.5.open. Each variable is registered with the interview, and
  // validation assertions are added when label open validation is enabled. When openAuto was
  // false, the constructor's postEditable check has already run with openVars null.
  public void initOpenVars() {
    if (null == labels) return;

    for (ValueLabel vl : labels.getValueLabelList()) {
      if (vl.hasInputField()) {
        if (null == openVars) openVars = new LinkedList<NamedVariable>();
        String varname = getName() + "." + vl.code() + ".open";
        TextVar tv = new TextVar(varname, interview);
        tv.setType(Variable.VARTYPE.OPENLABEL);
        tv.setScriptCreator(null); // because this var is declared within a question
        interview.addVariable(tv, true);

        openVars.add(tv);
        // add validation assertion, if activated
        if (interview.createLabelOpenValidation()) {
          String amessage = interview.labelOpenMsg();
          // Only the first occurrence of each placeholder is replaced. Both @value and @label are
          // six characters long, so the text resumes at subpos + 6; "Enter @label" becomes "Enter
          // " plus the label text.
          int subpos = amessage.indexOf("@value");
          if (subpos > -1) {
            String part1 = subpos > 0 ? amessage.substring(0, subpos) : "";
            String part2 = (amessage.length() > subpos + 5) ? amessage.substring(subpos + 6) : "";
            amessage = part1 + vl.code() + part2;
          }
          subpos = amessage.indexOf("@label");
          if (subpos > -1) {
            String part1 = subpos > 0 ? amessage.substring(0, subpos) : "";
            String part2 = (amessage.length() > subpos + 5) ? amessage.substring(subpos + 6) : "";
            amessage = part1 + vl.text() + part2;
          }
          addOpenAutoAssertions(amessage, varname, vl.code());
        }
      }
    }
  }

  // Clears only the open text variables; subclasses such as MultiGridQ add their own data after
  // calling this.
  @Override
  public void clear() {
    clearOpenVars();
  }

  protected void clearOpenVars() {
    if (openVars != null) {
      for (NamedVariable var : openVars) {
        ((TextVar) var).clear();
      }
    }
  }

  @Override
  public void addComponents(LinkedList<QComponent> vList) {
    // labels
    labels.addComponents(vList);
  }

  /**
   * set language for labels
   */
  @Override
  public void setLanguage(QTemplate qt, ApplicationContext c) {
    // label & cond-labels copy text
    labels.copyText(qt.labels());
    // super
    super.setLanguage(qt, c);
  }

  // Parent conditions are initialised first, then the label, restrict and html label conditions,
  // and any null part is skipped.
  @Override
  public void initConditions() {
    super.initConditions();
    // label conditions
    if (null != labels) labels.initConditions(interview);
    // restrict
    if (null != restrict) restrict.init(interview);
    // html labels
    if (null != htmlLabels) htmlLabels.initConditions(interview);
  }

  // Affects the main group only, so the html labels keep their order.
  public void setLabelOrder(String t) {
    labels.setOrder(t);
  }

  /**
   * shuffle labels
   */
  @Override
  public void shuffleLabels() {
    if (labels != null) labels.shuffle();
    if (htmlLabels != null) htmlLabels.shuffle();
  }

  public LabelGroup labels() {
    return labels;
  }

  // Each display applies restrict and then reorders, first the main group and then the html group
  // if there is one; labels must be non-null here.
  @Override
  public void init_show(SCREENRENDERREASON reason) throws Exception {
    super.init_show(reason);
    // restrict labels
    labels.handleRestrict(restrict);
    labels.order();
    if (htmlLabels != null) {
      htmlLabels.handleRestrict(restrict);
      htmlLabels.order();
    }
  }

  @Override
  public ISortableSource getSortSrc(Token[] srcArg) {
    return labels.getSortSrc(srcArg);
  }

  /**
   * @return boolean
   * @see Question#fltCondition()
   */
  @Override
  public boolean fltCondition() {
    if (!super.fltCondition()) return false;
    if (labels == null) return false; // for questions not having labels
    labels.handleRestrict(restrict);
    // The question is showable only when the parent filter passes and at least one value label in
    // this restricted list, which is limited by showMaxLabels and the interview's ignoreFilter
    // setting, has no filter or a true one. Other label entity kinds never make it showable.
    List<LabelEntity> les = labels.getList(interview.ignoreFilter(), showMaxLabels);
    for (LabelEntity le: les) {
      if (le instanceof ValueLabel && ((le.getFlt() == null || le.getFlt().fltValue()))){
        return true; // any visible value label makes the question showable
      }
    }
    return false;
  }

  @Override
  public String getLabelOrder() {
    return labels.getOrder();
  }

  @Override
  public boolean hasRandomLabels() {
    return labels != null ? labels.hasRandomLabels() : false;
  }

  // The assertion holds when the open text is non-empty exactly when the code is selected. For
  // Q1.5.open and code 5, text with 5 chosen passes, and so does no text without 5. Text without 5
  // fails, and so does 5 without text.
  public void addOpenAutoAssertions(String errmsg, String varname, int labelcode) {
    String expr = String.format("(strlen(%s) ge 1) xor (not(%d in %s)) \"%s\"", varname,
            labelcode, getName(), errmsg);
    String varref = varname + "_qopnassrt";
    Assertion a = new Assertion(varref, expr, interview, 1, getName(), 2);
    assertions.add(a);
  }

  public int maxLabelNum() {
    return showMaxLabels;
  }

  public List<NamedVariable> getOpenVars() {
    return openVars;
  }

  // Pushes one entry that ties this question's filter to its answer variable and to every open
  // variable.
  @Override
  protected void addVarFlt(List<Question.FltVarEntity> pushList) {
    FltVarEntity current;
    pushList.add(current = new FltVarEntity());
    current.cnd = flt;
    if (null != variable) current.varList.add(variable);
    if (openVars != null) current.varList.addAll(openVars);
  }

  /**
   * retrieve the html pre text
   *
   * @return String
   */
  public String getHTMLPreLabels(boolean checkFormatted) {
    // Returns an empty string, not null, when no pre text was set.
    return htmlPre == null ? "" : htmlPre.getText(checkFormatted);
  }

  /**
   * set the html text
   *
   * @param text String
   */
  public void setHTMLPreLabels(String text) {
    // A second call replaces the earlier entity, which is named after the question with the suffix
    // _htmlpre.
    htmlPre = interview.createTextEntity(getName() + "_htmlpre", text);
  }

  /**
   * retrieve the html post text
   *
   * @return String
   */
  public String getHTMLPostLabels(boolean checkFormatted) {
    return htmlPost == null ? "" : htmlPost.getText(checkFormatted);
  }

  /**
   * set the html text
   *
   * @param s String
   */
  public void setHTMLPostLabels(String s) {
    htmlPost = interview.createTextEntity(getName() + "_htmlpost", s);
  }

  public LabelGroup getHTMLLabels() {
    return htmlLabels;
  }

  public LabelGroup getLabels() {
    return labels;
  }

  @Override
  public JQuestion getReportDefinition() {
    JQuestion jq = super.getReportDefinition();
    jq.getLabels().addAll(labels().getReportDefinition());
    return jq;
  }

  // The variable name comes from getOpenName, and an unknown name is ignored silently.
  public void setOpenData(int index, String data) {
    String lvname = getOpenName(index);
    Variable open = interview.getVariable(lvname);
    if (open != null) open.setText(data);
  }

  @Override
  public void getVarList(List<NamedVariable> list) {
    super.getVarList(list);
    if (null != openVars) list.addAll(openVars);
  }

  /**
   * return the restrict-ConditionNode
   * @return restrict
   */
  public ConditionNode getRestrict() {
    return restrict;
  }

  // Collects the entities in this order: labels, pre text, html labels, post text.
  @Override
  List<TextEntity> getQuestionSpecificTextEntities() {
    LinkedList<TextEntity> list = new LinkedList<>();
    for (TextEntity ent : labels.getTextEntities()) add(ent, list);
    add(htmlPre, list);
    if (null != htmlLabels) for (TextEntity ent : htmlLabels.getTextEntities()) add(ent, list);
    add(htmlPost, list);
    return list;
  }


}
