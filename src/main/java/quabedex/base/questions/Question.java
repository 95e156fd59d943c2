/*
 * Question is the abstract base that turns a QTemplate into one interview question: its texts,
 * assertions, filter condition, action blocks, datalist settings, source lists and screen
 * properties. The constructor creates every optional text as a TextEntity through the
 * InterviewDocument, keyed by the question name. initConditions then hands the interview to the
 * filter, the assertions and the action blocks. Each perform method runs the interview's global
 * action before the question's own block. Subclasses supply the filter variables, the
 * question-specific texts and clear, and may override the many no-op hooks for data, labels and
 * reporting; equality and hashing go by name alone.
 */
package quabedex.base.questions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.ApplicationContext;
import quabedex.base.DataEntity;
import quabedex.base.ExportText;
import quabedex.base.GStringBuffer;
import quabedex.base.InterviewDocument;
import quabedex.base.NamedCounter;
import quabedex.base.NamedObject;
import quabedex.base.QComponent;
import quabedex.base.QScreen;
import quabedex.base.QScreenElement;
import quabedex.base.QScreenProperties;
import quabedex.base.QTemplate;
import quabedex.base.StringList;
import quabedex.base.assertions.Assertion;
import quabedex.base.assertions.AssertionResult;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.interfaces.IGTCScriptVar;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.json.model.Datalist;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.qactions.QActionBlock;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * the most basic question class; something should be asked from a particular
 * person and at least a question text and the possible answers should be
 * stated.
 */
public abstract class Question {
    /**
     * pre helptext
     */
    protected TextEntity preHelptext;
    /**
     * post helptext
     */
    protected TextEntity postHelptext;
    /**
     * pre interviewer helptext
     */
    protected TextEntity preInterviewerHelptext;
    /**
     * post interviewer helptext
     */
    protected TextEntity postInterviewerHelptext;
    /** * question text */
    protected TextEntity qText;
    /** * question title */
    protected TextEntity qTitle;
    /**
     * Assigned only through setScreen, so it stays null until then.
     */
    protected QScreen screen;
    /**
     * Raised by incSubmits and can be restored directly through setTimesSubmitted.
     */
    protected int timesSubmitted;
    /**
     * Read by getView and dereferenced by languageChanged, so it must be set before setLanguage or
     * languageChanged is called.
     */
    protected QScreenElement view;
    /**
     * Set to true by every incSubmits call, and can also be changed through setVisited.
     */
    public boolean visited;

    /** * question name (for example Q1; B7; ...) */
    private final String name;

    /** * chapter this question belongs to */
    private final String[] chapter;

    /**
     * Taken from the template; it creates every TextEntity, runs the global actions and resolves
     * export names.
     */
    protected InterviewDocument interview;

    /**
     * type of the question (see QTYPE)
     */
    protected QTYPE type;

    /**
     * export text
     */
    protected ExportText exportText;
    /**
     * export title
     */
    protected ExportText exportTitle;
    /**
     * all assertions for checking for correctness
     */
    protected LinkedList<Assertion> assertions;
    /**
     * sort id, empty if not set
     */
    public String sortID;
    /**
     * filter for displaying this question, contains a condition node tree
     */
    public ConditionNode flt;
    protected String surveyName;
    /**
     * value of html block before question text
     */
    protected TextEntity htmlPreText;
    /**
     * value of html block after question text
     */
    protected TextEntity htmlPostText;

    /**
     * css text for styling
     */
    protected TextEntity css;
    /**
     * javascript
     */
    protected TextEntity javascript;
    /**
     * javascript handler methods
     */
    protected TextEntity jsHandler;
    /**
     * JSON data
     */
    protected TextEntity json;
    /**
     * data list attribute
     */
    protected String dlAttr;
    /**
     * The datalist fields are filled only when the template has a datalist; otherwise they keep
     * Java defaults (null, 0, false).
     */
    protected int dlLimit;
    protected String dlFile;
    protected boolean dlDuplicates;
    protected boolean dlMatchFromLineStart;
    protected boolean dlSimple;

    /**
     * datalist header 1 (column 1)
     */
    protected TextEntity dlHead1;
    /**
     * datalist header 2 (column 2)
     */
    protected TextEntity dlHead2;
    /**
     * text for 'no search result'
     */
    protected TextEntity dlNoResult;
    /**
     * source list 1
     */
    protected StringList src1;
    /**
     * source list 2
     */
    protected StringList src2;
    /**
     * source list 3
     */
    protected StringList src3;
    /**
     * source list 4
     */
    protected StringList src4;

    /**
     * action to be performed when going backwards
     */
    protected QActionBlock backActionBlock;

    /**
     * action to be performed after clicking on continue, but before running assertions
     */
    protected QActionBlock preAssertActionBlock;

    /**
     * action to be performed when displaying the question
     */
    protected QActionBlock initActionBlock;

    /**
     * action to be performed after running assertions, but before continuing to the next page
     */
    protected QActionBlock continueActionBlock;

    /**
     * parameters to be inserted into the texts
     */
    protected HashMap<String, NamedObject> replaceParams;

    /**
     * all properties for a screen
     */
    protected QScreenProperties screenProperties;
    /**
     * current property version
     */
    protected int propertyVersion;

    /** * flag for posteditable */
    protected boolean postEditable;
    /** do we report all failing assertions of this question? */
    protected boolean multipleErrors;
    /** screen random */
	protected boolean srandom;

	/**
	 * name is assigned first because every getName call below builds TextEntity keys from it, for
	 * example "htmlpre_Q1" or "Q1_qqtext" for a question named Q1. A text the template returns as
	 * null leaves its field null. screenProperties must be non-null here because its current
	 * version is read at once.
	 */
	public Question(QTemplate r) {
		name = r.name();
		chapter = r.getChapter();
		interview = r.getInterviewDocument();
		ApplicationContext ctx = interview.getApplicationContext();
		type = r.getType();
		setQText(r, ctx);
		setQTitle(r, ctx);
		setHelptexts(r, ctx);
		exportText = r.getExportText();
		exportTitle = r.getExportTitle();
		assertions = r.getAssertions();
		// sortID is never null: an absent template value leaves the empty string.
		sortID = "";
		if (r.sortID() != null) sortID = r.sortID();
		flt = r.flt();
		surveyName = r.getSurveyName();
		String text = r.htmlPreText();
		if (text != null) {
			htmlPreText = interview.createTextEntity("htmlpre_" + getName(), text);
		}
		text = r.htmlPostText();
		if (text != null) {
			htmlPostText = interview.createTextEntity("htmlpost_" + getName(), text);
		}
		text = r.css();
		if (text != null) {
			css = interview.createTextEntity("css_" + getName(), text);
			// css, javascript, jsHandler and json are flagged with setToLrs(false), while the
			// question, help and datalist texts keep the entity's default.
			css.setToLrs(false);
		}
		text = r.javascript();
		if (text != null) {
			javascript = interview.createTextEntity("javascript_" + getName(), text);
			javascript.setToLrs(false);
		}
		text = r.getJsHandler();
		if (text != null) {
			jsHandler = interview.createTextEntity("jshandler_" + getName(), text);
			jsHandler.setToLrs(false);
		}
		text = r.json();
		if (text != null) {
			// Unlike the other keys, this one joins the prefix and the name with a dot, for
			// example "json.Q1".
			json = interview.createTextEntity("json." + getName(), text);
			json.setToLrs(false);
		}
		Datalist dl = r.datalist();
		if (dl != null) {
			dlAttr = dl.getAttr();
			dlLimit = dl.getLimit();
			dlFile = dl.getFile();
			dlDuplicates = dl.getDuplicates();
			dlMatchFromLineStart = dl.getMatchFromLineStart();
			dlSimple = dl.isSimple();
			// Inside this block all three datalist texts are created whenever a datalist exists,
			// without the null check used for the other texts.
			dlHead1 = interview.createTextEntity(getName() + "_dlHead1", dl.getTxtHead1());
			dlHead2 = interview.createTextEntity(getName() + "_dlHead2", dl.getTxtHead2());
			dlNoResult = interview.createTextEntity(getName() + "_dlNoResult", dl.getTxtNoResult());
		}
		src1 = r.src1();
		src2 = r.src2();
		src3 = r.src3();
		src4 = r.src4();
		backActionBlock = r.getBackActionBlock();
		preAssertActionBlock = r.getPreAssertActBlk();
		initActionBlock = r.getInitActionBlock();
		continueActionBlock = r.getContinueActionBlock();
		// The replacement parameters are built once, from the template and the interview, by
		// QScreen.createReplaceParams.
		replaceParams = QScreen.createReplaceParams(r, interview);
		screenProperties = r.getScreenProperties();
		// A snapshot of the properties' version at construction time; later changes to
		// screenProperties do not update it.
		propertyVersion = screenProperties.getCurrentVersion();
		multipleErrors = r.getMultipleErrors();
		srandom = r.srandom();
	}

    public String getName() { return name; }
    public String[] getChapter() { return chapter; }
    /** * returns the variables relevant to the filter */
    public List<FltVarEntity> getVarFltList() { LinkedList<FltVarEntity> varfltlist = new LinkedList<FltVarEntity>(); addVarFlt(varfltlist); return varfltlist; }
    protected abstract void addVarFlt(List<FltVarEntity> varfltlist);
    /**
     * A null template text leaves the previous qText in place, so a language reload without a
     * question text keeps the old entity.
     */
    private void setQText(QTemplate r, ApplicationContext ctx) {
		String text = r.qtext();
		if (text != null) {
			qText = interview.createTextEntity(getName() + "_qqtext", text);
		}
    }

	private void setHelptexts(QTemplate r, ApplicationContext ctx) {
		String text = r.preHelptext();
		if (text != null) {
			preHelptext = interview.createTextEntity(getName() + "_qprehelptext", text);
		}
		text = r.postHelptext();
		if (text != null) {
			postHelptext = interview.createTextEntity(getName() + "_qposthelptext", text);
		}
		text = r.preInterviewerHelptext();
		if (text != null) {
			preInterviewerHelptext = interview.createTextEntity(getName() + "_qpreinterviewerhelptext", text);
		}
		text = r.postInterviewerHelptext();
		if (text != null) {
			postInterviewerHelptext = interview.createTextEntity(getName() + "_qpostinterviewerhelptext", text);
		}
	}

    /**
     * Same rule as setQText: qTitle is replaced only when the template has a title.
     */
    public void setQTitle(QTemplate r, ApplicationContext ctx) {
		String text = r.title();
		if (text != null) {
			qTitle = interview.createTextEntity(getName() + "_qqtitle", text);
		}
    }

    /** * reloads text and title for a new language */
	public void setLanguage(QTemplate r, ApplicationContext ctx) {
		setQText(r, ctx);
		setQTitle(r, ctx);
		languageChanged();
    }

    /** * saves the errors to an assertionresult	*/
    public void isValid(AssertionResult ar, int columnNum) {
		// Only assertions whose type equals columnNum run. Without multipleErrors the loop stops
		// once ar is invalid: with types 0, 1, 0 and columnNum 0, a failing first assertion means
		// the third is never run. If ar is already invalid on entry, the first matching assertion
		// still runs and then the loop stops.
		for (Assertion assertion : assertions) {
			if (assertion.getType() == columnNum) {
				assertion.validate(ar);
				if (!multipleErrors && !ar.valid) break;
	    	}
		}
    }

    /** * returns the value of the flt */
	public boolean fltCondition() {
		// A question without a filter always counts as shown.
		return (flt != null) ? flt.fltValue() : true;
    }

    /** * returns the name of the open field with the given index */
    public String getOpenName(int sortID) {
            // The parameter shadows the sortID field; name Q1 with index 3 gives "Q1.3.open".
            return String.format("%s.%d.open", getName(), sortID);
    }

    /**
     * Passes the interview to the filter, to each assertion and to each action block that is set;
     * null members are skipped.
     */
    public void initConditions()	{
    	if (flt != null) flt.init(interview);
    	if (assertions != null) {
    		for (Assertion assertion : assertions) {
    			assertion.initCondition(interview);
    		}
    	}
    	if (backActionBlock != null) backActionBlock.init(interview);
    	if (continueActionBlock != null) continueActionBlock.init(interview);
    	if (preAssertActionBlock != null) preAssertActionBlock.init(interview);
    	if (initActionBlock != null) initActionBlock.init(interview);
    }

    /** * Type of this question */
    public QTYPE getType()					{ return this.type; }

	/**
	 * Only counters already present under this question's name are incremented; a missing entry is
	 * ignored.
	 */
	public void incCounter(Map<String, NamedCounter> counterMap) {
		NamedCounter nc = counterMap.get(getName());
		if (nc != null) nc.inc();
	}

    /** * times submitted */
	public int timesSubmitted() { return timesSubmitted; }
	public void setTimesSubmitted(int ts) { timesSubmitted = ts; }

	/**
	 * Marks the question visited and counts one more submission in a single step.
	 */
	public void incSubmits() {
		visited = true;
		timesSubmitted++;
	}

    public QScreenElement getView() { return view; }
	public QScreen getScreen()				{ return screen; }
	public void setScreen(QScreen s)		{ screen = s; }
    /** * notifies the view of a language change */
	public void languageChanged() {	view.languageChanged(); }
    public void init_show(final SCREENRENDERREASON sr) throws Exception {
		performInitActionBlock(sr);
    }

    /**
     * Only the backwards, error, proceed and changelanguage reasons run the init actions; for any
     * other reason neither the global action nor the question's own block runs. The global action
     * runs before the question's block.
     */
    private void performInitActionBlock(SCREENRENDERREASON sr) {
    	if (!sr.is(SCREENRENDERREASON.backwards, SCREENRENDERREASON.error, SCREENRENDERREASON.proceed, SCREENRENDERREASON.changelanguage)) return;
		interview.performGlobalInitAction();
		if (initActionBlock != null) initActionBlock.perform();
	}

    /**
     * The global back action runs first, then the question's own block if one is set.
     */
    public void performBackActionBlock()
    {
    	interview.performGlobalBackAction();
    	if (backActionBlock != null) backActionBlock.perform();
    }

    /**
     * The global continue action runs first, then the question's own block if one is set.
     */
    public void performContinueActionBlock()
    {
    	interview.performGlobalContinueAction();
    	if (continueActionBlock != null)continueActionBlock.perform();
    }

    /**
     * The global pre-assertion action runs first, then the question's own block if one is set.
     */
    public void performPreAssertActionBlock()
    {
    	interview.performGlobalPreAssertionAction();
		if (preAssertActionBlock != null)preAssertActionBlock.perform();
    }

	public List<Assertion> getAsserts() { return assertions; }
	/**
	 * Sums the character codes of the name, so "Q1" gives 81 + 49 = 130; names with the same
	 * characters in any order share a checksum.
	 */
	public int getChecksum() {	String name = getName(); int sum = 0;
		for (int i = 0; i < name.length(); i++) { sum += name.charAt(i); }
		return sum;
    }

    /**
     * txt is assigned inside the condition, so a non-empty export text is kept and sets the
     * separator. Text "Age" with title "Your age" gives "Age || Your age". An empty or missing
     * text gives only the title, with no separator, and both missing give "".
     */
    protected String getCombinedExportText() {
    	TextEntity exptxt = getExportText();
    	TextEntity exptitle = getExportTitle();
    	String txt = "";
    	String sep = "";
    	if (exptxt != null && !(txt = exptxt.toString()).isEmpty()) {
    		sep = " || ";
    	}
    	if (exptitle != null) {
    		String s = exptitle.toString();
    		if (!s.isEmpty()) txt += sep + s;
    	}
    	return txt;
    }

    /** overwrite this to get the contents of this question */
    public DataEntity getContent() { return null; }
    public TextEntity getPreHelptext() { return preHelptext; }
	public TextEntity getPostHelptext() { return postHelptext; }
	public TextEntity getPreInterviewerHelptext() { return preInterviewerHelptext; }
	public TextEntity getPostInterviewerHelptext() { return postInterviewerHelptext; }
	public TextEntity getQText() { return qText; }

	/**
	 * Null entities and a null list are ignored, so callers can pass optional fields directly.
	 */
	protected static void add(TextEntity te, List<TextEntity> textEntities) { if (te != null && textEntities != null) textEntities.add(te); }

	/**
	 *
	 * @return list of all text entities in this question
	 */
	public List<TextEntity> getTextEntities() {
		// Entities are collected in a fixed order, with the subclass's specific entities placed
		// between the export title and the HTML post-text, followed by one message per assertion.
		LinkedList<TextEntity> textEntities = new LinkedList<TextEntity>();
		add(preHelptext, textEntities);
		add(preInterviewerHelptext, textEntities);
		add(qText, textEntities);
		add(exportText == null ? null : exportText.getCustomTextEntity(), textEntities);
		add(postInterviewerHelptext, textEntities);
		add(postHelptext, textEntities);
		add(htmlPreText, textEntities);
		add(qTitle, textEntities);
		add(exportTitle != null ? exportTitle.getCustomTextEntity() : null, textEntities);
		textEntities.addAll(getQuestionSpecificTextEntities());
		add(htmlPostText, textEntities);
		for (Assertion a : assertions) { add(a.getMsg(), textEntities); }
		add(css, textEntities);
		add(javascript, textEntities);
		add(json, textEntities);
		return textEntities;
	}

	/**
	 * Its result is passed to addAll, so an implementation must return a list, possibly empty, not
	 * null.
	 */
	abstract List<TextEntity> getQuestionSpecificTextEntities();

	/**
	 * The methods from here down to getSortSrc are defaults that do nothing or return neutral
	 * values; subclasses override those that apply to them.
	 */
	public void readData(String input) {}
	public void setAsciiData(GStringBuffer buffer) {}
	public int setCol(int textPos) { return textPos; }
	public void setLabelOrder(String string, ApplicationContext ctx) { }
	public String getLabelOrder() { return null; }
	public void shuffleLabels() {}
	public boolean hasRandomLabels() { return false; }
	public TextEntity getTitle() { return qTitle; }
	public DataEntity getOpenData() { return null; }
	public ISortableSource getSortSrc(Token[] stack) { return null; }
	/**
	 * Maps the configured text type to the matching field. With no export text or a type not
	 * listed, the question text is used, so the result is null only when the chosen field is null.
	 */
	public TextEntity getExportText() {
		if (exportText != null) {
			switch (exportText.getTexttype()) {
			case custom: return exportText.getCustomTextEntity();
			case htmlposttext: return htmlPostText;
			case htmlpretext: return htmlPreText;
			case posthelptext: return postHelptext;
			case postinterviewerhelptext: return postInterviewerHelptext;
			case prehelptext: return preHelptext;
			case preinterviewerhelptext: return preInterviewerHelptext;
			case text: return qText;
			case title: return qTitle;
			default:
				break;
			}
		}
		return qText;
	}
	/**
	 * Same mapping as getExportText, but the fallback is the question title instead of the
	 * question text.
	 */
	public TextEntity getExportTitle() {
		if (exportTitle != null) {
			switch (exportTitle.getTexttype()) {
			case custom: return exportTitle.getCustomTextEntity();
			case htmlposttext: return htmlPostText;
			case htmlpretext: return htmlPreText;
			case posthelptext: return postHelptext;
			case postinterviewerhelptext: return postInterviewerHelptext;
			case prehelptext: return preHelptext;
			case preinterviewerhelptext: return preInterviewerHelptext;
			case text: return qText;
			case title: return qTitle;
			default:
				break;
			}
		}
		return qTitle;
	}
	public boolean hasTitle() { return qTitle != null; }
	public abstract void clear();
	public String getSortId() { return sortID; }
	public InterviewDocument getInterview() { return interview; }
	public String getSurveyName() { return null; }
	public void getVarList(List<NamedVariable> res) {}

	/**
	 * adds the report answers of this question to the list.
	 */
	public void getReportData(List<JAnswer> report) {}
	public String getSelectMenu() { return ""; }
	public String getImageName() { return null; }
	public StringList getImageData() { return null; }
	public String htmlPreText() { return htmlPreText(false); }
	/**
	 * defTxt selects the entity's default string instead of its current toString value; a missing
	 * entity or a null string both yield "".
	 */
	public String htmlPreText(boolean defTxt) {
		if (htmlPreText == null) return "";
		String s = (defTxt) ? htmlPreText.getDefString() : htmlPreText.toString();
		return (s != null) ? s : "";
	}
	public String htmlPostText() { return htmlPostText(false); }
	public String htmlPostText(boolean defTxt) {
		if (htmlPostText == null) return "";
		String s = (defTxt) ? htmlPostText.getDefString() : htmlPostText.toString();
		return (s != null) ? s : "";
	}
	/**
	 * A missing css or javascript entity gives "" instead of null.
	 */
	public String css() { return (css == null) ? "" : css.toString(); }
	public TextEntity getCss() { return css; }
	public String javascript() { return (javascript == null) ? "" : javascript.toString(); }
	/**
	 * Follows the same defTxt and empty-string rules as htmlPreText.
	 */
	public String json(boolean defTxt) {
		if (json == null) return "";
		String s = (defTxt) ? json.getDefString() : json.toString();
		return (s != null) ? s : "";
	}

	public QScreenProperties getScreenProperties() { return screenProperties; }
	public int getPropertyVersion() { return propertyVersion; }
	public ConditionNode flt() { return flt; }
	public StringList src1() { return src1; }
	public StringList src2() { return src2; }
	public StringList src3() { return src3; }
	public StringList src4() { return src4; }
	public HashMap<String, NamedObject> replaceParams() { return replaceParams; }
	public boolean isScreenRandom() { return srandom; }
	public boolean isVisited() { return visited; }
	public void setVisited(boolean b) { visited = b; }
	public boolean isPostEditable() { return postEditable; }
	/**
	 * Two questions are equal when their names match, whatever their type or state; hashCode uses
	 * the same name, so both stay consistent in hash-based collections.
	 */
	@Override
	public boolean equals(Object o) { if (o instanceof Question) { return ((Question) o).getName().equals(getName()); } return false; }
	@Override
	public int hashCode() { return (getName() != null) ? getName().hashCode() : 0; }

	/**
	 * Only the question text and title add components; the help and HTML texts do not.
	 */
	public void addComponents(LinkedList<QComponent> comps) {
		if (qText != null) {
			qText.addComponents(comps);
		}
		if (qTitle != null) {
			qTitle.addComponents(comps);
		}
	}

	public String getJsHandler() { return (jsHandler == null) ? "" : jsHandler.toString(); }

	protected String getExportName(String name) {
		return interview.getExportName(name);
	}

	/**
	 * The report definition uses the default strings of the text and title, not the
	 * current-language values, and leaves either field unset when its entity is missing.
	 */
	public JQuestion getReportDefinition() {
		JQuestion question = new JQuestion();
		question.setName(getName());
		TextEntity qTextEntity = getQText();
		if (qTextEntity != null) question.setText(qTextEntity.getDefString());
		TextEntity qTitle = getTitle();
		if (qTitle != null) question.setTitle(qTitle.getDefString());
		return question;
	}

	/**
	 * Pairs one filter condition with the script variables it refers to; subclasses fill instances
	 * in addVarFlt.
	 */
	protected class FltVarEntity {
		public ConditionNode cnd;
		public List<IGTCScriptVar> varList = new LinkedList<IGTCScriptVar>();

		public FltVarEntity() {}
	}
	}
