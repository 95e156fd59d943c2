package quabedex.base;
import de.jalvivan.q.webcati.PreQuotaCache;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.chapter.Chapter;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.QTYPE;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.StringTools;
import quabedex.base.qactions.QActionBlock;
import quabedex.base.qarrays.VarArray;
import quabedex.base.questions.MultiGridQ;
import quabedex.base.questions.MultiQ;
import quabedex.base.questions.NumQ;
import quabedex.base.questions.OpenQ;
import quabedex.base.questions.PasswdQ;
import quabedex.base.questions.Question;
import quabedex.base.questions.SingleGridQ;
import quabedex.base.questions.SingleQ;
import quabedex.base.questions.TextQ;
import quabedex.base.questions.UploadQ;
import quabedex.base.quotas.QuotaGroup;
import quabedex.base.quotas.QuotaVar;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.SingleValueVariable;
import quabedex.html.qview.HTMLProperties;
import quabedex.tokenizer.tokens.Token;

/**
 * represents an interview script with all of its items (variables,
 * questions, screens, blocks...) and its interview properties
 */
public class InterviewDocument {

	/**
	 * quota group that is currently being defined, or null if there is
	 * no open quota group
	 */
	private QuotaGroup currentQuotaGroup;

	/**
	 * pre quota cache, created on first access
	 */
	PreQuotaCache preQuotaCache;

	/**
	 * default nomissing setting for question templates
	 */
	private boolean defaultnomissing;

	/**
	 * stores the code for missing values
	 */
	private Integer missing;

	/**
	 * stack of open setfilter statements
	 */
	private final LinkedList<SetFilter> sfStack;

	/**
	 * stack of open chapters
	 */
	private final LinkedList<Chapter> chapters;

	/**
	 * names of the variables the json data is limited to
	 */
	private final Set<String> jsonDataLimit;

	public MainFrame mainframe;

	/**
	 * application context for this document
	 */
	private ApplicationContext appContext;

	/**
	 * the list of questions defined in this document
	 */
	private LinkedHashMap<String, Question> questionList;

	/**
	 * the list of screens
	 */
	private LinkedHashMap<String, QScreen> screenList;

	/**
	 * stores all variables, in order of definition
	 */
	private LinkedHashMap<String, NamedVariable> variables;

	/**
	 * the list of quota variables
	 */
	private Map<String, QuotaVar> quotaVars;

	/**
	 * stores quota groups by their names
	 */
	private LinkedHashMap<String, QuotaGroup> quotaGroups;

	/**
	 * the list of action blocks
	 */
	private HashMap<String, QActionBlock> actionBlocks;

	/**
	 * number format definitions for open questions
	 */
	private HashMap<String, OpenNumFormat> numFormats;

	/**
	 * sortOrder matrices
	 */
	private HashMap<String, ArraySortOrder> sortOrders;

	/**
	 * array definitions
	 */
	private Map<String, VarArray> varArrays;

	/**
	 * stores the currently set screenproperties
	 */
	private QScreenProperties screenProperties;

	/**
	 * database connections by name
	 */
	private HashMap<String, DatabaseConnection> dbConnections;

	/**
	 * mailboxes by name
	 */
	private HashMap<String, Mailbox> mailboxes;

	/**
	 * stores a set of simpledb connections and their names
	 */
	private HashMap<String, SimpleDatabaseConnection> sdbConnections;

	/**
	 * multiexport limit passed on to question templates
	 */
	private int multiexportlimit;

	/**
	 * survey settings
	 */
	private SurveySettings settings;

	/**
	 * collects questions that were removed because they are not
	 * contained in the whitelist
	 */
	private ElementList blacklist;

	/**
	 * if set, only questions contained here are added
	 */
	private ElementList whitelist;

	/**
	 * contains the number of occurrences for every question
	 */
	private Map<String, NamedCounter> questionCount;

	/**
	 * condition that triggers writing data
	 */
	private ConditionNode dataWriteCondition;

	/**
	 * condition that triggers writing quota data
	 */
	private ConditionNode quotaWriteCondition;

	/**
	 * condition that triggers sending data
	 */
	private ConditionNode dataSendCondition;

	/**
	 * condition that triggers writing the changelog
	 */
	private ConditionNode changelogCondition;

	/**
	 * if true, rescue data is written; always true in CAPI mode
	 */
	private boolean writeRescueData;

	/**
	 * if true all quota variables are fetched during init
	 */
	private boolean initQuotaInstantly;

	/**
	 * holds all routingnodes indexed by their names
	 */
	private Map<String, RoutingNode> routingNodes;

	/**
	 * progress bar properties
	 */
	private PBarProperties pbar;

	/**
	 * maximum of the progress bar; if lower than 1, the number of
	 * screens is used
	 */
	private int pbarmax;

	/**
	 * main interview routing (block main)
	 */
	public RoutingNode routing;

	/**
	 * follow up block (if defined)
	 */
	public RoutingNode followUp;

	/**
	 * if true, templates are evaluated again on finish
	 */
	private boolean templatesOnFinish;

	/**
	 * the action block that is performed when resuming the interview
	 */
	private QActionBlock resumeActionBlock;

	/**
	 * the action block that is performed on timeout
	 */
	private QActionBlock timeoutActionBlock;

	/**
	 * the action block that is performed on completion
	 */
	private QActionBlock cmplActionBlock;

	/**
	 * the action block that is performed when the interview starts
	 */
	private QActionBlock startActionBlock;

	/**
	 * the global PreAssertion action block for screens
	 */
	private QActionBlock globalScreenPreAssertionActionBlock;

	/**
	 * the global Init action block for screens
	 */
	private QActionBlock globalScreenInitActionBlock;

	/**
	 * the global Continue action block for screens
	 */
	private QActionBlock globalScreenContinueActionBlock;

	/**
	 * the global Back action block for screens
	 */
	private QActionBlock globalScreenBackActionBlock;

	/**
	 * the global PreAssertion action block for questions
	 */
	private QActionBlock globalPreAssertionActionBlock;

	/**
	 * the global Init action block for questions
	 */
	private QActionBlock globalInitActionBlock;

	/**
	 * the global Continue action block for questions
	 */
	private QActionBlock globalContinueActionBlock;

	/**
	 * the global Back action block for questions
	 */
	private QActionBlock globalBackActionBlock;

	/**
	 * global action block to perform when the language is changed
	 */
	private QActionBlock changeLanguageActionBlock;

	/**
	 * list with finish forwards
	 */
	private FinishForwardList forwardList;

	private boolean ignoreNoMissing;

	private boolean ignoreFilter;

	private boolean ignoreAssert;

	private boolean feedback;

	/**
	 * if true, a back button is shown on finish
	 */
	private boolean backbuttonOnFinish;

	private boolean disableExitOnAssert;

	private boolean keyboard;

	/**
	 * screens for which the viewing time is written;
	 * unknown screens are removed during init in debug mode
	 */
	private List<String> wvtScreens;

	/**
	 * gridopennomissing setting passed on to question templates
	 */
	private boolean gridopennomissing;

	/**
	 * name of the mailbox for send info; must exist in mailboxes
	 */
	private String sendInfoMailbox;

	/**
	 * Null means no CATI address data is added, the same as false.
	 */
	private Boolean addCatiAddressData;

	public PreQuotaCache getPreQuotaCache() {
		// The cache is created on the first call and the same instance is returned afterwards.
		if (preQuotaCache == null) {
			preQuotaCache = new PreQuotaCache(this);
		}
		return preQuotaCache;
	}


	/**
	 * creates a quota group or handles its begin / end statement
	 * @param tokens  tokens with quota group name and begin / end keyword
	 * @return true if the statement was handled, otherwise the given success value
	 */
	private boolean createQuotaGroup(Token[] tokens, boolean success) {
		// Stays empty for the two-token end statement, which needs no name.
		String qgName = "";
		// Three tokens open a group with begin and four tokens define one in a single statement.
		// Only these two forms carry a group name.
		if (tokens.length == 3 || tokens.length == 4) {
			qgName = tokens[1].getText();
			checkSyntax(qgName);
		}
		if (tokens.length == 4) {
			// Both this form and the begin form store the group under its name, so a later
			// statement with the same name replaces the earlier entry.
			if (tokens[2].getType() == 8 && tokens[3].getType() == 4) {
				QuotaGroup qg = new QuotaGroup(qgName, tokens[3].getText(), this);
				quotaGroups.put(qgName, qg);
				success = true;
			}
		}
		else if (tokens.length == 3) {
			if (tokens[1].getType() == 2 && tokens[2].getType() == 2) {
				if (tokens[2].toLowerCase().equals("begin")) {
					// An unclosed group is only reported. The new group still replaces it as the
					// current one.
					if (currentQuotaGroup != null) {
						appContext.syntaxErrorOnDebug("Missing end of QuotaGroup " + currentQuotaGroup.getName());
					}
					currentQuotaGroup = new QuotaGroup(qgName);
					quotaGroups.put(qgName, currentQuotaGroup);
					success = true;
				}
			}
		}
		else if (tokens.length == 2) {
			if (tokens[1].getType() == 2 && tokens[1].toLowerCase().equals("end")) {
				// A stray end is only reported. It is still counted as handled and leaves no group
				// open.
				if (currentQuotaGroup == null) {
					appContext.syntaxErrorOnDebug("There is no QuotaGroup to 'end'");
				}
				currentQuotaGroup = null;
				success = true;
			}
		}
		// Unrecognised forms return the caller's value unchanged, so an earlier success is never
		// reset to false.
		return success;
	}


	/**
	 * initializes the document
	 * @param req       the servlet request
	 * @param supervisor passed on to the CATI variable setup
	 */
	public void init(QServletRequest req, boolean supervisor) {
		if (routing == null) {
			appContext.syntaxErrorOnDebug("Block main not found");
			return;
		}
		// The follow-up block is appended before parents are set and screens are collected, so its
		// screens also get duration variables and it counts as reachable in the block check below.
		if (followUp != null) {
			routing.appendNode(followUp);
		}

		routing.setParent(null, true);

		// The main block is registered here so the debug check for unused blocks and other name
		// lookups find it.
		routingNodes.put(routing.getName(), routing);

		// Duration variables are added before the variable init loop below, so they get
		// initialized with all the others.
		for (String scrId : routing.getScreens().keySet()) {
			if (addViewingTime(scrId)) {
				final NamedVariable durationVar = new SingleValueVariable(
						Resources.getDurationVarName(scrId), this);
				ValueHolder value = new ValueHolder();
				durationVar.setValue(value);
				durationVar.setExportable(true);
				durationVar.setAsciiFormat(new AsciiFormatDescriptor(1, 15, "#.#"));
				addVariable(durationVar, true);
			}
		}

		if (ConfigStuff.isCapi()) {
			writeRescueData = true;
		}

		// CATI variables must exist before the variable init loop. They are set only after all
		// variables and text entity vars are initialized.
		createCatiVariables(req, supervisor);

		Iterator<NamedVariable> en = variables.values().iterator();
		while (en.hasNext()) {
			en.next().init();
		}

		initTextEntityVars();

		setCatiVariables(supervisor);

		for (VarArray array : varArrays.values()) {
			array.init();
		}

		// Conditions and action blocks are initialized after all variables and arrays, so anything
		// they reference by name already exists.
		routing.initConditions(this);
		dataWriteCondition.init(this);
		quotaWriteCondition.init(this);
		dataSendCondition.init(this);
		changelogCondition.init(this);
		if (changeLanguageActionBlock != null) {
			changeLanguageActionBlock.init(this);
		}
		if (startActionBlock != null) {
			startActionBlock.init(this);
		}
		if (cmplActionBlock != null) {
			cmplActionBlock.init(this);
		}
		if (timeoutActionBlock != null) {
			timeoutActionBlock.init(this);
		}
		if (resumeActionBlock != null) {
			resumeActionBlock.init(this);
		}
		if (globalBackActionBlock != null) {
			globalBackActionBlock.init(this);
		}
		if (globalContinueActionBlock != null) {
			globalContinueActionBlock.init(this);
		}
		if (globalInitActionBlock != null) {
			globalInitActionBlock.init(this);
		}
		if (globalPreAssertionActionBlock != null) {
			globalPreAssertionActionBlock.init(this);
		}
		if (globalScreenBackActionBlock != null) {
			globalScreenBackActionBlock.init(this);
		}
		if (globalScreenContinueActionBlock != null) {
			globalScreenContinueActionBlock.init(this);
		}
		if (globalScreenInitActionBlock != null) {
			globalScreenInitActionBlock.init(this);
		}
		if (globalScreenPreAssertionActionBlock != null) {
			globalScreenPreAssertionActionBlock.init(this);
		}

		if (forwardList != null) {
			forwardList.init(this);
		}
		if (appContext.debug()) {
			if (getSurveyName().equalsIgnoreCase("log")) {
				appContext.syntaxError("this surveyname is not allowed, please change it");
			}
			if (dataWriteCondition == null) {
				appContext.warning("dataWriteCondition missing in script");
			}
			if (quotaWriteCondition == null) {
				appContext.warning("quotaWriteCondition missing in script");
			}
			for (RoutingNode rn : routingNodes.values()) {
				if (rn.isBlock()) {
					// Each registered block has to be reachable from the main routing, including
					// the appended follow-up block.
					if (routing.find(rn.getName()) == null) {
						appContext.warning(String.format("Block %s doesn't appear", rn.getName()));
					}
				}
			}
			String finalName;
			if (screenProperties instanceof HTMLProperties) {
				finalName = ((HTMLProperties) screenProperties).finishedScreen();
				if (!StringTools.nullOrEmpty(finalName)) {
					if (getScreen(finalName) == null) {
						appContext.syntaxError("Missing FinishedScreen: " + finalName);
					}
				}
			}

			if (wvtScreens != null) {
				// Unknown names are collected first and removed after the loop, because removing
				// them while iterating would fail.
				List<String> toRemove = new LinkedList<>();
				for (String type : wvtScreens) {
					if (routing.findScreen(type) == null) {
						toRemove.add(type);
						appContext.syntaxError("WriteViewingTime: Unknown screen [" + type + "]");
					}
				}
				// remove unknown screens
				wvtScreens.removeAll(toRemove);
			}
			if (!chapters.isEmpty()) {
				appContext.syntaxError("missing endchapter statement");
			}
			if (!sfStack.isEmpty()) {
				appContext.syntaxError("missing endfilter statement");
			}
			if (currentQuotaGroup != null) {
				appContext.syntaxError("Missing end of QuotaGroup " + currentQuotaGroup.getName());
			}
			String[] preloadvars = mainframe.getIdAccess(settings).getPreloadHeader(getSurveyName());
			if (preloadvars != null && preloadvars.length > 1) {
				// Index 0 of the preload header is skipped. Only the entries after it must name
				// existing variables.
				for (int u = 1; u < preloadvars.length; u++) {
					if (getVariableWithoutCheck(preloadvars[u]) == null) {
						appContext.syntaxError(String.format("%s [%s]",
								Resources.texts.get("ERR_PRELOADVAR_MISS"), preloadvars[u]));
					}
				}
			}
			// An empty or absent mailbox name disables this check.
			if (!StringTools.nullOrEmpty(sendInfoMailbox) && !mailboxes.containsKey(sendInfoMailbox)) {
				appContext.syntaxError("SendInfoMailbox doesn't exist");
			}
		}

		checkQuestionOccurences(questionCount);

		checkActionBlockReferences();

		checkExportNames();

		checkMetanames();

		for (String varName : jsonDataLimit) {
			if (!hasVariable(varName)) {
				appContext.warning(String.format("jsonDataLimit: Unknown variable [%s]", varName));
			}
		}

		// With no explicit maximum, the progress bar spans the routing's screen count. For
		// example, pbarmax 0 and 12 screens gives a maximum of 12.
		if (pbarmax < 1) {
			pbar.setMax(routing.countScreens());
		}
		else {
			pbar.setMax(pbarmax);
		}

		// Reading each value forces every quota variable to be fetched now instead of on first
		// use.
		if (initQuotaInstantly) {
			for (QuotaVar quotaVar : quotaVars.values()) {
				quotaVar.getValue();
			}
		}

		for (Mailbox mbx : mailboxes.values()) {
			mbx.init();
		}
		// Database connections are only initialized here in debug mode. Mailboxes are always
		// initialized.
		if (appContext.debug()) {
			for (DatabaseConnection conn : dbConnections.values()) {
				conn.init();
			}
			for (SimpleDatabaseConnection conn : sdbConnections.values()) {
				conn.init();
			}
		}
	}

	private boolean addCatiAddressData() {
		// An unset value counts as false.
		return addCatiAddressData != null && addCatiAddressData;
	}

	/**
	 * reports questions that don't appear or appear more than once
	 * (debug mode only)
	 */
	private void checkQuestionOccurences(final Map<String, NamedCounter> questionCount) {
		// Question counters are only filled in debug mode, so this check would see nothing
		// otherwise.
		if (!appContext.debug()) {
			return;
		}
		routing.countQuestions(questionCount);
		for (NamedCounter cnt : questionCount.values()) {
			// An unused question is only a warning, but a question placed more than once is a
			// syntax error.
			if (cnt.getCount() == 0) {
				appContext.warning("Question "+ cnt.getName()+" doesn't appear");
			}
			else if (cnt.getCount() > 1) {
				appContext.syntaxError("Question "+
						cnt.getName()+" appears "+ cnt.getCount()+" times");
			}
		}
	}

	private void checkActionBlockReferences() {
		if (!appContext.debug()) {
			return;
		}
		actionBlocks.values().forEach((action) -> {
			if (action.getReferenceCounter() == 0) {
				appContext.warningOnDebug("Unused ActionBlock "+ action.getName());
			}
		});
	}


	/**
	 * starts the interview
	 * 
	 * @param out
	 *            writer to which the result will be written
	 * @param query
	 *            request parameters
	 * @param req
	 *            the servlet request
	 * @param skipRouting
	 *            if true, the routing is not performed
	 * @throws Exception
	 *             any error that needs to be reported to the user
	 */
	public void startInterview(PrintWriter out, RequestParams query,
							   QServletRequest req, boolean skipRouting) throws Exception {

		// Without a main block there is nothing to run, so the user gets an error response and no
		// state is changed.
		if (routing == null) {
			appContext.toErrResponse(out, this, Resources.texts.get("ERR_MISSING_MAINBLOCK"));
			return;
		}
		setExtURLParams(query);

		// Break and revival counters start at zero for every new interview.
		setBreakCount(0);

		setRevivals(0);

		// Screens are initialized before their labels and contents are shuffled.
		initScreens();

		shuffleLabels();
		shuffleScreencontents();

		// The routing is shuffled before routing.init(), so init works on the final order.
		routing.shuffle();
		routing.init();

		performStartup(req, true, false);

		// When skipping, the startup actions have already run but no screen is produced.
		if (skipRouting) {
			return;
		}
		routing.perform(out, null, true, appContext, req);
	}

	/**
	 * adds one single question from a script
	 * @param tk    tokens including question name
	 * @param type  question type to add
	 * @param br a script reader
	 * @throws Exception error message that is finally presented
	 *                to the user
	 */
	private void addQuestion(Token[] tk, QTYPE type, IQdotScriptReader br,
			final Map<String, NamedCounter> questionCount) throws Exception {
		String qname = ParserTools.getQName(tk, appContext);
		// The name clash check against variables, screens and routing nodes runs only in debug
		// mode.
		if (appContext.debug()) {
			appContext.println("Add Question "+ qname +"...");
			checkSyntax(qname);
			Object obj = getVariableWithoutCheck(qname);
			if (obj == null) {
				obj = screenList.get(qname);
			}
			if (obj == null) {
				obj = routingNodes.get(qname);
			}
			if (obj != null) {
				appContext.syntaxError("An object named '"+
						qname +"' already exists");
			}
		}
		QTemplate template = new QTemplate(qname, type, br, this,
				screenProperties, defaultnomissing, 1,
				multiexportlimit);
		template.setGridopennomissing(gridopennomissing);
		if (!chapters.isEmpty()) {
			template.setChapter(chapters);
		}
		// The template is built before the whitelist check. A rejected question is recorded in the
		// blacklist and never added.
		if (whitelist != null) {
			if (!whitelist.containsQuestion(qname)) {
				blacklist.addQuestion(qname);
				if (appContext.debug()) {
					appContext.warning("Question "+ qname +" removed due to whitelist");
				}
				return;
			}
		}
		Question dQ = null;
		// A type without a case here leaves dQ null, and nothing is added.
		switch (type) {
			case singleq: dQ = new SingleQ(template); break;
			case multiq: dQ = new MultiQ(template); break;
			case openq: dQ = new OpenQ(template); break;
			case textq: dQ = new TextQ(template); break;
			case numq: dQ = new NumQ(template); break;
			case singlegridq: dQ = new SingleGridQ(template); break;
			case multigridq: dQ = new MultiGridQ(template); break;
			case passwordq: dQ = new PasswdQ(template); break;
			case uploadq: dQ = new UploadQ(template); break;
		}
		if (dQ != null && dQ.getName() != null) {
			// On a name clash the first definition is kept and the later one is dropped.
			if (actionBlocks.containsKey(qname)) {
				appContext.syntaxErrorOnDebug("Question and ActionBlock with the same name: "+ qname);
			}
			else if (questionList.containsKey(qname)) {
				appContext.syntaxErrorOnDebug("duplicate question name: "+ qname);
			}
			else {
				// Counting only in debug mode matches checkQuestionOccurences, which returns early
				// otherwise.
				if (appContext.debug()) { // only count when debugging
					NamedCounter nc = new NamedCounter(dQ.getName());
					questionCount.put(dQ.getName(), nc);
				}
				questionList.put(dQ.getName(), dQ);
			}
		}
	}

	/**
	 * @return the list of open {@link Chapter}s
	 */
	public LinkedList<Chapter> getChapters() {
		return chapters;
	}

	/**
	 * sets the contents of existing variables from the given map;
	 * values equal to the missing code are cleared
	 * @param dataSource variable names and their contents
	 */
	public void readExternalData(Map<String, String> dataSource) {
		// Names without a matching variable are ignored.
		for (String varName : dataSource.keySet()) {
			NamedVariable var = getVariableWithoutCheck(varName);
			if (var != null) {
				var.setText(dataSource.get(varName));

				// discard missing codes:
				ValueHolder value = var.getValue();
				// The check runs after the text is set, so a value equal to the missing code ends
				// up empty. Nothing is cleared if no missing code is defined.
				if (missing != null && value.is(missing.intValue())) {
					value.clear();
				}
			}
		}
	}

	/**
	 * @param fmtname number format name
	 * @return OpenNumFormat with the given name, or null if the name can't be found
	 */
	public OpenNumFormat getNumFormat(String fmtname) {
		return numFormats.get(fmtname);
	}


	/**
	 * @return number of variables
	 */
	public int getVarCount() {
		return variables.size();
	}

	/**
	 * @param name
	 *            name of a sort source to be found
	 * @return corresponding sort source
	 */
	public ISortableSource getSortSrc(String name) {
		// For example, "q1.rows" splits into "q1" and "rows". Only sortOrders is searched by the
		// full name. The routing and questions are searched by the first part.
		Token[] tokens = Token.split(name, '.');
		ISortableSource misrc = sortOrders.get(name);
		if (misrc == null) {
			misrc = routing.getSortSrc(tokens[0].getText());
			if (misrc == null) {
				Question quest = questionList.get(tokens[0].getText());
				if (quest != null) {
					misrc = quest.getSortSrc(tokens);
				}
			}
		}

		// Not finding the source is only reported in debug mode. Callers get null in any case.
		if (misrc == null)
			appContext.syntaxErrorOnDebug("sortOrder "+ tokens[0].getText() +" not found");

		return misrc;
	}

	/**
	 * calls {@link Question#shuffleLabels()} for each question and
	 * {@link QScreen#shuffleLabels()} for each screen
	 */
	public void shuffleLabels() {
		// Question labels are shuffled first, then screen labels. Screen contents are shuffled
		// separately.
		Iterator<Question> it = questionList.values().iterator();
		while (it.hasNext()) {
			Question question = it.next();
			question.shuffleLabels();
		}
		for (Iterator<QScreen> qs = screenList.values().iterator(); qs.hasNext();) {
			qs.next().shuffleLabels();
		}
	}

	/**
	 * calls {@link QScreen#shuffleScreencontent()} for each screen
	 */
	public void shuffleScreencontents() {
		for (Iterator<QScreen> qs = screenList.values().iterator(); qs.hasNext();) {
			qs.next().shuffleScreencontent();
		}
	}

	/**
	 * @return true if exit is disabled on assertion errors
	 */
	public boolean disableExitOnAssert() {
		return disableExitOnAssert;
	}

	/**
	 * @return true if the back button should be visible on finish
	 */
	public boolean backbuttonOnFinish() {
		return backbuttonOnFinish;
	}

	/**
	 * @return true if templates should be interpreted again
	 * on finishing
	 */
	public boolean templatesOnFinish() {
		return templatesOnFinish;
	}

	/**
	 * @return true if assertions are ignored
	 */
	public boolean ignoreAssert() {
		return ignoreAssert;
	}

	/**
	 * @return true if the feedback feature is enabled
	 */
	public boolean feedback() {
		return feedback;
	}

	/**
	 * @return true if the keyboard feature is enabled
	 */
	public boolean keyboard() {
		return keyboard;
	}

	/**
	 * @return true if filters are ignored
	 */
	public boolean ignoreFilter() {
		return ignoreFilter;
	}

	/**
	 * @return true if nomissing settings are ignored
	 */
	public boolean ignoreNoMissing() {
		return ignoreNoMissing;
	}
}
