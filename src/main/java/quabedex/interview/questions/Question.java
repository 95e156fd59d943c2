/*
 * Base class for interview questions, filled from a QTemplate and linked to an InterviewDocument
 * and a QScreen. The constructor copies the template's settings and creates the question's
 * TextEntity objects, each registered with the interview under a key derived from the question
 * name. After construction, initConditions must run before the filter, the assertions or the
 * action blocks are used. At render time, initShow checks the filter and may run the init actions.
 * On submit, the caller chooses when to run the back, pre-assert and continue actions and isValid.
 * Subclasses supply their extra text entities, label handling and clearing.
 */
package quabedex.interview.questions;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.ExportText;
import quabedex.base.NamedObject;
import quabedex.base.StringList;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.json.model.Datalist;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.interview.InterviewDocument;
import quabedex.interview.InterviewTextEntities;
import quabedex.interview.NamedCounter;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.helpers.QComponent;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.qactions.QActionBlock;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenElement;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * Question - an object between the model of the raw data and a QScreen
 *
 */
public abstract class Question
{
  protected TextEntity css;
  protected boolean coBrowsingShow=true;
  protected TextEntity htmlPostText;
  protected TextEntity htmlPreText;
  protected TextEntity javascript;
  protected TextEntity jsHandler;
  protected TextEntity json;
  protected boolean postEditable;
  protected TextEntity postHelptext;
  protected TextEntity postInterviewerHelptext;
  protected TextEntity preHelptext;
  protected TextEntity preInterviewerHelptext;
  protected TextEntity qText;
  protected TextEntity qTitle;
  protected QScreen screen;
  protected int timesSubmitted;
  public boolean visited;
  protected QScreenElement view;
  private final String name;
  private final String[] chapter;
  protected InterviewDocument interview;
  protected QTYPE type;
  protected ExportText exportText;
  protected ExportText exportTitle;
  protected LinkedList<Assertion> assertions;
  public String sortID;
  private final ConditionNode flt;
  protected String surveyName;
  /* datalist properties ---------------------- */
  protected String dlAttr,dlFile;
  protected int dlLimit;
  protected boolean dlDuplicates,
    dlMatchFromLineStart,
    dlSimple;
  protected TextEntity dlHead1,dlHead2,dlNoResult;
  /* datalist properties end -------------------- */
  /* sources */
  protected StringList src1,src2,src3,src4;
  protected QActionBlock backActionBlock;
  protected QActionBlock preAssertActionBlock;
  protected QActionBlock initActionBlock;
  protected QActionBlock continueActionBlock;
  protected Map<String,NamedObject> replaceParams;
  protected QScreenProperties screenProperties;
  protected int propertyVersion;
  protected boolean multipleErrors;
  /** screen are in a random order */
  protected boolean srandom;

  /**
   * The name and the interview are assigned first because setQText, setQTitle and initTextEntities
   * call getName() and interview.getTextEntities() to build their entity keys. The template must
   * supply screen properties, since their current version is read here and kept in
   * propertyVersion.
   */
  public Question(QTemplate template)
    {
    name = template.name();
    chapter = template.getChapter();
    interview = template.getInterviewDocument();
    ApplicationContext ctx = interview.getApplicationContext();
    type = template.getQtype();
    setQText(template);
    setQTitle(template,ctx);
    initTextEntities(template);
    exportText = template.getExportText();
    exportTitle = template.getExportTitle();
    assertions = template.getAssertions();
    // sortID defaults to "" so that getSortId never returns null, even when the template defines
    // no sort ID.
    sortID = "";
    if (template.sortID() != null)
      sortID = template.sortID();
    flt = template.flt();
    surveyName = template.getSurveyName();
    // 4 datalist
    Datalist dl = template.datalist();
    // The datalist fields are set only when the template defines a datalist. Otherwise they keep
    // their Java defaults: null, 0 or false.
    if (dl != null)
      {
      dlAttr = dl.getAttr();
      dlLimit = dl.getLimit();
      dlFile = dl.getFile();
      dlDuplicates = dl.getDuplicates();
      dlMatchFromLineStart = dl.getMatchFromLineStart();
      dlSimple = dl.isSimple();
      // Each datalist heading gets its own entity key, such as "q1_dlHead1" for a question named
      // q1, so the keys of different questions stay distinct.
      dlHead1 = interview.getTextEntities().createTextEntity(getName()+ "_dlHead1",dl.getTxtHead1());
      dlHead2 = interview.getTextEntities().createTextEntity(getName()+ "_dlHead2",dl.getTxtHead2());
      dlNoResult = interview.getTextEntities().createTextEntity(getName()+ "_dlNoResult",dl.getTxtNoResult());
      }
    src1 = template.src1();
    src2 = template.src2();
    src3 = template.src3();
    src4 = template.src4();
    backActionBlock = template.getBackActionBlock();
    preAssertActionBlock =template.getPreAssertActBlk();
    initActionBlock = template.getInitActionBlock();
    continueActionBlock = template.getContinueActionBlock();
    // The replacement parameters are built once here from the template and the interview.
    // replaceParams() returns this same map.
    replaceParams = QScreen.createReplaceParams(template,interview);
    screenProperties = template.getScreenProperties();
    propertyVersion = screenProperties.getCurrentVersion();
    multipleErrors = template.getMultipleErrors();
    srandom = template.srandom();
    coBrowsingShow = template.getCoBrowsingShow();
    }

  public boolean getCoBrowsingShow(){
	return coBrowsingShow;
  }

  public void setCoBrowsingShow(boolean _coBrowsingShow){
	coBrowsingShow=_coBrowsingShow;
  }

  public String getName()
    {
    return name;
    }

  public String[] getChapter()
    {
    return chapter;
    }

  /**
   * The question text entity is created only when the template defines text, so qText may stay
   * null. Readers such as addComponents and getReportDefinition check for null before using it.
   */
  private void setQText(QTemplate template)
    {
    String qTextDefString = template.qtext();
    if (qTextDefString != null)
      qText = interview.getTextEntities().createTextEntity(getName()+"_qqtext",qTextDefString);
    }

  /**
   * The help and HTML texts are registered under the question name with different prefixes and
   * suffixes. The css, javascript, jsHandler and json entities use the NoLrs variant of the
   * factory.
   */
  private void initTextEntities(QTemplate template)
    {
    InterviewTextEntities te = interview.getTextEntities();
    preHelptext = te.createTextEntityIfExists(getName() + "_qprehelptext", template.preHelptext());
    postHelptext = te.createTextEntityIfExists(getName() + "_qposthelptext", template.postHelptext());
    preInterviewerHelptext = te.createTextEntityIfExists(getName() + "_qpreinterviewerhelptext", template.preInterviewerHelptext());
    postInterviewerHelptext = te.createTextEntityIfExists(getName() + "_qpostinterviewerhelptext", template.postInterviewerHelptext());
    htmlPreText = te.createTextEntityIfExists("htmlpre_" + getName(), template.htmlPreText());
    htmlPostText = te.createTextEntityIfExists("htmlpost_" + getName(), template.htmlPostText());
    css = te.createTextEntityIfExistsNoLrs("css_" + getName(), template.css());
    javascript = te.createTextEntityIfExistsNoLrs("javascript_" + getName(), template.javascript());
    jsHandler= te.createTextEntityIfExistsNoLrs("jshandler_" + getName(), template.getJsHandler());
    json= te.createTextEntityIfExistsNoLrs("json." + getName(), template.json());
    }

  /**
   * Set the question's title if one is defined
   */
  public void setQTitle(QTemplate template,ApplicationContext ctx)
    {
    String qTitleDefString = template.title();
    if (qTitleDefString != null)
      qTitle = interview.getTextEntities().createTextEntity(getName()+"_qqtitle",qTitleDefString);
    }

  /**
   * Only the question text and title are recreated from the template here. The entities built by
   * initTextEntities keep their existing objects. The view is notified last, after the new
   * entities are in place.
   */
  public void setLanguage(QTemplate template, ApplicationContext ctx)
    {
    setQText(template);
    setQTitle(template,ctx);
    languageChanged();
    }

  /**
   * Validate all assertions of a given type; unless multiple errors are
   * allowed, stop at the first assertion that is not valid
   * @param result object containing valid flag and result string
   */
  public void isValid(AssertionResult result,int assertType)
    {
    for (Assertion assertion : assertions)
      {
      if (assertion.getType() != assertType)
        continue;
      assertion.validate(result);
      if (multipleErrors || result.isValid())
        continue;
      break;
      }
    }

  /**
   * A question without a filter condition always counts as shown.
   */
  public boolean fltCondition()
    {
    if (flt != null)
      return flt.fltValue();
    return true;
    }

  /**
   * For a question named q1 and an index of 2, the open name is "q1.2.open".
   */
  public String getOpenName(int index)
    {
    return String.format("%s.%d.open",getName(),index);
    }

  /**
   * Must run once the interview is fully built. It initializes the filter, each assertion's
   * condition and all four action blocks against the interview; any of the blocks may be null, and
   * each is passed to QActionBlock.init as it is.
   */
  public void initConditions()
    {
    if (flt != null)
      flt.init(interview);
    // init assertions
    if (assertions!=null)
      {
      for (Assertion assertion : assertions)
        {
        assertion.initCondition(interview);
        }
      }
    // initializing the action blocks connected to this question
    QActionBlock.init(backActionBlock,interview);
    QActionBlock.init(continueActionBlock,interview);
    QActionBlock.init(preAssertActionBlock,interview);
    QActionBlock.init(initActionBlock,interview);
    }

  public QTYPE getType()
    {
    return type;
    }
  /**
   * Counters are looked up by question name. A question without a counter is ignored without
   * error.
   */
  public void incCounter(Map<String,NamedCounter> counters)
    {
    NamedCounter counter = counters.get(getName());
    if (counter!=null)
      counter.inc();
    }

  public int timesSubmitted()
    {
    return timesSubmitted;
    }

  public void setTimesSubmitted(int times)
    {
    timesSubmitted = times;
    }

  /**
   * Each submit also marks the question as visited, so isVisited becomes true after the first
   * submit.
   */
  public void incSubmits()
    {
    visited=true;
    timesSubmitted++;
    }

  public QScreenElement getView()
    {
    return view;
    }

  public QScreen getScreen()
    {
    return screen;
    }

  public void setScreen(QScreen scr)
    {
    screen = scr;
    }
  /**
   * Call a language change for the screen associated with this question
   */
  public void languageChanged()
    {
    view.languageChanged();
    }

  /**
   * When the filter hides the question, no init actions run at all.
   */
  public void initShow(SCREENRENDERREASON method) throws Exception
    {
    if (fltCondition())
      {
      performInitActionBlock(method);
      }
    }

  private void performInitActionBlock(SCREENRENDERREASON method)
    {
    // Init actions run only for these four render reasons; any other reason skips them. The
    // interview-wide init action always runs before the question's own block.
    if (method.is(SCREENRENDERREASON.backwards, SCREENRENDERREASON.error,
        SCREENRENDERREASON.proceed,SCREENRENDERREASON.changelanguage))
      {
      interview.performGlobalInitAction();
      QActionBlock.run(initActionBlock);
      }
    }

  /**
   * As with the init actions, the interview-wide back action runs before this question's back
   * block. The continue and pre-assert methods below follow the same order.
   */
  public void performBackActionBlock()
    {
    interview.performGlobalBackAction();
    QActionBlock.run(backActionBlock);
    }
  public void performContinueActionBlock()
    {
    interview.performGlobalContinueAction();
    QActionBlock.run(continueActionBlock);
    }
 public void performPreAssertActionBlock()
    {
    interview.performGlobalPreAssertionAction();
    QActionBlock.run(preAssertActionBlock);
    }
  public List<Assertion> getAsserts()
    {
    return assertions;
    }
  /**
   * The combined export text is the export text and the export title
   * (in the current language), joined by " || " when both are present
   */
  protected String getCombinedExportText()
    {
    TextEntity expText = getExportText();
    TextEntity expTitle = getExportTitle();
    String s = "";
    String lastString = "";
    String separator = "";
    if (expText != null)
      {
      s = expText.toString();
      if (!s.isEmpty())
        {
        separator = " || ";
        lastString =  s ;
        }
      }
    if (expTitle != null)
      {
      s = expTitle.toString();
      if (!s.isEmpty())
        lastString = lastString + separator + s;
      }
    return lastString;
    }

  public TextEntity getPreHelptext() {
    return preHelptext;
  }

  public TextEntity getPostHelptext() {
    return postHelptext;
  }

  public TextEntity getPreInterviewerHelptext() {
    return preInterviewerHelptext;
  }

  public TextEntity getPostInterviewerHelptext() {
    return postInterviewerHelptext;
  }

  public TextEntity getQText()
    {
    return qText;
    }

  /**
   * Adds the entity to the list if both are not null
   */
  protected static void add(TextEntity te, List<TextEntity> entities){
    if (te!=null && entities!=null)
      entities.add(te);
  }
  
  /**
   * Collects the entities in a fixed order: help texts and the question text first, then export
   * texts, title and subclass entities, then the HTML post text, the assertion messages, and
   * finally css, javascript and json. For the export text and title, only a custom entity from the
   * ExportText object is added, not the entity that getExportText resolves. Null entries are
   * dropped by add.
   */
  public List<TextEntity> getTextEntities()
    {
    List<TextEntity> entities = new LinkedList<TextEntity>();
    add(preHelptext,entities);
    add(preInterviewerHelptext,entities);
    add(qText,entities);
    add((exportText == null ? null : exportText.getCustomTextEntity()),entities);
    add(postInterviewerHelptext, entities);
    add(postHelptext,entities);
    add(htmlPreText,entities);
    add(qTitle,entities);
    add(exportTitle != null ? exportTitle.getCustomTextEntity() : null,entities);

    entities.addAll(getQuestionSpecificTextEntities());
    add(htmlPostText,entities);

    for (Assertion assertion : assertions) {
      add(assertion.getMsg(),entities);
    }

    add(css,entities);
    add(javascript,entities);
    add(json,entities);

    return entities;
    }

    /**
     * Questions may have more TextEntity objects
     */
    abstract List<TextEntity> getQuestionSpecificTextEntities();

  public TextEntity getTitle()
    {
    return qTitle;
    }

  public TextEntity getExportText()
    {
    return getExportTextEntity(exportText,qText);
    }
  public TextEntity getExportTitle()
    {
    return getExportTextEntity(exportTitle,qTitle);
    }
  /**
   * With no ExportText object, the given fallback entity is used. Otherwise the export's text type
   * picks one of this question's entities, so an export can reuse, for example, the pre-help text
   * instead of the question text. The custom type returns the entity stored in the ExportText
   * itself.
   */
  public TextEntity getExportTextEntity(ExportText expText, TextEntity entity)
    {
    if (expText == null)
      return entity;
    switch (expText.getTexttype())
      {
      case custom:
        return expText.getCustomTextEntity();
      case htmlposttext:
        return htmlPostText;
      case htmlpretext:
        return htmlPreText;
      case posthelptext:
        return postHelptext;
      case postinterviewerhelptext:
        return postInterviewerHelptext;
      case prehelptext:
        return preHelptext;
      case preinterviewerhelptext:
        return preInterviewerHelptext;
      case text:
        return qText;
      case title:
        return qTitle;
      default:
        return entity;
      }
    }
  public String getSortId()
    {
    return sortID;
    }

  public InterviewDocument getInterview()
    {
    return interview;
    }

  public String htmlPreText()
    {
    return htmlPreText(false);
    }
  /**
   * Get the text to be shown before the question
   * @param def if set, the entity's default string is returned
   */
  public String htmlPreText(boolean def)
    {
    String s;
    if (htmlPreText == null)
      return "";
    // def returns the entity's default string instead of the current-language text. The result
    // is never null and falls back to "".
    s = def ? htmlPreText.getDefString() : htmlPreText.toString();
    return (s != null ? s : "");
    }

  public String htmlPostText()
    {
    return htmlPostText(false);
    }

  /**
   * Get the text to be shown after the question
   * @param def if set, the entity's default string is returned
   */
  public String htmlPostText(boolean def)
    {
    String s;
    // Same contract as htmlPreText: a missing entity or a null string both give "".
    if (htmlPostText == null)
      return "";
    s = def ? htmlPostText.getDefString() : htmlPostText.toString();
    return (s != null ? s : "");
    }

  public String css()
    {
    // Returns the current-language string of the css entity, or "" when the question has no css.
    // The javascript and jsHandler getters work the same way.
    return (css == null) ? "" : css.toString();
    }

  public TextEntity getCss()
    {
    return css;
    }

  public String javascript()
    {
    return (javascript == null) ? "" : javascript.toString();
    }

  /**
   * The def flag selects the entity's default string instead of the current-language text, and the
   * result falls back to "" in the same way as the HTML texts.
   */
  public String json(boolean def)
    {
    String s;
    if (json == null)
      return "";
    s = def ? json.getDefString() : json.toString();
    return (s != null ? s : "");
    }


  public abstract void clear();

  public QScreenProperties getScreenProperties()
    {
    return screenProperties;
    }
  
  public int getPropertyVersion()
    {
    return propertyVersion;
    }

  public ConditionNode flt()
    {
    return flt;
    }

  public StringList src1()
    {
    return src1;
    }

  public StringList src2()
    {
    return src2;
    }

  public StringList src3()
    {
    return src3;
    }

  public StringList src4()
    {
    return src4;
    }

  public Map<String, NamedObject> replaceParams()
    {
    return replaceParams;
    }

  public boolean isScreenRandom()
    {
    return srandom;
    }

  public boolean isVisited()
    {
    return visited;
    }

  public void setVisited(boolean visited)
    {
    this.visited = visited;
    }

  public boolean isPostEditable()
    {
    return postEditable;
    }

  @Override
  public boolean equals(Object o)
    {
    // Equality depends only on the name. Two questions of different subclasses with the same name
    // are equal, which matches the name-based hashCode below.
    if (!(o instanceof Question))
      return false;
    Question q = (Question) o;
    return q.getName().equals(getName());
    }

  @Override
  public int hashCode()
    {
    return getName() != null ? getName().hashCode() : 0;
    }

  /**
   * The base class returns null and has no label order. shuffleLabels and hasRandomLabels likewise
   * do nothing or report false here.
   */
  public String getLabelOrder()
    {
    return null;
    }

  public abstract void setLabelOrder(String s,ApplicationContext ctx);

  public void shuffleLabels()
    {
    }

  /**
   * Only the question text and title contribute components. The help, HTML and export texts are
   * not passed on.
   */
  public void addComponents(List<QComponent> comps)
    {
    if (qText != null)
      qText.addComponents(comps);
    if (qTitle != null)
      qTitle.addComponents(comps);
    }
  public String getJsHandler()
    {
    return (jsHandler == null) ? "" : jsHandler.toString();
    }

  /**
   * Get the data for this question used to create the question report format
   * By default no data is added
   */
  public void getReportData(List<JAnswer> answers)
    {
    }
  /** default is false */
  public boolean hasRandomLabels()
    {
    return false;
    }
  public void getVarList(List<NamedVariable> list)
    {
    }

  /**
   * The report definition uses the entities' default strings, not the current-language text. Text
   * and title are set only when the entities exist.
   */
  public JQuestion getReportDefinition()
    {
    JQuestion question = new JQuestion();
    question.setName(getName());
    TextEntity te = getQText();
    if (te != null)
      question.setText(te.getDefString());
    te = getTitle();
    if (te != null)
      question.setTitle(te.getDefString());
    return question;
    }

  /**
   * Get the export name from the interview
   */
  protected String getExportName(final String varname)
    {
    return interview.getExportName(varname);
    }
  
  public String getSelectMenu()
    {
    return "";
    }

  /**
   * The base class offers no sortable source for the tokens and returns null.
   */
  public ISortableSource getSortSrc(final Token[] tokens)
    {
    return null;
    }
  }
