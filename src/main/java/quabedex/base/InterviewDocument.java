/*
 * Parses a questionnaire script into an in-memory interview and then serves as the shared state
 * that routing nodes, screens, questions and variables work against while a case runs. The
 * constructor registers the built-in system variables and then reads the script statement by
 * statement, filling name-keyed maps of settings, variables, questions, screens, routing blocks,
 * quotas, database connections and mailboxes. The order of calls is fixed: construct, then init,
 * which links the main block with the optional follow-up block, adds per-screen viewing-time and
 * CATI address variables, initializes variables, conditions and action blocks, and runs debug
 * checks. After that, startInterview prepares a fresh case or loadData restores a saved one.
 * Screen navigation is kept as space-separated names in two text variables, so history and stack
 * survive saving and reloading like any other variable.
 */
package quabedex.base;
import de.jalvivan.q.webcati.PreQuotaCache;
import de.jalvivan.q.webcati.model.CatiSysVariables;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.chapter.Chapter;
import quabedex.base.chapter.ChapterNode;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.enums.GRIDERRORTYPE;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.interfaces.ICustomSurveyObject;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.qactions.QActionBlock;
import quabedex.base.qarrays.VarArray;
import quabedex.base.questions.Question;
import quabedex.base.quotas.PreQuotaVar;
import quabedex.base.quotas.QuotaGroup;
import quabedex.base.quotas.QuotaVar;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.named.DurationVar;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.SingleValueVariable;
import quabedex.base.variables.named.TextElement;
import quabedex.base.variables.named.TextVar;
import de.jalvivan.q.webcati.enums.CATIHEADER;
import java.util.Arrays;
import java.util.TreeMap;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SYSVARS;
import quabedex.base.enums.VARSTATE;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.labelentities.ValueLabel;
import quabedex.base.misc.StringTools;
import quabedex.base.qarrays.QArray;
import quabedex.base.qarrays.QTextArray;
import quabedex.base.questions.LabeledQ;
import quabedex.base.quotas.QuotaEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeVar;
import quabedex.base.variables.named.CompleteDateVar;
import quabedex.base.variables.named.DayOfWeekVar;
import quabedex.base.variables.named.DecisionVar;
import quabedex.base.variables.named.DictFileVar;
import quabedex.base.variables.named.IntRandomVar;
import quabedex.base.variables.named.MillisVar;
import quabedex.base.variables.named.MultiQTextInsert;
import quabedex.base.variables.named.QDecimalFormat;
import quabedex.base.variables.named.RestrictVar;
import quabedex.base.variables.named.SubstitutionList;
import quabedex.base.variables.named.TimeVar;
import quabedex.tokenizer.QSkriptTokenizer;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;
import java.io.PrintWriter;
import java.util.Iterator;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.questions.MultiGridQ;
import quabedex.base.questions.MultiQ;
import quabedex.base.questions.NumQ;
import quabedex.base.questions.OpenQ;
import quabedex.base.questions.PasswdQ;
import quabedex.base.questions.SingleGridQ;
import quabedex.base.questions.SingleQ;
import quabedex.base.questions.TextQ;
import quabedex.base.questions.UploadQ;
import quabedex.html.qview.HTMLProperties;
import de.jalvivan.q.gesstabs.GtcIncludeMeta;
import de.jalvivan.q.gesstabs.VarIncCreator;
import de.jalvivan.q.gesstabs.VarIncSettings;
import java.util.Date;
import quabedex.base.colmap.Colmap;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.textentries.SimpleString;
import quabedex.html.qview.HTMLTemplate;
import quabedex.html.server.JsonRequestHandler;
import java.util.Objects;
import quabedex.base.colmap.ColmapResult;
import quabedex.base.textentries.QTextList;
import quabedex.html.server.SurveyServer;
import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.q.webcati.APIAccess;
import de.jalvivan.q.webcati.AddressLabellists;
import de.jalvivan.q.webcati.AddressLabels;
import java.util.stream.Collectors;
import org.json.JSONException;
import quabedex.base.enums.BROWSER;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.OS;
import quabedex.base.json.QJSONDataParser;
import webcatiapi.model.CATIAPIAddressFieldRole;
import webcatiapi.model.CATIAPIAddressFieldRoleResultList;
import webcatiapi.model.CATIAPIAddressFullInfoResult;
import webcatiapi.model.CATIAPIAddressLabel;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordData;
import webcatiapi.model.CATIAPIStudyPreQuotaCell;
import java.util.Collection;
import java.util.LinkedHashSet;
import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.json.reporting.JBlock;
import quabedex.base.json.reporting.JDataObject;
import quabedex.base.json.reporting.JInterview;

/**
 * Central document for one interview: every parsed part is stored here and found again by name.
 * Most collaborators receive this instance in their constructors and call back into it. Variables
 * live in one insertion-ordered map. The first registration of a name wins, and later attempts are
 * reported as duplicates and dropped.
 */
public class InterviewDocument
{
    /**
     * Static and shared by all documents: maps a script keyword to its SCRIPT_ACTION for
     * getActionBy. It is filled once, when the class is initialized.
     */
    private static final HashMap<String, SCRIPT_ACTION> ACTIONKEYMAP = new HashMap<>();
    /**
     * Maps the first token of a statement to its SCRIPT_COMMAND. The constructor lowercases that
     * token before calling getCommandBy. A key that is not in the map yields
     * SCRIPT_COMMAND.unknown, which reaches the switch's default branch and is then reported as an
     * unknown command.
     */
    private static HashMap<String, SCRIPT_COMMAND> COMMANDKEYMAP;
    /**
     * Names collected by incQuota (updateQuota passes each quota it increments) and restored from
     * saved data by loadData. It is a list, so a name can appear more than once; decQuota removes
     * only the first occurrence.
     */
    private final List<String> cQuota = new LinkedList<>();
    /**
     * Open setfilter statements. push, peek and pop all act on the head of the LinkedList, so the
     * head is always the innermost filter. endfilter pops one entry; if any remain when init runs,
     * debug mode reports a missing endfilter.
     */
    private final LinkedList<SetFilter> sfStack = new LinkedList<>();
    /**
     * Currently open chapters, outermost first. chapter appends and endchapter removes the last
     * entry. Questions defined while the list is non-empty receive it through
     * QTemplate.setChapter.
     */
    private final LinkedList<Chapter> chapters = new LinkedList<>();
    /**
     * Root of the chapter tree. Each chapter statement hands it the current open-chapter path, and
     * createVarInc later turns the tree into include lines.
     */
    private final ChapterNode chapterNode = new ChapterNode(null);
    /**
     * Variable names taken from the jsondatalimit statement, split on whitespace. init warns about
     * every name that is not a registered variable, in debug mode or not.
     */
    private final Set<String> jsonDataLimit = new HashSet<>();
    /**
     * Maps a variable name to its export alias. The first mapping for a name is kept and later
     * ones are reported and ignored. getExportName falls back to the variable name itself.
     */
    private final Map<String, String> exportMappings = new HashMap<>();
    /**
     * Maps a variable name to its meta name, following the same rules as exportMappings.
     * getMetaname falls back to the variable name.
     */
    private final Map<String, String> metanames = new HashMap<>();
    /**
     * Export names registered through addVariable(var, true) or the export statement. A second
     * registration of the same name is reported and skipped. checkExportNames and checkMetanames
     * use this set as the list of exported sources.
     */
    private final Set<String> exportVarnames = new HashSet<>();

    static
    {
        // Builds the keyword lookup maps for script actions and script commands.
        // The keyword constants (if_, for_, foreach_, while_) carry a trailing
        // underscore in the enum, so they are registered under their plain keyword.
        SCRIPT_ACTION[] values;

        // enter all possible script actions
        values = SCRIPT_ACTION.values();

        for (SCRIPT_ACTION sa : values)
        {
            ACTIONKEYMAP.put(sa.name(), sa);
        }
        // remove the underscore names of the keyword actions

        ACTIONKEYMAP.remove(SCRIPT_ACTION.if_.name());
        ACTIONKEYMAP.remove(SCRIPT_ACTION.for_.name());
        ACTIONKEYMAP.remove(SCRIPT_ACTION.foreach_.name());
        ACTIONKEYMAP.remove(SCRIPT_ACTION.while_.name());

        // explicitly enter the lowercase-keywords
        ACTIONKEYMAP.put("if", SCRIPT_ACTION.if_);
        ACTIONKEYMAP.put("for", SCRIPT_ACTION.for_);
        ACTIONKEYMAP.put("foreach", SCRIPT_ACTION.foreach_);
        ACTIONKEYMAP.put("while", SCRIPT_ACTION.while_);

        // COMMANDKEYMAP has no initializer, so it is still null the first time this static block
        // runs and the map is built here.
        if (COMMANDKEYMAP == null)
        {
            COMMANDKEYMAP = new HashMap<>();

            for (SCRIPT_COMMAND sc : SCRIPT_COMMAND.values())
            {
                COMMANDKEYMAP.put(sc.name(), sc);
            }

            // assert and if are registered under their plain keyword as well
            COMMANDKEYMAP.remove(SCRIPT_COMMAND.assert_.name());
            COMMANDKEYMAP.remove(SCRIPT_COMMAND.if_.name());
            COMMANDKEYMAP.put("assert", SCRIPT_COMMAND.assert_);
            COMMANDKEYMAP.put("if", SCRIPT_COMMAND.if_);
        }
    }

    /**
     * Set only by createCatiVariables in WebCati mode, from the request header or as an empty
     * instance. setCatiVariables returns early while it is null.
     */
    private CatiSysVariables catiHeader;
    /**
     * The group opened by "quotagroup <name> begin" and cleared by "quotagroup end". Every
     * quotavar and prequotavar statement parsed in between is added to it.
     */
    private QuotaGroup currentQuotaGroup;
    private ICustomSurveyObject customObject;


    /**
     * Plain holder, set and read from outside this class. It stays null until setExitByAction is
     * called.
     */
    private Integer exitByAction;

    /**
     * Toggled by setInPostEditMode. Switching it on also runs the durationPp bookkeeping.
     */
    private boolean inPostEditMode;
    private boolean instantUpload;
    private String manualNextScreen;
    /**
     * Package-private, unlike the surrounding fields, so other classes in quabedex.base can read it
     * directly.
     */
    PreQuotaCache preQuotaCache;
    private boolean readyToUpload;
    private boolean resetOnCmpl;
    private boolean sendInfomailOnUpload;
    /**
     * Defaults to true and can be changed by the clearonflt statement. It is exposed as
     * clearFilteredQuestions.
     */
    private boolean clearOnFlt = true;
    private boolean defaultnomissing = true;
    private boolean textReplace = true;
    /**
     * Defaults to nomissing. If the griderrortype statement names a value that is not a
     * GRIDERRORTYPE constant, the value becomes all rather than returning to the default.
     */
    private GRIDERRORTYPE griderrortype = GRIDERRORTYPE.nomissing;
    /**
     * Optional missing code set by the obsolete missingvalue statement. While it is non-null,
     * readExternalData and loadData clear any value equal to it, and createColmap writes a
     * "__missing" entry.
     */
    private Integer missing = null;
    /**
     * Exit code used for completed cases. It is 1 unless a completedexitcode statement of the
     * right shape sets another integer.
     */
    private int defaultCmplExitCode = 1;
    private boolean showHelptext = true;
    private boolean showInterviewerHelptext = true;
    /**
     * Cache for getInterviewer. A failed lookup stores the empty string, so the id access is asked
     * only once per document.
     */
    private String interviewer = null;
    public MainFrame mainframe;
    private ApplicationContext appContext;
    /**
     * Backing counter for getPropertyCount. Each call increments it first, so callers get 1, 2, 3
     * and so on.
     */
    private int propertyCount;
    /**
     * Parsed questions by name, in definition order. Questions dropped by the whitelist are never
     * added. The textarray and actionblock statements look names up here while parsing, so a
     * question must be defined before any statement that refers to it.
     */
    private LinkedHashMap<String, Question> questionList;
    /**
     * Screens by name in definition order, leaving out screens removed by the whitelist. Each
     * screen here also gets a routing node with the same name.
     */
    private LinkedHashMap<String, QScreen> screenList;
    /**
     * All named variables, both system and script ones, in insertion order. That order decides
     * colmap column positions, the sequence of exported includes and getReportRawData.
     */
    private LinkedHashMap<String, NamedVariable> variables;
    private Map<String, QuotaVar> quotaVars;
    /**
     * Keyed by the PreQuotaVar's own name. addPreQuota checks this map first, so each prefix/name
     * pair is created only once.
     */
    private Map<String, PreQuotaVar> preQuotaVars;
    /**
     * Named quota groups, in definition order. createQuotaGroup fills it, and addCatiAddressVar
     * adds one "cati.prequota.<field>" group per prequota field.
     */
    private LinkedHashMap<String, QuotaGroup> quotaGroups;
    private HashMap<String, QActionBlock> actionBlocks;
    private HashMap<String, OpenNumFormat> numFormats;
    private HashMap<String, ArraySortOrder> sortOrders;
    private HashMap<String, QComponent> components;
    private LinkedList<TextEntity> textEntities;
    private Map<String, VarArray> varArrays;
    private QScreenProperties screenProperties;
    private LinkedList<String> languagesLoaded;
    private HashMap<String, DatabaseConnection> dbConnections;
    private HashMap<String, Mailbox> mailboxes;
    private HashMap<String, SimpleDatabaseConnection> sdbConnections;
    /**
     * Together with dbMapping and dbNumerator: addDbTable numbers each distinct database name from
     * 1 upward. dbMapping maps number to name, and dbTables maps the same number to that
     * database's table names, without duplicates.
     */
    private HashMap<Integer, List<String>> dbTables;
    private HashMap<Integer, String> dbMapping;
    private int dbNumerator;
    /**
     * Jumps recorded by addNextJump and cleared per source screen by removeNextJumps. loadData
     * restores saved jumps directly onto the screens rather than into this list.
     */
    private LinkedList<NextScreenJump> nextScreenJumps;
    /**
     * Defaults are '.' for grouping and ',' for decimals. The separator statements replace them
     * only when the parameter is exactly one character long.
     */
    private char groupingSeparator;
    private char decimalSeparator;
    private int autosubmitDelay;
    private String itemMissingAlertText;
    private String labelOpenMsg;
    private String missingAlertText;
    /**
     * Passed to every question template created after it is set. The multiexportlimit statement
     * rejects zero and negative values and keeps the previous value.
     */
    private int multiexportlimit;
    /**
     * maxNumAnswers defaults to Integer.MAX_VALUE and minNumAnswers to 0. The keyword "default" in
     * their statements restores those values.
     */
    private int maxNumAnswers;
    private int minNumAnswers;
    private String noAnswerLabel;
    /**
     * Names given at construction; may be null. hasDefine compares them by exact equality, and
     * getDefines joins them with spaces.
     */
    private String[] defines;
    private SurveySettings settings;
    /**
     * Collects blocks, screens and questions dropped because a whitelist exists and does not list
     * them. whitelist is loaded only when a filename is given; while it is null, nothing is
     * dropped.
     */
    private ElementList blacklist;
    private String whitelistFilename;
    private ElementList whitelist;
    private HELPTEXT_POSITION helptextPosition;
    /**
     * Only filled in debug mode, with one counter per accepted question. After
     * routing.countQuestions, a count of 0 means the question is never reached and a count above 1
     * means it appears more than once.
     */
    private Map<String, NamedCounter> questionCount;
    private TextEntity browserNavMsg;
    private TextEntity invalidSingleMsg;
    private TextEntity idClosedMsg;
    private TextEntity caseInUseMsg;
    private TextEntity demoversionMsg;
    private TextEntity badPasswordMsg;
    private TextEntity enterPasswordButton;
    private TextEntity enterPasswordMsg;
    private TextEntity invalidInterviewerMsg;
    private TextEntity invalidIdMsg;
    private TextEntity invalidStateMsg;
    private TextEntity invalidNavMsg;
    private TextEntity mixedModeMsg;
    private TextEntity printPdfMsg;
    private TextEntity surveyClosedMsg;
    /**
     * Interview and post-processing durations, refreshed by updateDuration and updateDurationPp.
     */
    private DurationVar duration;
    private DurationVar durationPp;
    private TextElement languages;
    private SingleValueVariable finishcode;
    private SingleValueVariable breakCount;
    private SingleValueVariable instantUploadSuccess;
    private SingleValueVariable revivals;
    private TextElement iabPassword;
    /**
     * screenHistory lists every rendered screen name, separated by spaces. screenStack lists the
     * forward path with consecutive repeats collapsed, and popScreenStack shortens it. init_show
     * maintains both.
     */
    private TextVar screenHistory;
    private TextVar screenStack;
    /**
     * All four start as the never-true condition built in the constructor. A script statement with
     * more than two tokens replaces the matching one. writeData, updateQuota, sendData and
     * writeChangelog evaluate them.
     */
    private ConditionNode dataWriteCondition;
    private ConditionNode quotaWriteCondition;
    private ConditionNode dataSendCondition;
    private ConditionNode changelogCondition;
    private boolean writeRescueData;

    /**
     * Set by a bare initquotainstantly statement. init then reads the value of each QuotaVar once.
     */
    private boolean initQuotaInstantly;
    /**
     * Blocks (main is added later, by init) and screens, by name. The debug duplicate-name checks
     * for blocks, screens and questions look here as well as in variables and screenList.
     */
    private Map<String, RoutingNode> routingNodes;
    /**
     * postEdit defaults to none and writeViewingTime to none. Their statements are only accepted
     * before the first question and the first screen respectively.
     */
    private POSTEDIT postEdit;
    private OCCURENCE writeViewingTime;
    private PBarProperties pbar;
    /**
     * -1 means no pbarmax statement was given. init treats any value below 1 as unset and uses
     * routing.countScreens instead.
     */
    private int pbarmax;
    /**
     * routing holds the block named "main". followUp holds the single block flagged as follow-up,
     * which init appends to routing.
     */
    public RoutingNode routing;
    public RoutingNode followUp;
    private boolean templatesOnFinish;
    private boolean setfilteronly;

    /**
     * Each block comes from one statement via ParserTools.parseActionBlock. A redefinition warns
     * and replaces the earlier block. init initializes every non-null block, and the matching
     * perform method runs it only when it exists.
     */
    private QActionBlock resumeActionBlock;
    private QActionBlock timeoutActionBlock;
    private QActionBlock cmplActionBlock;
    private QActionBlock startActionBlock;
    private QActionBlock globalScreenPreAssertionActionBlock;
    private QActionBlock globalScreenInitActionBlock;
    private QActionBlock globalScreenContinueActionBlock;
    private QActionBlock globalScreenBackActionBlock;
    private QActionBlock globalPreAssertionActionBlock;
    private QActionBlock globalInitActionBlock;
    private QActionBlock globalContinueActionBlock;
    private QActionBlock globalBackActionBlock;
    private QActionBlock changeLanguageActionBlock;

    /**
     * Set by the finishforward statement. getValidForwardEntity returns null while this is unset.
     */
    private FinishForwardList forwardList;
    private boolean saveip;

    /**
     * Names excluded from createColmap output. They are gathered and written as a single
     * blacklisted line instead.
     */
    private Blacklist exportBlacklist;
    private boolean createLabelOpenValidation;

    private boolean defaultSortId;
    private boolean ignoreNoMissing;
    private boolean ignoreFilter;
    private boolean ignoreAssert;
    private boolean feedback;
    private boolean backbuttonOnFinish;
    private boolean disableExitOnAssert;
    private boolean keyboard;
    /**
     * When wvtByList is true, viewing times are written only for the screens in wvtScreens. In
     * debug mode, init removes names that routing cannot find.
     */
    private boolean wvtByList;
    private List<String> wvtScreens;
    /**
     * wvtInit, peInit and htpInit are set after the first valid definition of their setting, so a
     * second definition can be reported as overriding.
     */
    private boolean wvtInit;
    private boolean gridopennomissing;
    private boolean peInit;
    private boolean htpInit;
    private boolean saveOnBack;
    private boolean clearOnBack;
    private String sendInfoMailbox;

    /**
     * Last variable added through addVariable, or the existing compute selected by a compute
     * statement in a CATI address section. The export, untranslatable, json, exporttext and
     * exporttitle statements change this variable, so they must directly follow the definition
     * they belong to.
     */
    private NamedVariable currentVar;
    /**
     * Three states: null before any catiaddressdata statement, true between begin and end, and
     * false after end. addCatiAddressData() treats null as false.
     */
    private Boolean addCatiAddressData;
    private boolean autochangepbar;


    /**
     * The whole script is parsed inside the constructor. The reader must be positioned at the
     * first statement, and mainframe must supply the application context and resource access. Any
     * exception stops parsing of the remaining statements; it is reported through
     * syntaxErrorOnDebug and printed, leaving a partly filled document. Callers still have to call
     * init before using the document.
     */
    public InterviewDocument(MainFrame mainframe2, QScreenProperties screenProperties, String[] defines, String whitelistFilename, String jsessionId, IQdotScriptReader reader)
    {
        try
        {
            this.mainframe = mainframe2;
            // appContext is taken from mainframe, so mainframe has to be assigned first; nearly
            // every later step reports through appContext.
            this.appContext = mainframe.getAppContext();
            propertyCount = 0;
            questionList = new LinkedHashMap<>();
            screenList = new LinkedHashMap<>();
            variables = new LinkedHashMap<>();
            quotaVars = new LinkedHashMap<>();
            preQuotaVars = new HashMap<>();
            quotaGroups = new LinkedHashMap<>();
            actionBlocks = new HashMap<>();
            numFormats = new HashMap<>();
            sortOrders = new HashMap<>();
            components = new HashMap<>();
            textEntities = new LinkedList<>();
            varArrays = new HashMap<>();
            this.screenProperties = screenProperties;
            // screenProperties is initialized with this document before any statement is read,
            // because html statements and screen creation pass it along.
            this.screenProperties.init(this);
            languagesLoaded = new LinkedList<>();
            dbConnections = new HashMap<String, DatabaseConnection>();
            mailboxes = new HashMap<String, Mailbox>();
            sdbConnections = new HashMap<String, SimpleDatabaseConnection>();
            dbTables = new HashMap<Integer, List<String>>();
            dbMapping = new HashMap<>();
            dbNumerator = 0;
            nextScreenJumps = new LinkedList<NextScreenJump>();
            groupingSeparator = '.';
            decimalSeparator = ',';
            autosubmitDelay = 0;
            itemMissingAlertText = "Bitte antworten Sie auf alle Kategorien.";
            labelOpenMsg = "Bitte antworten Sie vollst\u00e4ndig samt Texteingaben.";
            missingAlertText = "Bitte beantworten Sie die Frage.";
            multiexportlimit = Integer.MAX_VALUE;
            maxNumAnswers = Integer.MAX_VALUE;
            minNumAnswers = 0;
            noAnswerLabel = "Keine Angabe";
            this.defines = defines;
            // Settings are read per survey name through mainframe's resource access. getSettings
            // returns this object later, and createCatiVariables depends on it.
            settings = this.mainframe.getRessourceAccess().getSurveySettings(getSurveyName());
            blacklist = new ElementList();
            // Without a filename, whitelist stays null and the whitelist checks for blocks,
            // screens and questions keep every element.
            if (!StringTools.nullOrEmpty(whitelistFilename))
            {
                this.whitelistFilename = whitelistFilename;
                this.whitelist = mainframe.getRessourceAccess().readWhitelist(getSurveyName(), whitelistFilename);
            }
            helptextPosition = HELPTEXT_POSITION.template;
            // TreeMap keeps the counters sorted by question name, so the debug occurrence reports
            // come out in alphabetical order.
            questionCount = new TreeMap<>();

            // These messages are created before parsing, so textReplace still has its default
            // value here and the message-override statements later only call setText on these
            // entities.
            browserNavMsg = createTextEntity("_browsermsg", "Bitte benutzen Sie zum Navigieren nicht die Browser-Buttons!");
            invalidSingleMsg = createTextEntity("_singlemsg", "Labels unstimmig");
            idClosedMsg = createTextEntity("_idclosed", "Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");
            caseInUseMsg = createTextEntity("_caseinuse", "The requested case is currently in use. Please try again later.");
            demoversionMsg = createTextEntity("_demoversion", "This execution is not possible due to a missing license.");
            badPasswordMsg = createTextEntity("_badpassword", "Sorry, but this password is wrong.");
            enterPasswordButton = createTextEntity("_enterpasswordbutton", "OK");
            enterPasswordMsg = createTextEntity("_enterpassword", "Please enter your password to access your personal questionnaire.");
            invalidInterviewerMsg = createTextEntity("_wronginterviewer", "This case is assigned to another interviewer.");
            invalidIdMsg = createTextEntity("_invalidrespid", "Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");
            invalidStateMsg = createTextEntity("_invalidstate", "Invalid respondent ID.<br>This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), is not registered to participate or has already been used.");
            invalidNavMsg = createTextEntity("_invalidnavigation", "This navigation is not possible.");
            mixedModeMsg = createTextEntity("_mixedmode", "This case is currently not editable in this survey mode.");
            printPdfMsg = createTextEntity("_printpdf", "An unexpected error occured while printing the PDF.");
            surveyClosedMsg = createTextEntity("_surveyclosed", "The survey is currently inactive. Please try again in a few minutes. If this messages still appears the survey might already have been closed.");

            // System variables are registered before any script statement. A script definition
            // with the same name therefore hits the duplicate check in addVariable and is
            // rejected. Variables added with true also reserve their export name.
            TextVar v = new TextVar("_idmode", this);
            v.setAsciiFormat(null);
            addVariable(v);

            duration = new DurationVar("_duration", this);
            duration.setExportable(true);
            duration.setExportTextAndTitle("Interview duration (in milliseconds)");
            addVariable(duration, true);
            durationPp = new DurationVar("_durationpp", this);
            durationPp.setExportable(ConfigStuff.isWebCati());
            durationPp.setExportTextAndTitle("Post processing duration (in milliseconds)");
            addVariable(durationPp, true);
            SingleValueVariable svv = new SingleValueVariable("_caseid", this);
            svv.setAsciiFormat(new AsciiFormatDescriptor(1, 30, "0"));
            // The case id text is taken from mainframe's current lfd at construction time.
            svv.setText(getLfd());
            svv.setExportable(true);
            svv.setExportTextAndTitle("Unique system internal case number");
            addVariable(svv, true);
            TextVar tvv = new TextVar("_respid", this);
            tvv.setAsciiFormat(new AsciiFormatDescriptor(1, 64, "text"));
            // The respondent id comes from mainframe. performStartup later uses this text as the
            // key for preload data.
            tvv.setText(this.mainframe.getRespID());
            tvv.setExportable(true);
            tvv.setExportTextAndTitle("Respondent identifier");
            addVariable(tvv, true);
            v = new TextVar("_randomid", this);
            v.setAsciiFormat(null);
            v.setText(ParserTools.getRandomID(20));
            addVariable(v);

            v = new TextVar("_jsessionid", this);
            v.setAsciiFormat(null);
            // The session id given at construction; setJSessionId can replace it later.
            v.setText(jsessionId);
            addVariable(v);

            // Filled by setExtURLParams when the request has a "uniquekey" parameter.
            v = new TextVar("_uniquekey", this);
            v.setAsciiFormat(null);
            addVariable(v);
            // setCurrentScreen keeps this variable and _lastScreen in step: the previous current
            // screen is moved to _lastScreen before the new name is stored.
            v = new TextVar("_currentScreen", this);
            v.setAsciiFormat(new AsciiFormatDescriptor(1, 40, "text"));
            v.setExportable(true);
            v.setExportTextAndTitle("Last shown screen");
            addVariable(v, true);

            v = new TextVar("_lastScreen", this);
            v.setAsciiFormat(null);
            addVariable(v);

            v = new TextVar("_surveyname", this);
            v.setAsciiFormat(new AsciiFormatDescriptor(1, 40, "text"));
            v.setText(getSurveyName());
            v.setExportable(true);
            v.setExportTextAndTitle("Study name");
            addVariable(v);

            // Space-separated names of loaded language resources, extended by
            // scanLanguageResource.
            languages = new TextElement("_languages", this, false);
            addVariable(languages);

            TextElement te5 = new TextElement("_quotaerrormsg", this);
            addVariable(te5);
            // These three text elements are what sendInfomail reads as content, recipient and
            // subject.
            te5 = new TextElement("_infomail", this, true);
            addVariable(te5);
            te5 = new TextElement("_infomailrecipient", this, true);
            addVariable(te5);
            te5 = new TextElement("_infomailsubject", this, true);
            addVariable(te5);
            SingleValueVariable svv2 = new SingleValueVariable(SYSVARS._infomailsentts.name(), this);
            // Starts with a missing state. sendInfomail stores the sending time in epoch
            // milliseconds after a successful send.
            svv2.setValue(new ValueHolder(0.0, VARSTATE.missing));
            svv2.setAsciiFormat(null);
            addVariable(svv2);

            // Registers template1 through template20 as text elements, 20 in total.
            for (int i = 1; i <= 20; i++)
            {
                te5 = new TextElement("template" + i, this, true);
                addVariable(te5);
            }

            // Holds the finish code. getFinishcode, setFinishcode and resetFinishcode act on this
            // variable.
            finishcode = new SingleValueVariable("_finished", this);
            finishcode.setValue(new ValueHolder());
            finishcode.setAsciiFormat(new AsciiFormatDescriptor(1, 10, "0"));
            finishcode.setExportable(true);
            finishcode.setExportTextAndTitle("Finish code");
            addVariable(finishcode, true);
            svv2 = new SingleValueVariable("_missing", this);
            svv2.setValue(new ValueHolder(0.0, VARSTATE.missing));
            svv2.setAsciiFormat(null);
            addVariable(svv2);

            SingleValueVariable svv3 = new SingleValueVariable("_revision", this);
            svv3.setAsciiFormat(null);
            svv3.setExportTextAndTitle("Examplesoft software version number");
            svv3.setValue(new ValueHolder(ConfigStuff.releaseNumber));
            addVariable(svv3);

            svv3 = new SingleValueVariable("_cancel", this);
            svv3.setValue(new ValueHolder());
            svv3.setAsciiFormat(null);
            addVariable(svv3);

            SingleValueVariable svv4 = new SingleValueVariable("_resume", this);
            svv4.setValue(new ValueHolder());
            svv4.setAsciiFormat(null);
            addVariable(svv4);

            SingleValueVariable svvt = new SingleValueVariable("_timeoutts", this);
            svvt.setValue(new ValueHolder());
            svvt.setAsciiFormat(null);
            addVariable(svvt);

            CompleteDateVar cd = new CompleteDateVar("_startdate", false, this);
            cd.setExportable(true);
            cd.setExportTextAndTitle("Day of first contact (YYYYMMDD)");
            addVariable(cd, true);
            TimeVar tv = new TimeVar("_starttime", false, this);
            tv.setExportable(true);
            tv.setExportTextAndTitle("Daytime of first contact (HHMMSS)");
            addVariable(tv, true);
            CompleteDateVar cd2 = new CompleteDateVar("_finishdate", true, this);
            cd2.setExportable(true);
            cd2.setExportTextAndTitle("Day of last contact (YYYYMMDD)");
            addVariable(cd2, true);
            TimeVar tv2 = new TimeVar("_finishtime", true, this);
            tv2.setExportable(true);
            tv2.setExportTextAndTitle("Daytime of last contact (HHMMSS)");
            addVariable(tv2, true);

            cd2 = new CompleteDateVar("_currentdate", true, this);
            cd2.setAsciiFormat(null);
            addVariable(cd2);
            tv2 = new TimeVar("_currenttime", true, this);
            tv2.setAsciiFormat(null);
            addVariable(tv2);

            MillisVar mv = new MillisVar("_currentmillis", true, this);
            mv.setAsciiFormat(null);
            addVariable(mv);

            DayOfWeekVar dow = new DayOfWeekVar("_startdayofweek", false, this);
            dow.setExportable(true);
            addVariable(dow);

            // Break and revival counters. startInterview sets both to 0, and the inc and dec
            // methods rewrite them through ValueHolder.
            breakCount = new SingleValueVariable("_breakcount", this);
            breakCount.setValue(new ValueHolder());
            breakCount.setAsciiFormat(new AsciiFormatDescriptor(1, 10, "0"));
            breakCount.setExportable(true);
            breakCount.setExportTextAndTitle("Number of breaks while questioning");
            addVariable(breakCount, true);
            // Value 1.0 means success for isInstantUploadSuccess; setInstantUploadSuccess writes 1
            // or 0.
            instantUploadSuccess = new SingleValueVariable("_instantuploadsuccess", this);
            instantUploadSuccess.setValue(new ValueHolder(0.0));
            instantUploadSuccess.setAsciiFormat(null);
            addVariable(instantUploadSuccess);
            revivals = new SingleValueVariable("_revivals", this);
            revivals.setValue(new ValueHolder());
            revivals.setAsciiFormat(new AsciiFormatDescriptor(1, 10, "0"));
            revivals.setExportable(true);
            revivals.setExportTextAndTitle("Number of revivals after questionnaire was closed");
            addVariable(revivals, true);

            // Filled only when the saveip setting is on; see setIp.
            TextVar tv3 = new TextVar("_ip", this);
            tv3.setAsciiFormat(new AsciiFormatDescriptor(1, 40, "text"));
            tv3.setExportable(true);
            tv3.setExportTextAndTitle("Respondent's IP address");
            addVariable(tv3);
            tv3 = new TextVar("_useragent", this);
            tv3.setAsciiFormat(null);
            tv3.setExportTextAndTitle("Respondent's user agent string");
            addVariable(tv3);
            // _browser and _os receive codes that setUserAgent derives from the user agent string.
            SingleValueVariable svvi = new SingleValueVariable("_browser", this);
            svvi.setAsciiFormat(new AsciiFormatDescriptor(1, 3, "0"));
            svvi.setExportable(true);
            svvi.setExportTextAndTitle("Respondent's browser derived from user agent string");
            addVariable(svvi, true);
            svvi = new SingleValueVariable("_os", this);
            svvi.setAsciiFormat(new AsciiFormatDescriptor(1, 3, "0"));
            svvi.setExportable(true);
            svvi.setExportTextAndTitle("Respondent's operating system derived from user agent string");
            addVariable(svvi, true);

            iabPassword = new TextElement("_iabpassword", this, false);
            addVariable(iabPassword);

            // Both start out without text; init_show and popScreenStack rewrite them as
            // space-separated screen names.
            screenHistory = new TextVar("_screenhistory", this);
            screenHistory.setAsciiFormat(null);
            addVariable(screenHistory);

            screenStack = new TextVar("_screenstack", this);
            screenStack.setAsciiFormat(null);
            addVariable(screenStack);

            // ext1 through ext30 receive external URL parameters from setExtURLParams and
            // loadData. getExtParams returns them in index order.
            for (int i = 1; i < 31; i++) // 30 vars
            {
                TextVar tv4 = new TextVar("ext" + i, this);
                tv4.setAsciiFormat(new AsciiFormatDescriptor(1, 64, "text"));
                tv4.setExportable(true);
                tv4.setExportTextAndTitle("External questionnaire parameter #" + i);
                addVariable(tv4);
            }

            // CATI-specific variables
            if (ConfigStuff.isWebCati())
            {
                // WebCati only: one text variable per CATI header. Only headers whose export() is
                // true are written to data and exported, with a 64-character-free 32-wide text
                // format.
                for (CATIHEADER hdr : CATIHEADER.values())
                {
                    TextVar tvi = new TextVar(hdr.getScriptname(), this);
                    tvi.writeData(false);
                    tvi.setAsciiFormat(null);
                    if (hdr.export())
                    {
                        tvi.writeData(true);
                        tvi.setAsciiFormat(new AsciiFormatDescriptor(1, 32, "text"));
                        tvi.setExportable(true);
                    }
                    addVariable(tvi);
                }
            }

            // Existing quota list, only loaded in debug mode
            IResourceAccess ra = this.mainframe.getRessourceAccess();
            // Stays empty outside debug mode. The quotavar check that uses it also runs only in
            // debug mode.
            Map<String, QuotaEntity> entityMap = new HashMap<>(); // Used to link named quota variables with actual quotas
            if (appContext.debug())
            {
                for (QuotaEntity entity : ra.getQuotaList(getSurveyName()))
                    entityMap.put(entity.getName(), entity);
            }

            // Default conditions that are never met
            Token[] tokens = new QSkriptTokenizer("1 eq 2", null).getTokenArray();
            dataWriteCondition = new ConditionNode(tokens);
            quotaWriteCondition = new ConditionNode(tokens);
            dataSendCondition = new ConditionNode(tokens);
            changelogCondition = new ConditionNode(tokens);

            writeRescueData = false;
            initQuotaInstantly = false;
            routingNodes = new HashMap<>();
            // Initialize parameters
            postEdit = POSTEDIT.none;
            writeViewingTime = OCCURENCE.none;
            pbar = new PBarProperties();
            pbar.setWidth(200);
            pbarmax = -1;
            // 1 for "missing" and 2 for "position". It applies only to array statements parsed
            // after the arrayinitmode statement.
            int arrayInitIndex = 1;
            // Parse command sequence
            QScreen s;
            // One statement per iteration. A statement with no tokens is skipped without being
            // reported.
            while (reader.hasMore())
            {
                Token[] autok = reader.getTokens().getTokenArray();
                boolean found = false;

                if (autok != null && autok.length > 0)
                {
                    // The keyword is lowercased before lookup, so script keywords are
                    // case-insensitive.
                    String command = autok[0].toLowerCase();
                    appContext.printlnOnDebug("command:" + command);
                    SCRIPT_COMMAND c = getCommandBy(command);
                    // Each case sets found only when the statement has the expected shape. A known
                    // keyword used with the wrong shape is therefore reported as "Unknown command"
                    // after the switch, just like an unrecognized keyword.
                    switch (c)
                    {
                    case maxnumanswers:
                    {
                        String zahlvonbis = ParserTools.getStringParam(autok, appContext);
                        // "default" resets to the unlimited value; anything else goes through
                        // ParserTools.getIntValue.
                        if (zahlvonbis.equalsIgnoreCase("default"))
                            maxNumAnswers = Integer.MAX_VALUE;
                        else
                            maxNumAnswers = ParserTools.getIntValue(zahlvonbis);
                        found = true;
                        break;
                    }
                    case minnumanswers:
                    {
                        String zahlvonbis = ParserTools.getStringParam(autok, appContext);
                        if (zahlvonbis.equalsIgnoreCase("default"))
                            minNumAnswers = 0;
                        else
                            minNumAnswers = ParserTools.getIntValue(zahlvonbis);
                        found = true;
                        break;
                    }
                    case missingvalue:
                    {
                        // After trimNumerical, exactly three tokens are required. A value outside
                        // the int range is reported but still counts as handled, and missing keeps
                        // its previous value.
                        Token[] atoks = Token.trimNumerical(autok);
                        if (atoks.length == 3 && atoks[1].getType() == 8)
                        {
                            try
                            {
                                missing = Integer.parseInt(atoks[2].getText());
                                if (appContext.debug()) appContext.warning(Resources.texts.get("TXT_COMMAND_OBSOLETE") + " [" + c.name() + "] Only used for compatibility reasons");
                            }
                            catch (Exception e)
                            {
                                if (appContext.debug()) appContext.syntaxError("Allowed range for missingvalue is from -2147483648 to 2147483647");
                            }
                            found = true;
                        }
                        break;
                    }
                    case multiexportlimit:
                    {
                        String stmp = ParserTools.getStringParam(autok, appContext);
                        int mel = ParserTools.getIntValue(stmp);
                        // Zero and negative values are reported, the previous limit is kept, and
                        // the statement still counts as handled.
                        if (mel <= 0)
                        {
                            appContext.syntaxErrorOnDebug(String.format("%s (%s)", Resources.texts.get("ERR_INVALID_VALUE"), stmp));
                        }
                        else
                        {
                            multiexportlimit = mel;
                        }
                        found = true;
                        break;
                    }
                    case helptextposition:
                        // An unknown HELPTEXT_POSITION name resets the value to template and
                        // leaves found false, so the statement is also reported as unknown.
                        if (Token.checkTypes(autok, 2, 8, 2))
                        {
                            try
                            {
                                helptextPosition = HELPTEXT_POSITION.valueOf(autok[2].getText().toLowerCase());
                                found = true;
                            }
                            catch (Exception e)
                            {
                                helptextPosition = HELPTEXT_POSITION.template;
                                found = false;
                            }
                            if (found)
                            {
                                if (htpInit) appContext.syntaxErrorOnDebug("HelptextPosition: Multiple, overriding definitions.");
                                htpInit = true;
                            }
                        }
                        break;
                    case postedit:
                        if (autok.length != 3) break;
                        // Once any question exists, postedit is reported and ignored but counted
                        // as handled, which avoids a second "unknown command" report.
                        if (!questionList.isEmpty())
                        {
                            appContext.syntaxErrorOnDebug("PostEdit: Parameter has to be set before defining Questions.");
                            found = true;
                            break;
                        }
                        try
                        {
                            // Any text that is not a POSTEDIT constant resets the mode to none and
                            // leaves found false.
                            postEdit = POSTEDIT.valueOf(autok[2].getText().toLowerCase());
                            found = true;
                        }
                        catch (Exception e)
                        {
                            postEdit = POSTEDIT.none;
                            found = false;
                        }
                        if (found)
                        {
                            if (peInit)
                            {
                                if (appContext.debug()) appContext.syntaxError("PostEdit: Multiple, overriding definitions.");
                            }
                            peInit = true;
                        }
                        break;
                    case showhelptext:
                        showHelptext = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case showinterviewerhelptext:
                        showInterviewerHelptext = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case defaultnomissing:
                        defaultnomissing = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case gridopennomissing:
                        gridopennomissing = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;

                    case writerescuedata:
                        writeRescueData = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case writeviewingtime:
                        // Accepted shapes are three tokens, or four tokens whose last is a
                        // screen-list group. The second token must also have the checked type.
                        if ((autok.length != 3 && (autok.length != 4 || autok[3].getType() != 4)) || autok[1].getType() != 8) break;
                        // Once a screen exists, the statement is reported and ignored but counted
                        // as handled.
                        if (screenList.size() > 0)
                        {
                            appContext.syntaxErrorOnDebug("WriteViewingTime: Parameter has to be set before defining Screens or Blocks.");
                            found = true;
                            break;
                        }
                        try
                        {
                            writeViewingTime = OCCURENCE.valueOf(autok[2].getText().toLowerCase());
                            found = true;
                        }
                        catch (Exception e)
                        {
                            writeViewingTime = OCCURENCE.none;
                            found = false;
                        }
                        // The list flag is cleared first, so an invalid mode or a list-free
                        // statement turns off list filtering from an earlier definition. The
                        // previously collected wvtScreens are kept.
                        wvtByList = false;
                        if (found && autok.length == 4)
                        {
                            wvtByList = true;
                            // Each list entry must be a single token of the checked type.
                            // Duplicates and other tokens are reported and skipped. For example,
                            // the list "(s1 s2 s1)" stores s1 and s2 and reports s1 once.
                            for (Token t : ((TokenConductor) autok[3]).getTokenArray())
                            {
                                if (t.getType() == 2)
                                {
                                    if (wvtScreens == null) wvtScreens = new LinkedList<>();
                                    String val = t.getText();
                                    if (!wvtScreens.contains(val))
                                    {
                                        wvtScreens.add(val);
                                    }
                                    else
                                    {
                                        appContext.syntaxErrorOnDebug("WriteViewingTime: Duplicate token in screenlist [" + t.getText() + "]");
                                    }
                                }
                                else
                                {
                                    appContext.syntaxErrorOnDebug("WriteViewingTime: Invalid token in screenlist [" + t.getText() + "]");
                                }
                            }
                        }
                        if (found)
                        {
                            if (wvtInit)
                            {
                                if (appContext.debug()) appContext.syntaxError("WriteViewingTime: Multiple, overriding definitions.");
                            }
                            wvtInit = true;
                        }
                        break;
                    case enablekeyboard:
                        keyboard = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case enabletextreplace:
                        textReplace = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case disableexitonassert:
                        disableExitOnAssert = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case backbuttononfinish:
                        backbuttonOnFinish = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case feedback:
                        feedback = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case ignoreassert:
                        ignoreAssert = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case ignorefilter:
                        ignoreFilter = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case ignorenomissing:
                        ignoreNoMissing = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case createdefaultsortid:
                        defaultSortId = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case createlabelopenvalidation:
                        createLabelOpenValidation = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case stackedbacknavigation:
                        // Accepted and marked as handled, but it only emits a debug warning and
                        // changes no setting.
                        appContext.warningOnDebug("StackedBackNavigation is currently disabled until development is finished");
                        found = true;
                        break;
                    case arrayinitmode:
                    {
                        String stmp = ParserTools.getStringParam(autok, appContext);
                        // Only "missing" and "position" are accepted, case-insensitively; any
                        // other value leaves found false.
                        if (stmp.equalsIgnoreCase("missing"))
                        {
                            arrayInitIndex = 1;
                            found = true;
                        }
                        else if (stmp.equalsIgnoreCase("position"))
                        {
                            arrayInitIndex = 2;
                            found = true;
                        }
                        break;
                    }
                    case itemmissingtext:
                        itemMissingAlertText = ParserTools.getStringParam(autok, appContext);
                        found = true;
                        break;
                    case labelopenerrormessage:
                        labelOpenMsg = ParserTools.getStringParam(autok, appContext);
                        found = true;
                        break;
                    case noanswerlabel:
                        noAnswerLabel = ParserTools.getStringParam(autok, appContext);
                        found = true;
                        break;
                    case missingtext:
                        missingAlertText = ParserTools.getStringParam(autok, appContext);
                        found = true;
                        break;
                    case autochangepbar:
                        autochangepbar = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case autosubmitdelay:
                        autosubmitDelay = ParserTools.getIntValue(ParserTools.getStringParam(autok, appContext));
                        found = true;
                        break;
                    case catiaddressdata:
                        // A begin while a section is already open reports "Expected end", and a
                        // begin after a closed section reports "Overriding definition"; in both
                        // cases the section is opened anyway. An end without an open section is
                        // reported and then closes it.
                        if (autok.length == 2 && autok[1].getType() == 2)
                        {
                            if (autok[1].toLowerCase().equals("begin"))
                            {
                                if (this.addCatiAddressData != null)
                                {
                                    appContext.syntaxErrorOnDebug(this.addCatiAddressData ? "CatiAddressData: Expected end" : "CatiAddressData: Overriding definition");
                                }
                                this.addCatiAddressData = true;
                                found = true;
                            }
                            else if (autok[1].toLowerCase().equals("end"))
                            {
                                if (this.addCatiAddressData == null || !this.addCatiAddressData)
                                {
                                    appContext.syntaxErrorOnDebug("CatiAddressData: Missing CatiAddressData begin");
                                }
                                this.addCatiAddressData = false;
                                found = true;
                            }
                        }
                        break;
                    case opennumformat:
                    {
                        // Two shapes after trimNumerical. Ten tokens give name, a checked token,
                        // four integers (min and max integer digits, then min and max fraction
                        // digits, as validateOpenNumFormat reads them), two numbers (min, max) and
                        // a final text. Eleven tokens add a third number, which is passed with the
                        // flag true. For example "f = 1 3 0 2 0 999.99 ..." gives intParams
                        // {1,3,0,2}, min 0 and max 999.99.
                        Token[] atoks = Token.trimNumerical(autok);
                        if (atoks.length == 10)
                        {
                            if (atoks[1].getType() == 2 && atoks[2].getType() == 8 && atoks[3].getType() == 2 && atoks[4].getType() == 2 && atoks[5].getType() == 2 && atoks[6].getType() == 2 && atoks[7].getType() == 2
                                            && atoks[8].getType() == 2 && ParserTools.isValidInt(atoks[3].getText()) && ParserTools.isValidInt(atoks[4].getText()) && ParserTools.isValidInt(atoks[5].getText())
                                            && ParserTools.isValidInt(atoks[6].getText()) && ParserTools.isValidFloat(atoks[7].getText()) && ParserTools.isValidFloat(atoks[8].getText()) && atoks[9].getType() == 3)
                            {
                                String var = atoks[1].getText();
                                checkSyntax(var);
                                int[] intParams = new int[4];
                                for (int k = 0; k < 4; k++)
                                {
                                    intParams[k] = ParserTools.parseInt(atoks[k + 3].getText());
                                }
                                double value1 = ParserTools.parseDouble(atoks[7].getText());
                                double value2 = ParserTools.parseDouble(atoks[8].getText());
                                // Validation and the duplicate check run only in debug mode. In
                                // every mode the new format then replaces any earlier one with the
                                // same name.
                                if (appContext.debug())
                                {
                                    validateOpenNumFormat(var, intParams, value1, value2);
                                    if (numFormats.containsKey(var)) appContext.syntaxError("OpenNumFormat namend " + var + " already exists");
                                }
                                numFormats.put(var, new OpenNumFormat(var, intParams, value1, value2, atoks[9].getText(), false, 0.0, this));
                                found = true;
                            }
                        }
                        else if (atoks.length == 11 && atoks[1].getType() == 2 && atoks[2].getType() == 8 && atoks[3].getType() == 2 && atoks[4].getType() == 2 && atoks[5].getType() == 2 && atoks[6].getType() == 2
                                        && atoks[7].getType() == 2 && atoks[8].getType() == 2 && atoks[9].getType() == 2 && ParserTools.isValidInt(atoks[3].getText()) && ParserTools.isValidInt(atoks[4].getText())
                                        && ParserTools.isValidInt(atoks[5].getText()) && ParserTools.isValidInt(atoks[6].getText()) && ParserTools.isValidFloat(atoks[7].getText()) && ParserTools.isValidFloat(atoks[8].getText())
                                        && ParserTools.isValidFloat(atoks[9].getText()) && atoks[10].getType() == 3)
                        {
                            String var = atoks[1].getText();
                            checkSyntax(var);
                            int[] intParams = new int[4];
                            for (int k = 0; k < 4; k++)
                            {
                                intParams[k] = ParserTools.parseInt(atoks[k + 3].getText());
                            }
                            double value1 = ParserTools.parseDouble(atoks[7].getText());
                            double value2 = ParserTools.parseDouble(atoks[8].getText());
                            double value3 = ParserTools.parseDouble(atoks[9].getText());
                            if (appContext.debug())
                            {
                                validateOpenNumFormat(var, intParams, value1, value2);
                                if (numFormats.containsKey(var)) appContext.syntaxError("OpenNumFormat namend " + var + " already exists");
                            }
                            numFormats.put(var, new OpenNumFormat(var, intParams, value1, value2, atoks[10].getText(), true, value3, this));
                            found = true;
                        }
                        break;
                    }
                    case changelogcondition:
                        if (autok.length > 2)
                        {
                            changelogCondition = new ConditionNode(Token.copyRight(autok, 1));
                            found = true;
                        }
                        break;
                    case datawritecondition:
                        if (autok.length > 2)
                        {
                            dataWriteCondition = new ConditionNode(Token.copyRight(autok, 1));
                            found = true;
                        }
                        break;
                    case quotawritecondition:
                        if (autok.length > 2)
                        {
                            quotaWriteCondition = new ConditionNode(Token.copyRight(autok, 1));
                            found = true;
                        }
                        break;
                    case datasendcondition:
                        if (autok.length > 2)
                        {
                            dataSendCondition = new ConditionNode(Token.copyRight(autok, 1));
                            found = true;
                        }
                        break;
                    case initquotainstantly:
                        // Only the bare keyword is accepted; any argument leaves found false.
                        if (autok.length == 1)
                        {
                            initQuotaInstantly = true;
                            found = true;
                        }
                        break;
                    case pbarmax:
                        // A value below 1 is reported in debug mode but still stored. init then
                        // treats it as unset and sizes the progress bar by the screen count.
                        if (autok.length == 3 && autok[1].getType() == 8)
                        {
                            pbarmax = ParserTools.parseInt(autok[2].getText());
                            if (appContext.debug() && pbarmax < 1) appContext.syntaxError("Invalid pBarMax parameter");
                            found = true;
                        }
                        break;
                    case completedexitcode:
                        if (autok.length == 3 && autok[1].getType() == 8)
                        {
                            defaultCmplExitCode = ParserTools.parseInt(autok[2].getText());
                            found = true;
                        }
                        break;
                    case export:
                        if (autok.length == 1)
                        {
                            // Acts on currentVar, the most recently added variable; see setExport.
                            setExport();
                            found = true;
                        }
                        break;
                    case untranslatable:
                        if (autok.length == 1)
                        {
                            setUntranslatable();
                            found = true;
                        }
                        break;
                    case exportblacklist:
                        // A second definition is reported, then replaces the first if its shape is
                        // valid.
                        if (exportBlacklist != null)
                        {
                            appContext.syntaxErrorOnDebug("multiple, overriding definition of ExportBlacklist.");
                        }
                        if (Token.checkTypes(autok, 2, 8, 3))
                        {
                            exportBlacklist = new Blacklist(autok[2].getText());
                            found = true;
                        }
                        break;
                    case exportmapping:
                        // Both arguments must be tokens of the same checked type. addExportMapping
                        // validates the alias and rejects a second mapping for the same variable.
                        if (autok.length == 3)
                        {
                            if (autok[1].getType() == 3 && autok[2].getType() == 3)
                            {
                                addExportMapping(autok[1].getText(), autok[2].getText());
                                found = true;
                            }
                        }
                        break;
                    case exporttext:
                        setExportText(autok);
                        found = true;
                        break;
                    case exporttitle:
                        setExportTitle(autok);
                        found = true;
                        break;
                    case json:
                        setJson(autok);
                        found = true;
                        break;
                    case jsondatalimit:
                        // A repeated definition warns and replaces the earlier list, provided the
                        // new statement's shape is valid.
                        if (!jsonDataLimit.isEmpty())
                        {
                            appContext.warningOnDebug("jsonDataLimit defined multiple times");
                        }
                        if (Token.checkTypes(autok, 2, 8, 3))
                        {
                            jsonDataLimit.clear();
                            // The parameter text is split on runs of whitespace. For example "a  b
                            // c" gives the names a, b and c.
                            jsonDataLimit.addAll(Arrays.asList(autok[2].getText().split("\\s+")));
                            found = true;
                        }
                        break;
                    case metaname:
                        if (autok.length == 3)
                        {
                            if (autok[1].getType() == 3 && autok[2].getType() == 3)
                            {
                                addMetaName(autok[1].getText(), autok[2].getText());
                                found = true;
                            }
                        }
                        break;
                    case saveip:
                        saveip = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case checksum:
                    // Obsolete keywords are accepted so old scripts still parse; debug mode warns
                    // and nothing else happens.
                    case clearfilteredquestions:
                    case computemissingaszero:
                    case presetfromlast:
                    case writeobserverfiles:
                    case gtcdataexportcondition:
                    case gtcreplaceexistingcases:
                    case numqdecimalseparators:
                    case defaultlanguage:
                        // Obsolete commands: accepted with a warning
                        if (appContext.debug())
                        {
                            appContext.warning(Resources.texts.get("TXT_COMMAND_OBSOLETE") + " [" + c.name() + "]");
                        }
                        found = true;
                        break;
                    case writetimestamp:
                        // Accepted without any effect
                        found = true;
                        break;

                    case decimalSeparator:
                    {
                        String tmp = ParserTools.getStringParam(autok, appContext);
                        // The parameter must be exactly one character. Longer or empty text leaves
                        // found false and keeps the previous separator.
                        if (tmp.length() == 1)
                        {
                            decimalSeparator = tmp.charAt(0);
                            found = true;
                        }
                        break;
                    }
                    case groupingSeparator:
                    {
                        String tmp = ParserTools.getStringParam(autok, appContext);
                        if (tmp.length() == 1)
                        {
                            groupingSeparator = tmp.charAt(0);
                            found = true;
                        }
                        break;
                    }
                    case clearonflt:
                        clearOnFlt = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case infomailbox:
                        sendInfoMailbox = ParserTools.getStringParam(autok, appContext);
                        found = true;
                        break;
                    case invalidsinglemsg:
                        // Each message statement replaces the text of an entity created in the
                        // constructor. The entity objects themselves stay the same.
                        invalidSingleMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case clearscreenonback:
                        clearOnBack = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case saveonback:
                        saveOnBack = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case idclosedmsg:
                        idClosedMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case caseinusemsg:
                        caseInUseMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case demoversionmsg:
                        demoversionMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case badpasswordmsg:
                        badPasswordMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case enterpasswordbutton:
                        enterPasswordButton.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case enterpasswordmsg:
                        enterPasswordMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case invalididmsg:
                        invalidIdMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case invalidinterviewermsg:
                        invalidInterviewerMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case invalidnavmsg:
                        invalidNavMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case invalidstatemsg:
                        invalidStateMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case mixedmodemsg:
                        mixedModeMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case surveyclosedmsg:
                        surveyClosedMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case printpdfmsg:
                        printPdfMsg.setText(ParserTools.getStringParam(autok, appContext), this);
                        found = true;
                        break;
                    case mailbox:
                    {
                        // The expected shape is keyword, name, a checked token and a group. The
                        // group must hold five or seven tokens in the checked alternating pattern.
                        if (!Token.checkTypes(autok, 2, 2, 8, 4)) break;
                        String mname = autok[1].getText();
                        checkSyntax(mname);
                        found = true;
                        // A duplicate name is reported but still counts as handled, and the first
                        // mailbox is kept.
                        if (mailboxes.get(mname) != null)
                        {
                            appContext.syntaxErrorOnDebug("Mailbox " + mname + " already exists!");
                            break;
                        }
                        Token[] atoks = ((TokenConductor) autok[3]).getTokenArray();
                        if (!Token.checkTypes(atoks, 3, 7, 3, 7, 3) && !Token.checkTypes(atoks, 3, 7, 3, 7, 3, 7, 3))
                        {
                            appContext.syntaxErrorOnDebug("Mailbox " + mname + " with invalid syntax!");
                            break;
                        }
                        String value1 = atoks[2].getText();
                        String value2 = atoks[4].getText();
                        // With seven tokens, the values at positions 4 and 6 become the last two
                        // constructor arguments. With five tokens, positions 2 and 4 are used.
                        if (atoks.length == 7)
                        {
                            value1 = atoks[4].getText();
                            value2 = atoks[6].getText();
                        }
                        mailboxes.put(mname, new Mailbox(this, mname, atoks[0].getText(), atoks[2].getText(), value1, value2));
                        break;
                    }
                    case griderrortype:
                    {
                        String stmp = ParserTools.getStringParam(autok, appContext);
                        try
                        {
                            // An unrecognized name is reported and the type falls back to all,
                            // while found stays true.
                            griderrortype = GRIDERRORTYPE.valueOf(stmp.toLowerCase());
                            found = true;
                        }
                        catch (Exception e)
                        {
                            griderrortype = GRIDERRORTYPE.all;
                            found = true;
                            appContext.syntaxErrorOnDebug("Invalid value for GridErrorType: " + stmp);
                        }
                        break;
                    }
                    case textelement:
                    {
                        String var = "";
                        String tmp = null;
                        // Three shapes: name only (null text), name plus text, or name plus text
                        // plus the keyword "saved". Any other keyword in the last position is
                        // reported, but the element is still created unsaved.
                        found = false;
                        boolean saved = false;
                        if (autok.length == 2)
                        {
                            var = autok[1].getText();
                            tmp = null;
                            found = true;
                        }
                        else if (autok.length == 4 && autok[2].getType() == 8 && autok[3].getType() == 3)
                        {
                            var = autok[1].getText();
                            tmp = autok[3].getText();
                            found = true;
                        }
                        else if (autok.length == 5 && autok[2].getType() == 8 && autok[3].getType() == 3 && autok[4].getType() == 2)
                        {
                            var = autok[1].getText();
                            tmp = autok[3].getText();
                            String stmp = autok[4].getText();
                            if (stmp.equals("saved"))
                            {
                                saved = true;
                            }
                            else
                            {
                                appContext.syntaxErrorOnDebug("invalid keyword '" + stmp + "' in command " + command);
                            }
                            found = true;
                        }
                        if (found)
                        {
                            // Inside a CATI address section the name must be lowercase and is
                            // stored as "cati.address.<name>". For example "zip" becomes
                            // "cati.address.zip".
                            if (addCatiAddressData())
                            {
                                checkCatiSyntax(var);
                                var = toCatiName(var);
                            }
                            else
                                checkSyntax(var);
                            TextElement te6 = new TextElement(var, this, tmp, saved);
                            addVariable(te6);
                        }
                        break;
                    }
                    case settext:
                        // Expects one group of the form name, ",", text. If the middle token is
                        // not ",", nothing is set but the statement still counts as handled.
                        if (autok.length == 2 && autok[1].getType() == 4)
                        {
                            Token[] atoks = ((TokenConductor) autok[1]).getTokenArray();
                            String var = atoks[0].getText();
                            String tmp = atoks[2].getText();
                            if (atoks[1].equals(","))
                            {
                                // The variable must already exist and be a TextElement; unknown
                                // names are reported.
                                TextElement tex = (TextElement) getVariableWithoutCheck(var);
                                if (tex != null)
                                    tex.setText(tmp);
                                else
                                    appContext.syntaxErrorOnDebug("unknown text variable: " + var);
                            }
                            found = true;
                        }
                        break;
                    case multiqtextinsert:
                        if (autok.length == 4 && autok[1].getType() == 2 && autok[2].getType() == 8 && autok[3].getType() == 4)
                        {
                            String var = autok[1].getText();
                            checkSyntax(var);
                            addVariable(new MultiQTextInsert(var, ((TokenConductor) autok[3]).getTokenArray(), this));
                            found = true;
                        }
                        break;
                    case textarray:
                        if (autok.length == 4 && autok[1].getType() == 2 && autok[2].getType() == 8)
                        {
                            String var = autok[1].getText();
                            checkSyntax(var);
                            // A duplicate name is only reported here. addVariable then reports it
                            // again and keeps the earlier variable.
                            if (getVariableWithoutCheck(var) != null)
                            {
                                appContext.syntaxErrorOnDebug("duplicate textArray: " + var);
                            }
                            found = false;
                            // The array's texts come either from a group token or from the labels
                            // of a question defined earlier, copied in that question's label-list
                            // order.
                            if (autok[3].getType() == 6)
                            {
                                Token[] atoks = ((TokenConductor) autok[3]).getTokenArray();
                                QTextArray ta = new QTextArray(var, atoks, this);
                                addVariable(ta);
                                found = true;
                            }
                            else if (autok[3].getType() == 2)
                            {
                                // The question has to appear before this statement in the script,
                                // because questionList is filled while parsing.
                                Question q = questionList.get(autok[3].getText());
                                if (q != null)
                                {
                                    List<ValueLabel> qvll = ((LabeledQ) q).labels().getValueLabelList();
                                    TextEntity[] qv = new TextEntity[qvll.size()];
                                    int index = 0;

                                    for (ValueLabel label : qvll)
                                    {
                                        qv[index++] = label.textEntity();
                                    }

                                    QTextArray ta = new QTextArray(var, qv, this);
                                    addVariable(ta);
                                    found = true;
                                }
                                else if (appContext.debug())
                                {
                                    appContext.syntaxError("Question " + autok[3].getText() + " not found");
                                }
                            }
                        }
                        break;
                    case vararray:
                        if (autok.length == 4 && autok[1].getType() == 2 && autok[2].getType() == 8 && autok[3].getType() == 4)
                        {
                            String var = autok[1].getText();
                            checkSyntax(var);
                            // varArrays is separate from variables. A duplicate is reported in
                            // debug mode, and the new array then replaces the old one.
                            if (appContext.debug() && varArrays.get(var) != null)
                            {
                                appContext.syntaxError("duplicate varArray: " + var);
                            }
                            varArrays.put(var, new VarArray(var, ((TokenConductor) autok[3]).getTokenArray(), this));
                            found = true;
                        }
                        break;
                    case arraysortorder:
                        if (autok.length == 4 && autok[1].getType() == 2 && autok[2].getType() == 8 && autok[3].getType() == 2)
                        {
                            String source = autok[3].getText();
                            // The source variable must already be defined. If it is not an array,
                            // found stays false and the statement is reported as unknown.
                            NamedVariable snv = getVariableWithoutCheck(source);
                            if (snv != null)
                            {
                                if (snv.isArray())
                                {
                                    String var = autok[1].getText();
                                    checkSyntax(var);
                                    sortOrders.put(var, new ArraySortOrder(this, var, (QArray) snv));
                                    found = true;
                                }
                            }
                            else if (appContext.debug())
                            {
                                appContext.syntaxError("ArraySortOrder definition " + source + " not found");
                            }
                        }
                        break;
                    case decisionvar:
                        if (autok.length == 4 && autok[1].getType() == 2 && autok[2].getType() == 8 && autok[3].getType() == 4)
                        {
                            String var = autok[1].getText();
                            checkSyntax(var);
                            addVariable(new DecisionVar(var, ((TokenConductor) autok[3]).getTokenArray(), this));
                            found = true;
                        }
                        break;
                    case intrandom:
                        if (autok.length == 5 && autok[1].getType() == 2 && autok[2].getType() == 8)
                        {
                            String var = autok[1].getText();
                            checkSyntax(var);
                            // Five tokens are required: keyword, name, a checked token, and the
                            // two integer bounds passed to IntRandomVar.
                            int r1 = ParserTools.parseInt(autok[3].getText());
                            int r2 = ParserTools.parseInt(autok[4].getText());

                            IntRandomVar qirv = new IntRandomVar(var, r1, r2, this);
                            addVariable(qirv);
                            found = true;
                        }
                        break;
                    case restrictvar:
                        if (autok.length == 4 && autok[1].getType() == 2 && autok[2].getType() == 8 && autok[3].getType() == 4)
                        {
                            String var = autok[1].getText();
                            checkSyntax(var);
                            RestrictVar rvar = new RestrictVar(var, ((TokenConductor) autok[3]).getTokenArray(), this);
                            addVariable(rvar);
                            found = true;
                        }
                        break;
                    case decimalformat:
                        if (autok.length > 3 && autok[1].getType() == 2 && autok[2].getType() == 8 && autok[3].getType() == 4)
                        {
                            String var = autok[1].getText();
                            checkSyntax(var);
                            Token[] atoks = ((TokenConductor) autok[3]).getTokenArray();
                            QDecimalFormat dec = new QDecimalFormat(var, atoks, this);
                            addVariable(dec);
                            found = true;
                        }
                        break;
                    case singleq:
                        // Every question type goes through addQuestion, which may drop the
                        // question because of the whitelist. The statement is still counted as
                        // handled either way.
                        addQuestion(autok, QTYPE.singleq, reader, questionCount);
                        found = true;
                        break;
                    case multiq:
                        addQuestion(autok, QTYPE.multiq, reader, questionCount);
                        found = true;
                        break;
                    case openq:
                        addQuestion(autok, QTYPE.openq, reader, questionCount);
                        found = true;
                        break;
                    case textq:
                        addQuestion(autok, QTYPE.textq, reader, questionCount);
                        found = true;
                        break;
                    case numq:
                        addQuestion(autok, QTYPE.numq, reader, questionCount);
                        found = true;
                        break;
                    case singlegridq:
                        addQuestion(autok, QTYPE.singlegridq, reader, questionCount);
                        found = true;
                        break;
                    case multigridq:
                        addQuestion(autok, QTYPE.multigridq, reader, questionCount);
                        found = true;
                        break;
                    case uploadq:
                        addQuestion(autok, QTYPE.uploadq, reader, questionCount);
                        found = true;
                        break;
                    case passwdq:
                        addQuestion(autok, QTYPE.passwordq, reader, questionCount);
                        found = true;
                        break;

                    case group:
                    {
                        // The group name comes from ParserTools.getQName. The script reader is
                        // passed to SubstitutionList together with the name.
                        String var = ParserTools.getQName(autok, appContext);
                        checkSyntax(var);
                        addVariable(new SubstitutionList(var, reader, this));
                        found = true;
                        break;
                    }
                    case quotagroup:
                        // createQuotaGroup returns the given false unless one of its shapes
                        // matches.
                        found = createQuotaGroup(autok, false);
                        break;
                    case prequotavar:
                        // The single argument has the form "prefix.name". Any other form makes
                        // addPreQuota return false, so the statement is reported as unknown.
                        if (autok.length == 2)
                        {
                            String qvar = autok[1].getText();
                            found = addPreQuota(qvar, currentQuotaGroup);
                        }
                        break;
                    case quotavar:
                        // Accepted with more than four tokens, or with exactly four tokens whose
                        // last is a group. The quota is stored as a variable, in quotaVars and in
                        // the open quota group if there is one.
                        if (autok.length > 4 || (autok.length == 4 && autok[3].getType() == 4))
                        {
                            QuotaVar qtmp = new QuotaVar(autok, this);
                            addVariable(qtmp);
                            quotaVars.put(qtmp.getName(), qtmp);
                            if (currentQuotaGroup != null) currentQuotaGroup.add(qtmp);
                            // In debug mode the name is checked, and a quota that is missing from
                            // the debug-loaded quota list is reported.
                            if (appContext.debug())
                            {
                                String var = qtmp.getName();
                                checkSyntax(var);
                                // Check if declared quota variable is also known in quota list (=synchronized)
                                QuotaEntity theQuota = entityMap.get(var);
                                if (theQuota == null)
                                {
                                    appContext.syntaxError("QuotaVar " + var + " definded in script, but missing in quota list");
                                }
                            }
                            found = true;
                        }
                        break;
                    case component:
                        // A component takes its text from the fourth token. A generalheader only
                        // works on a component defined earlier; otherwise found stays false.
                        if (autok.length == 4)
                        {
                            if (autok[1].getType() == 2 && autok[2].getType() == 8)
                            {
                                String var = autok[1].getText();
                                String tmp = autok[3].getText();
                                components.put(var, new QComponent(var, tmp));
                                found = true;
                            }
                        }
                        break;
                    case generalheader:
                        if (autok.length == 4)
                        {
                            if (autok[1].getType() == 2 && autok[2].getType() == 8)
                            {
                                QComponent qc = components.get(autok[1].getText());
                                if (qc != null)
                                {
                                    qc.setGeneralHeader(autok[3].getText());
                                    found = true;
                                }
                            }
                        }
                        break;
                    case compute:
                        if (autok.length > 3)
                        {
                            if (autok[1].getType() == 2 && autok[2].getType() == 8)
                            {
                                String var = autok[1].getText();
                                // Inside a CATI address section the name is mapped to
                                // "cati.address.<name>". An existing compute of that name, for
                                // example one created by a prequotavar statement through
                                // addCatiCompute, is only selected as currentVar, so that export
                                // or json statements that follow apply to it.
                                if (addCatiAddressData())
                                {
                                    checkCatiSyntax(var);
                                    var = toCatiName(var);
                                    NamedVariable tmpvar = getVariableWithoutCheck(var);

                                    if (tmpvar == null)
                                    {
                                        // A newly created CATI address compute is not written to
                                        // data and not exported.
                                        ComputeVar cv = new ComputeVar(var, reader, Token.copyRight(autok, 2), this, Variable.VARTYPE.COMPUTE);
                                        cv.setAsciiFormat(null);
                                        cv.setExportable(false);
                                        cv.writeData(false);
                                        addVariable(cv);
                                    }
                                    else if (tmpvar.getType() == Variable.VARTYPE.COMPUTE)
                                    {
                                        currentVar = tmpvar;
                                    }
                                    else
                                    {
                                        appContext.syntaxErrorOnDebug(String.format("Name clash [%s]", var));
                                    }
                                    found = true;
                                }
                                else
                                {
                                    checkSyntax(var);
                                    ComputeVar cv = new ComputeVar(var, reader, Token.copyRight(autok, 2), this, Variable.VARTYPE.COMPUTE);
                                    addVariable(cv);
                                    found = true;
                                }
                            }
                        }
                        break;
                    case dictfilevar:
                        // The group must be exactly file, ",", variable name, and that variable
                        // must already exist; otherwise found stays false.
                        if (autok.length == 4 && autok[2].getType() == 8 && autok[3].getType() == 4)
                        {
                            String var = autok[1].getText();
                            checkSyntax(var);
                            Token[] atoks = ((TokenConductor) autok[3]).getTokenArray();
                            if (atoks.length == 3 && atoks[1].equals(","))
                            {
                                String fname = atoks[0].getText();
                                String vname = atoks[2].getText();
                                NamedVariable snv = getVariableWithoutCheck(vname);
                                if (snv != null)
                                {
                                    DictFileVar dfv = new DictFileVar(var, fname, snv, this.mainframe.getSurveyName(), this.mainframe.getRessourceAccess(), this);
                                    addVariable(dfv);
                                    found = true;
                                }
                            }
                        }
                        break;
                    case array:
                        // Size form: name plus a group holding one integer, for example "array a
                        // (5)" gives a QArray of size 5. A non-integer size ends the case without
                        // handling.
                        if (autok.length == 3 && autok[1].getType() == 2 && autok[2].getType() == 5)
                        {
                            Token[] stoks = ((TokenConductor) autok[2]).getTokenArray();
                            if (stoks.length == 1 && stoks[0].getType() == 2)
                            {
                                String svalue = stoks[0].getText();
                                if (ParserTools.isValidInt(svalue))
                                {
                                    String var = autok[1].getText();
                                    checkSyntax(var);
                                    int size = ParserTools.parseInt(svalue);

                                    QArray qacom = new QArray(var, size, this, false, arrayInitIndex, Variable.VARTYPE.QARRAY);
                                    addVariable(qacom);
                                    found = true;
                                    if (appContext.debug() && size < 2)
                                    {
                                        appContext.warningOnDebug(String.format("Array %s initialized with a length of %d <br> Array can be simplified to <span style='color:#0d6efd;'>compute %s = 0;</span> ", var, size, var));
                                    }
                                }
                                else
                                    break;
                            }
                            else
                            {
                                break;
                            }
                        }

                        // Value form with four tokens: name, a checked token and a group of
                        // values. Only tokens of one type are taken from the group, and each is
                        // parsed as a double.
                        if (autok.length == 4)
                        {

                            Token[] tokur = ((TokenConductor) autok[3]).getTokenArray();
                            String var = autok[1].getText();
                            String tvar = var;
                            ValueHolder[] values = Arrays.stream(tokur) //
                                            .filter(t -> t.getType() == 2) //
                                            .map(to -> {
                                                try
                                                {
                                                    return new ValueHolder(Double.parseDouble(to.getText()));
                                                }
                                                catch (RuntimeException e)
                                                {
                                                    if (appContext.debug())
                                                        appContext.syntaxErrorOnDebug(String.format("Invalid Value %s in array %s", to.getText(), tvar));
                                                    // A value that cannot be parsed becomes 0.0 after a
                                                    // debug report, so the array keeps the expected
                                                    // length.
                                                    return new ValueHolder(0.0);
                                                }
                                            }) //
                                            .toArray(ValueHolder[]::new);
                            checkSyntax(var);
                            QArray qarray = new QArray(var, this, false, arrayInitIndex, Variable.VARTYPE.QARRAY, values);
                            addVariable(qarray);
                            found = true;
                            // A length below 2 only produces a debug hint that a simple compute
                            // would be enough.
                            if (appContext.debug() && values.length < 2)
                            {
                                appContext.warningOnDebug(String.format("Array %s initialized with a length of %d <br> Array can be simplified to <span style='color:#0d6efd;'>compute %s = 0;</span> ", var, values.length, var));
                            }
                        }
                        break;
                    case block:
                    {
                        if (!(autok.length == 4 || (autok.length == 5 && autok[4].getType() == 2))) break;

                        // Only the four-token form of name, a checked token and a group gets past
                        // this check.
                        if (!(autok[0].getType() == 2 && autok[1].getType() == 2 && autok[2].getType() == 8 && autok[3].getType() == 4 && autok.length == 4))
                        {
                            break;
                        }

                        String var = autok[1].getText();
                        checkSyntax(var);

                        // In debug mode a block name may not match any variable, screen or routing
                        // node already defined.
                        if (appContext.debug())
                        {// Avoid creating routing nodes with same name
                            Object entry = getVariableWithoutCheck(var);
                            if (entry == null) entry = screenList.get(var);
                            if (entry == null) entry = routingNodes.get(var);

                            if (entry != null) appContext.syntaxError("An object named '" + var + "' already exists");
                        }
                        RoutingNode node = new RoutingNode(var, ((TokenConductor) autok[3]).getTokenArray(), this, routingNodes, reader, mainframe, appContext, blacklist);
                        // The main block is kept in routing and skips the whitelist. init adds it
                        // to routingNodes later.
                        if (var.equals("main"))
                        {
                            routing = node;
                        }
                        else
                        {
                            // Only one follow-up block is allowed; a second one is reported and
                            // not used as follow-up.
                            if (node.isFollowUp())
                            {
                                if (followUp == null)
                                    followUp = node;
                                else
                                    appContext.syntaxErrorOnDebug(String.format("Follow-Up block already defined [%s]", followUp.getName()));
                            }
                            // A block missing from the whitelist is recorded in blacklist. It is
                            // never added to routingNodes but is still counted as handled.
                            if (whitelist == null || whitelist.containsBlock(var)) routingNodes.put(node.getName(), node);
                            else
                            {
                                blacklist.addBlock(var);
                                appContext.warningOnDebug("Block " + var + " removed due to whitelist");
                            }
                        }
                        found = true;
                        break;
                    }
                    case screen:
                    {
                        if (!(autok.length >= 4 && autok[2].getType() == 8)) break;

                        if (appContext.debug())
                        {// Avoid creating routing nodes with same name
                            String var = autok[1].getText();
                            Object entry = getVariableWithoutCheck(var);
                            if (entry == null) entry = screenList.get(var);
                            if (entry == null) entry = routingNodes.get(var);

                            if (entry != null) appContext.syntaxError("An object named '" + var + "' already exists");
                        }
                        String var = autok[1].getText();
                        checkSyntax(var);

                        // The screen is built by appContext from a QTemplate that is given the
                        // script reader. This happens before the whitelist check.
                        s = appContext.createQScreen(var, new QTemplate(var, QTYPE.screen, reader, this, null, false, 2, Integer.MAX_VALUE), autok, questionList, this, ra, screenProperties);

                        if (whitelist == null || whitelist.containsScreen(var))
                        {
                            // An accepted screen is registered twice: once as a screen and once as
                            // a routing node of the same name, so blocks can refer to it.
                            screenList.put(var, s);
                            routingNodes.put(var, new RoutingNode(var, s, this.mainframe));// Create screen as routing node
                        }
                        else
                        {
                            blacklist.addScreen(var);
                            appContext.warningOnDebug("Screen " + var + " removed due to whitelist");
                        }
                        found = true;
                        break;
                    }

                    case actionblock:
                        // The name must be new among action blocks and may not be the name of a
                        // question defined earlier. addQuestion checks the same clash in the
                        // opposite direction.
                        if (autok.length == 4 && autok[1].getType() == 2 && autok[2].getType() == 8 && autok[3].getType() == 6)
                        {
                            String var = autok[1].getText();
                            checkSyntax(var);
                            if (actionBlocks.containsKey(var))
                            {
                                appContext.syntaxErrorOnDebug("ActionBlock " + var + " already exists!");
                            }
                            else if (!questionList.containsKey(var))
                            {
                                actionBlocks.put(var, new QActionBlock(var, ((TokenConductor) autok[3]).getTokenArray(), this));
                                found = true;
                            }
                            else
                                appContext.syntaxErrorOnDebug("Question and ActionBlock with the same name: " + var);
                        }
                        break;
                    case databaseconnection:
                    {
                        // Two group shapes: table plus column group, or database, table plus
                        // column group. The names found are checked against the identifier pattern
                        // before the connection is created.
                        if (!Token.checkTypes(autok, 2, 2, 8, 4))
                            break;
                        String var = autok[1].getText();
                        checkSyntax(var);
                        found = true;
                        // A duplicate name counts as handled but is reported, and the first
                        // connection is kept.
                        if (dbConnections.get(var) != null)
                        {
                            appContext.syntaxErrorOnDebug("DatabaseConnection " + var + " already exists!");
                            break;
                        }
                        Token[] atoks = ((TokenConductor) autok[3]).getTokenArray();

                        String db = null;
                        String table;
                        if (Token.checkTypes(atoks, 3, 7, 4))
                        {
                            table = atoks[0].getText();
                            atoks = ((TokenConductor) atoks[2]).getTokenArray();
                        }
                        else if (Token.checkTypes(atoks, 3, 7, 3, 7, 4))
                        {
                            db = atoks[0].getText();
                            table = atoks[2].getText();
                            atoks = ((TokenConductor) atoks[4]).getTokenArray();
                        }
                        else
                        {
                            appContext.syntaxErrorOnDebug("DatabaseConnection " + var + " with invalid syntax!");
                            break;
                        }
                        // The table name must start with a letter, followed by letters, digits or
                        // underscores, in any case. For example "t_1" is accepted and "1t" is
                        // rejected.
                        if (table.isEmpty() || !table.matches("(?i)[a-z][a-z0-9_]*"))
                        {
                            appContext.syntaxErrorOnDebug(String.format("DatabaseConnection %s: Invalid table name '%s'", var, table));
                            break;
                        }
                        // The table-only form leaves db null, which is accepted. An explicit
                        // database name must match the same pattern as the table name.
                        if (db == null || !db.isEmpty() && db.matches("(?i)[a-z][a-z0-9_]*"))
                        {
                            DatabaseConnection dbc = new DatabaseConnection(this, var, db, table, atoks);
                            dbConnections.put(var, dbc);
                            // The table is registered under the connection's getDbName(), which
                            // can differ from the db token given here.
                            addDbTable(dbc.getDbName(), table);
                        }
                        else
                        {
                            appContext.syntaxErrorOnDebug(String.format("DatabaseConnection %s: Invalid database name '%s'", var, db));
                        }
                        break;
                    }
                    case simpledatabaseconnection:
                    {
                        if (!Token.checkTypes(autok, 2, 2, 8, 4))
                            break;
                        String var = autok[1].getText();
                        checkSyntax(var);
                        found = true;
                        if (sdbConnections.get(var) != null)
                        {
                            appContext.syntaxErrorOnDebug("SimpleDatabaseConnection " + var + " already exists!");
                            break;
                        }
                        sdbConnections.put(var, new SimpleDatabaseConnection(this, var, ((TokenConductor) autok[3]).getTokenArray()));
                        break;
                    }
                    case setfilter:
                    {
                        // The statement is split into two parts; the second part becomes the
                        // filter condition.
                        List<Token[]> args = Token.split(autok, 8);
                        if (args.size() != 2) break;

                        Token[] atoksA = args.get(0);
                        // The first part may be the bare keyword, keyword plus name, keyword plus
                        // "text" plus a message, or keyword plus name plus "text" plus a message.
                        if (atoksA.length != 1 && (atoksA.length != 2 || atoksA[1].getType() != 2) && (atoksA.length != 3 || atoksA[1].getType() != 2 || !atoksA[1].getText().equalsIgnoreCase("text") || atoksA[2].getType() != 3)
                                        && (atoksA.length != 4 || atoksA[1].getType() != 2 || atoksA[2].getType() != 2 || !atoksA[2].getText().equalsIgnoreCase("text") || atoksA[3].getType() != 3))
                            break; // setfilter allows an optional name and message

                        String clauseName = null;
                        String clauseMessage = null;
                        switch (atoksA.length)
                        {
                        case 2:
                            clauseName = atoksA[1].getText();
                            break;
                        case 3:
                            clauseMessage = atoksA[2].getText();
                            break;
                        case 4:
                            clauseName = atoksA[1].getText();
                            clauseMessage = atoksA[3].getText();
                            break;
                        }

                        SetFilter sf = new SetFilter(clauseName, clauseMessage, args.get(1), this);
                        // Filters nest: the new filter goes on top of sfStack, and QTemplate-based
                        // parts created afterwards can read the stack through getSfStack.
                        sfStack.push(sf);
                        found = true;
                        break;
                    }
                    case endfilter:
                        // Accepts the bare keyword, or the keyword plus one name token.
                        if (autok.length != 1 && (autok.length != 2 || autok[1].getType() != 2)) break;// endfilter allows an optional name

                        if (appContext.debug())
                        {
                            String insti = null;
                            if (autok.length == 2)
                                insti = autok[1].getText();
                            if (sfStack.isEmpty())
                            {
                                appContext.syntaxError(String.format("endfilter %s without previous setfilter", insti == null ? "" : insti));
                            }
                            else if (!sfStack.peek().hasName(insti))
                            {
                                String previous = sfStack.peek().getName();
                                if (previous == null) previous = "without name";
                                appContext.syntaxError(String.format("endfilter %s doesn't fit to setfilter %s", insti == null ? "" : insti, previous));
                            }
                        }
                        // The top filter is popped even when, in debug mode, its name did not
                        // match. An empty stack is left as it is.
                        if (!sfStack.isEmpty())
                            sfStack.pop();
                        found = true;
                        break;
                    case chapter:
                    {
                        // Two parts are required. The first holds the keyword and an optional
                        // name; the second must be a single label token.
                        List<Token[]> args = Token.split(autok, 8);
                        if (args.size() != 2) break;

                        Token[] atoksA = args.get(0);
                        if (atoksA.length != 1 && (atoksA.length != 2 || atoksA[1].getType() != 2)) break;

                        String chaptName = atoksA.length == 1 ? null : atoksA[1].getText();
                        Token[] labelTokens = args.get(1);
                        if (labelTokens.length != 1) break;
                        String label = labelTokens[0].getText();

                        chapters.add(new Chapter(chaptName, label));
                        // The sub-chapter is created from the whole open-chapter path, with the
                        // new chapter as its last element.
                        chapterNode.addSubChapter(chapters);
                        found = true;
                        break;
                    }
                    case endchapter:
                        if (autok.length != 1 && (autok.length != 2 || autok[1].getType() != 2)) break;// endchapter allows an optional name

                        if (appContext.debug())
                        {
                            String insti = null;
                            if (autok.length == 2)
                                insti = autok[1].getText();
                            if (chapters.isEmpty())
                            {
                                appContext.syntaxError(String.format("endchapter %s without previous chapter", insti == null ? "" : insti));
                            }
                            else if (!chapters.getLast().hasName(insti))
                            {
                                String previous = chapters.getLast().getName();
                                if (previous == null) previous = "without name";
                                appContext.syntaxError(String.format("endchapter %s doesn't fit to chapter %s", insti == null ? "" : insti, previous));
                            }
                        }
                        // The innermost chapter is removed even when its name did not match; an
                        // empty list is left as it is.
                        if (!chapters.isEmpty())
                            chapters.removeLast();
                        found = true;
                        break;

                    case templatesonfinish:
                        templatesOnFinish = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case setfilteronly:
                        setfilteronly = ParserTools.getBooleanValue(ParserTools.getStringParam(autok, appContext), appContext);
                        found = true;
                        break;
                    case resumeactionblock:
                        if (resumeActionBlock != null) appContext.warningOnDebug("resumeActionBlock defined multiple times");
                        // parseActionBlock returning null leaves found false and clears any
                        // earlier block of this kind.
                        resumeActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = resumeActionBlock != null;
                        break;
                    case cmplactionblock:
                        if (cmplActionBlock != null) appContext.warningOnDebug("cmplActionBlock defined multiple times");
                        cmplActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = cmplActionBlock != null;
                        break;
                    case timeoutactionblock:
                        if (timeoutActionBlock != null) appContext.warningOnDebug("timeoutActionBlock defined multiple times");
                        timeoutActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = timeoutActionBlock != null;
                        break;
                    case startactionblock:
                        if (startActionBlock != null) appContext.warningOnDebug("startActionBlock defined multiple times");
                        startActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = startActionBlock != null;
                        break;
                    case globalscreenpreassertionactionblock:
                        if (globalScreenPreAssertionActionBlock != null) appContext.warningOnDebug("globalScreenPreAssertionActionBlock defined multiple times");
                        globalScreenPreAssertionActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = globalScreenPreAssertionActionBlock != null;
                        break;
                    case globalscreeninitactionblock:
                        if (globalScreenInitActionBlock != null) appContext.warningOnDebug("globalScreenInitActionBlock defined multiple times");
                        globalScreenInitActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = globalScreenInitActionBlock != null;
                        break;
                    case globalscreencontinueactionblock:
                        if (globalScreenContinueActionBlock != null) appContext.warningOnDebug("globalScreenContinueActionBlock defined multiple times");
                        globalScreenContinueActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = globalScreenContinueActionBlock != null;
                        break;
                    case globalscreenbackactionblock:
                        if (globalScreenBackActionBlock != null) appContext.warningOnDebug("globalScreenBackActionBlock defined multiple times");
                        globalScreenBackActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = globalScreenBackActionBlock != null;
                        break;
                    case globalpreassertionactionblock:
                        if (globalPreAssertionActionBlock != null) appContext.warningOnDebug("globalPreAssertionActionBlock defined multiple times");
                        globalPreAssertionActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = globalPreAssertionActionBlock != null;
                        break;
                    case globalinitactionblock:
                        if (globalInitActionBlock != null) appContext.warningOnDebug("globalInitActionBlock defined multiple times");
                        globalInitActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = globalInitActionBlock != null;
                        break;
                    case globalcontinueactionblock:
                        if (globalContinueActionBlock != null) appContext.warningOnDebug("globalContinueActionBlock defined multiple times");
                        globalContinueActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = globalContinueActionBlock != null;
                        break;
                    case globalbackactionblock:
                        if (globalBackActionBlock != null) appContext.warningOnDebug("globalBackActionBlock defined multiple times");
                        globalBackActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = globalBackActionBlock != null;
                        break;
                    case changelanguageactionblock:
                        if (changeLanguageActionBlock != null) appContext.warningOnDebug("changeLanguageActionBlock defined multiple times");
                        changeLanguageActionBlock = ParserTools.parseActionBlock(autok, this);
                        found = changeLanguageActionBlock != null;
                        break;
                    case finishforward:
                        // A repeated definition is reported. The list is replaced only when the
                        // new statement has the three-token shape with a group.
                        if (forwardList != null)
                            appContext.syntaxErrorOnDebug("multiple, overriding definition of FinishForward.");
                        if (autok.length == 3 && autok[1].getType() == 8 && autok[2].getType() == 6)
                        {
                            forwardList = new FinishForwardList(((TokenConductor) autok[2]).getTokenArray(), this);
                            found = true;
                        }
                        break;
                    case html:
                        // Two tokens are needed. The group is passed to
                        // screenProperties.parseTokens. When screenProperties is null, the
                        // statement is accepted without any effect.
                        if (autok.length == 2)
                        {
                            if (this.screenProperties != null)
                            {
                                if (autok[1].getType() != 6) break;
                                this.screenProperties.parseTokens(((TokenConductor) autok[1]).getTokens(), command, appContext, this);
                            }
                            found = true;
                        }
                        break;
                    default:
                        break;
                    }// END SWITCH

                    // Every statement that is not marked found ends up here, both unknown keywords
                    // and known ones with a wrong shape.
                    if (!found) appContext.syntaxErrorOnDebug("Unknown command: " + command);
                }// END PARAM-SIZE>0
            }// END MAIN LOOP
        }
        catch (Exception e)
        {
            // Reaching this handler ends parsing, so statements after the failing one are not
            // read.
            appContext.syntaxErrorOnDebug(e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Creates the cache on first use and returns the same instance afterwards. The field is
	 * package-visible, so code in the package may also set it directly.
	 */
	public PreQuotaCache getPreQuotaCache() {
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
		// qgName stays empty for the two-token "end" form.
		String qgName = "";
		// Only the three- and four-token forms carry a group name, and only that name is
		// syntax-checked.
		if (tokens.length == 3 || tokens.length == 4) {
			qgName = tokens[1].getText();
			checkSyntax(qgName);
		}
		if (tokens.length == 4) {
			if (tokens[2].getType() == 8 && tokens[3].getType() == 4) {
				// Four tokens define a complete group from the last token's text. It replaces any
				// group of the same name and does not change currentQuotaGroup.
				QuotaGroup qg = new QuotaGroup(qgName, tokens[3].getText(), this);
				quotaGroups.put(qgName, qg);
				success = true;
			}
		}
		else if (tokens.length == 3) {
			if (tokens[1].getType() == 2 && tokens[2].getType() == 2) {
				if (tokens[2].toLowerCase().equals("begin")) {
					// A begin while another group is open is reported, and the new group replaces
					// it as the current one. The earlier group stays in quotaGroups.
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
			// An end without an open group is reported but still counts as handled.
			if (tokens[1].getType() == 2 && tokens[1].toLowerCase().equals("end")) {
				if (currentQuotaGroup == null) {
					appContext.syntaxErrorOnDebug("There is no QuotaGroup to 'end'");
				}
				currentQuotaGroup = null;
				success = true;
			}
		}
		return success;
	}


	/**
	 * initializes the document
	 * @param req       the servlet request
	 * @param supervisor passed on to the CATI variable setup
	 */
	public void init(QServletRequest req, boolean supervisor) {
		// Without a main block nothing else is initialized, so the document cannot route.
		if (routing == null) {
			appContext.syntaxErrorOnDebug("Block main not found");
			return;
		}
		if (followUp != null) {
			// The follow-up block becomes part of the main routing tree, after the nodes main
			// already holds.
			routing.appendNode(followUp);
		}

		routing.setParent(null, true);

		// main is added to routingNodes only now, so the debug check for unreachable blocks below
		// also sees it.
		routingNodes.put(routing.getName(), routing);

		// Adds one duration variable per screen of the main routing for which addViewingTime is
		// true. Each is exportable, with an ASCII field of width 15.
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
			// CAPI mode always writes rescue data, whatever the script set.
			writeRescueData = true;
		}

		// CATI address variables are created before the loop below, so they are initialized like
		// script variables.
		createCatiVariables(req, supervisor);

		// Every variable is initialized here, including system variables, script variables and the
		// ones created above in this method.
		Iterator<NamedVariable> en = variables.values().iterator();
		while (en.hasNext()) {
			en.next().init();
		}

		// Text entity variables are set up after the variables exist.
		initTextEntityVars();

		// CATI values are written after every variable's init has run.
		setCatiVariables(supervisor);

		for (VarArray array : varArrays.values()) {
			array.init();
		}

		// Conditions and action blocks are initialized only after all variables exist, since they
		// refer to them by name.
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
			// Warns about every block registered in routingNodes that the main routing tree cannot
			// find.
			for (RoutingNode rn : routingNodes.values()) {
				if (rn.isBlock()) {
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

			// Unknown screen names are reported and removed, so addViewingTime only matches
			// screens that routing knows.
			if (wvtScreens != null) {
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
			// The first header entry is skipped. Each entry from index 1 onward must name a
			// defined variable.
			String[] preloadvars = mainframe.getIdAccess(settings).getPreloadHeader(getSurveyName());
			if (preloadvars != null && preloadvars.length > 1) {
				for (int u = 1; u < preloadvars.length; u++) {
					if (getVariableWithoutCheck(preloadvars[u]) == null) {
						appContext.syntaxError(String.format("%s [%s]",
								Resources.texts.get("ERR_PRELOADVAR_MISS"), preloadvars[u]));
					}
				}
			}
			if (!StringTools.nullOrEmpty(sendInfoMailbox) && !mailboxes.containsKey(sendInfoMailbox)) {
				appContext.syntaxError("SendInfoMailbox doesn't exist");
			}
		}

		// These four checks return early unless debug mode is on.
		checkQuestionOccurences(questionCount);

		checkActionBlockReferences();

		checkExportNames();

		checkMetanames();

		// Runs in every mode, unlike the debug-only checks above.
		for (String varName : jsonDataLimit) {
			if (!hasVariable(varName)) {
				appContext.warning(String.format("jsonDataLimit: Unknown variable [%s]", varName));
			}
		}

		// An explicit pbarmax of at least 1 wins. Otherwise the bar's maximum is the number of
		// screens in the main routing.
		if (pbarmax < 1) {
			pbar.setMax(routing.countScreens());
		}
		else {
			pbar.setMax(pbarmax);
		}

		if (initQuotaInstantly) {
			// Only the value read matters here; the result is discarded.
			for (QuotaVar quotaVar : quotaVars.values()) {
				quotaVar.getValue();
			}
		}

		// Mailboxes are always initialized. Database connections are initialized only in debug
		// mode.
		for (Mailbox mbx : mailboxes.values()) {
			mbx.init();
		}
		if (appContext.debug()) {
			for (DatabaseConnection conn : dbConnections.values()) {
				conn.init();
			}
			for (SimpleDatabaseConnection conn : sdbConnections.values()) {
				conn.init();
			}
		}
	}

	/**
	 * Treats the unset state (null) as false.
	 */
	private boolean addCatiAddressData() {
		return addCatiAddressData != null && addCatiAddressData;
	}

	/**
	 * reports questions that don't appear or appear more than once
	 * (debug mode only)
	 */
	private void checkQuestionOccurences(final Map<String, NamedCounter> questionCount) {
		// Works only in debug mode, because questionCount is filled only then.
		if (!appContext.debug()) {
			return;
		}
		// routing.countQuestions fills the counters created by addQuestion. Zero occurrences gives
		// a warning; two or more give an error that states the count.
		routing.countQuestions(questionCount);
		for (NamedCounter cnt : questionCount.values()) {
			if (cnt.getCount() == 0) {
				appContext.warning("Question "+ cnt.getName()+" doesn't appear");
			}
			else if (cnt.getCount() > 1) {
				appContext.syntaxError("Question "+
						cnt.getName()+" appears "+ cnt.getCount()+" times");
			}
		}
	}

	/**
	 * Debug-only check: warns about each action block whose reference counter is still 0 after
	 * parsing.
	 */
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

		// With no main block, the user gets an error response and nothing else runs.
		if (routing == null) {
			appContext.toErrResponse(out, this, Resources.texts.get("ERR_MISSING_MAINBLOCK"));
			return;
		}
		// All ext parameters are rewritten; parameters missing from the query become empty
		// strings.
		setExtURLParams(query);

		// A fresh case starts with zero breaks and zero revivals.
		setBreakCount(0);

		setRevivals(0);

		// Screens are initialized before label, content and routing randomization. loadData
		// repeats the shuffles for resumed cases and then overwrites them with the saved orders.
		initScreens();

		shuffleLabels();
		shuffleScreencontents();

		routing.shuffle();
		routing.init();

		// isEntry true and resume false: preload data and request metadata are applied, then only
		// the start action block runs.
		performStartup(req, true, false);

		// With skipRouting the case is prepared but no screen is written to out.
		if (skipRouting) {
			return;
		}
		// Hands control to the main routing node, which writes the first screen to out.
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
		// In debug mode the name must be new among variables, screens and routing nodes; a clash
		// is reported, but the question is still created.
		String qname = ParserTools.getQName(tk, appContext);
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
		// The template is built before the whitelist check. Its last two arguments are the current
		// defaultnomissing and multiexportlimit values, so those settings must come earlier in the
		// script.
		QTemplate template = new QTemplate(qname, type, br, this,
				screenProperties, defaultnomissing, 1,
				multiexportlimit);
		template.setGridopennomissing(gridopennomissing);
		// A question defined inside a chapter gets the open-chapter path.
		if (!chapters.isEmpty()) {
			template.setChapter(chapters);
		}
		// A question missing from the whitelist is recorded in blacklist and not created.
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
		// A QTYPE without a case here leaves dQ null, and nothing is added.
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
		// A question whose name clashes with an action block, or duplicates an existing question,
		// is reported and not stored; the first definition is kept.
		if (dQ != null && dQ.getName() != null) {
			if (actionBlocks.containsKey(qname)) {
				appContext.syntaxErrorOnDebug("Question and ActionBlock with the same name: "+ qname);
			}
			else if (questionList.containsKey(qname)) {
				appContext.syntaxErrorOnDebug("duplicate question name: "+ qname);
			}
			else {
				// The counter exists only in debug mode, so the occurrence check in init runs only
				// then.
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
		// Returns the live list of open chapters, not a copy; it is only meaningful while parsing.
		return chapters;
	}

	/**
	 * sets the contents of existing variables from the given map;
	 * values equal to the missing code are cleared
	 * @param dataSource variable names and their contents
	 */
	public void readExternalData(Map<String, String> dataSource) {
		// Unknown names are skipped. For each known name the text is set and then compared with
		// the missing code. For example, with missing set to -9, an input of "-9" leaves the
		// variable cleared.
		for (String varName : dataSource.keySet()) {
			NamedVariable var = getVariableWithoutCheck(varName);
			if (var != null) {
				var.setText(dataSource.get(varName));

				// discard missing codes:
				ValueHolder value = var.getValue();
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
		// Returns null for an unknown name.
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
		// The name is split at dots. sortOrders is searched with the full name, then routing and
		// questionList with the first part. For example "q1.sub" tries sortOrders for "q1.sub",
		// then routing for "q1", then question q1 with both tokens. If none match, null is
		// returned and debug mode reports it.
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

		if (misrc == null)
			appContext.syntaxErrorOnDebug("sortOrder "+ tokens[0].getText() +" not found");

		return misrc;
	}

	/**
	 * calls {@link Question#shuffleLabels()} for each question and
	 * {@link QScreen#shuffleLabels()} for each screen
	 */
	public void shuffleLabels() {
		// Every question in questionList and every screen in screenList is shuffled, including
		// ones the routing might not reach.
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

	/**
	 * Checks run in this order: mailbox, recipient, then subject or content. The first failure is
	 * logged and returned as a result with an error text, and no mail is sent.
	 */
	public SendInfomailResult sendInfomail() {
		Mailbox mailbox = getSendInfoMailbox();
		if (mailbox == null) {
			writeErrorLog("Couldn't send infomail due to missing mailbox.");
			return new SendInfomailResult(Resources.texts.get("ERR_INFOMAIL_NO_MAILBOX"));
		}

		NamedVariable recipientVar = getVariableWithoutCheck("_infomailrecipient");
		// An unset or empty recipient variable counts as missing.
		String recipient = recipientVar == null ? null : recipientVar.getText();
		if (StringTools.nullOrEmpty(recipient)) {
			writeErrorLog("Couldn't send infomail due to missing recipient.");
			return new SendInfomailResult(Resources.texts.get("ERR_INFOMAIL_NO_RECIPIENT"));
		}

		NamedVariable subjectVar = getVariableWithoutCheck("_infomailsubject");
		String subject = subjectVar == null ? null : subjectVar.getText();
		NamedVariable contentVar = getVariableWithoutCheck("_infomail");
		String content = contentVar == null ? null : contentVar.getText();
		// Either a subject or a content is enough; only both being empty stops the send.
		if (StringTools.nullOrEmpty(subject) && StringTools.nullOrEmpty(content)) {
			writeErrorLog("Couldn't send infomail due to missing subject AND content.");
			return new SendInfomailResult(Resources.texts.get("ERR_INFOMAIL_NO_CONTENT"));
		}

		// A false return from Mailbox.send is reported as a messaging failure, and the sending
		// time is not recorded.
		if (!mailbox.send(recipient, subject, content)) {
			writeErrorLog("Couldn't send infomail due to a messaging exception.");
			return new SendInfomailResult(Resources.texts.get("ERR_INFOMAIL_EXCEPTION"));
		}

		// Zeitpunkt des Versands merken
		getVariableWithoutCheck(SYSVARS._infomailsentts.name()).setValue(new ValueHolder(new Date().getTime()));
		// Successful sends return a result without error text.
		return new SendInfomailResult();
	}

	public boolean sendInfomailOnUpload() {
		return sendInfomailOnUpload;
	}

	public void sendInfomailOnUpload(boolean sendInfomailOnUpload) {
		this.sendInfomailOnUpload = sendInfomailOnUpload;
	}

	/**
	 * A null password is ignored and the current value is kept.
	 */
	public void setIabPassword(String iabPassword) {
		if (iabPassword != null) this.iabPassword.setText(iabPassword);
	}

	/**
	 * Adds three header comment lines to the include: survey, production date and revision.
	 */
	private void printComments(StringList includestr) {
		// die statischen Infos
		includestr.add("// " + Resources.getHeaderCommentSurvey(getSurveyName()));
		includestr.add("// " + Resources.getHeaderCommentProdDate());
		includestr.add("// " + Resources.getHeaderCommentRevision());
	}

	/**
	 * Prints the routing tree for debugging, starting at depth 0.
	 */
	public void printRouting() {
		routing.printDebug(0);
	}

	/**
	 * Exportiert ein GTC-VIM.
	 *
	 * @param exportsettings     Einstellungen
	 * @param target             Zu befüllende Zeilenliste
	 * @param colmap             Das Colmap, anhand derer die Spalteninformationen gebildet werden.
	 * @param answeringResources Ressourcendatei, die die Labelbezeichnungen der Sprachen enthält.
	 */
	public void createVarInc(VarIncSettings exportsettings, StringList target, Colmap colmap, String answeringResources) {
		// A missing type in the settings means LEGACY.
		Resources.VARINC_TYPE method = exportsettings.getType() == null ? Resources.VARINC_TYPE.LEGACY : exportsettings.getType();

		// The language resource is scanned first, so its texts are already set on the entities
		// when the include is written.
		if (answeringResources != null) scanLanguageResource(answeringResources);

		// die statischen Infos
		if (exportsettings.isWriteComments()) printComments(target);

		GtcIncludeMeta meta = new GtcIncludeMeta();

		target.add("");
		target.add("///////////////////////");
		target.add("// EXPORTED VARS");
		target.add("");

		/*
		 * Viewingtimes (.duration) werden gesammelt und erst im eigenen Abschnitt exportiert.
		 */
		List<NamedVariable> workaround_timetoanswer = new LinkedList<>();

		// Exportable variables are written in variable order. Names ending in ".duration" are held
		// back and written in their own section, after the other variables.
		for (NamedVariable var : getVariables()) {
			if (var.isExportable()) {
				if (var.name.endsWith(".duration")) {
					workaround_timetoanswer.add(var);
				} else {
					meta.merge(var.createExportedInc(colmap, target));
					target.add("");
				}
			}
		}

		target.add("");
		target.add("///////////////////////");
		target.add("// VIEWING TIMES ");
		target.add("");

		for (NamedVariable var : workaround_timetoanswer) {
			meta.merge(var.createExportedInc(colmap, target));
		}

		target.add("");
		target.add("///////////////////////");
		target.add("// QUESTIONS");
		target.add("");

		/*
		 * Routing erzeugen
		 */
		switch (method) {
			// LEGACY builds the question part from the full variable collection, while NORMAL
			// builds it from the main routing tree.
			case LEGACY:
				meta.merge(VarIncCreator.createLegacy(exportsettings, getVariables(), target, colmap));
				break;
			case NORMAL:
				meta.merge(VarIncCreator.createAdvanced(exportsettings, target, colmap, routing));
				break;
		}

		target.add("");
		target.add("///////////////////////");
		target.add("// METADATA");
		target.add("");

		// The metadata collected from every section is written once, at the end.
		meta.toInclude(target);

		/*
		 * Chapter-Variablen übernehmen und das Chapter-Include anhängen.
		 */
		chapterNode.addVariables(meta.getChaptervars());
		// The chapter variables gathered from the sections are handed to chapterNode before its
		// include lines are added.
		target.addStrings(chapterNode.toInc());
	}

	/**
	 * True, wenn die Bedingung für das Changelog-Schreiben existiert UND erfüllt ist
	 */
	public boolean writeChangelog() {
		// A condition that is missing or evaluates false both give false.
		return changelogCondition != null && changelogCondition.fltValue();
	}

	/**
	 * True, wenn die Bedingung für das Datenschreiben on-the-fly existiert UND erfüllt ist
	 */
	public boolean writeData() {
		return dataWriteCondition != null && dataWriteCondition.fltValue();
	}

	/**
	 * True, wenn die Bedingung für das Sending von Daten on-the-fly existiert UND erfüllt ist
	 */
	public boolean sendData() {
		// Same rule as writeData: a missing condition gives false.
		return dataSendCondition != null ? dataSendCondition.fltValue() : false;
	}

	/**
	 * JSON mode writes a response frame. Otherwise the HTML error template is used, and failing
	 * that the normal template. With no template at all, the raw message is printed.
	 */
	public void sendError(PrintWriter out, String msg) {
		if (ConfigStuff.isJsonVersion()) {
			JsonRequestHandler.writeAsJson(out, new ResponseFrame(msg));

		} else {
			StringList template = getRessourceAccess().getTextRessource(getSurveyName(), "template_error.html");
			if (template == null) template = getRessourceAccess().getTextRessource(getSurveyName(), "template.html");

			if (template == null) {
				out.println(msg);

			} else {
				// Only the survey name placeholder is replaced before the template is turned into
				// HTML.
				HashMap<String, NamedObject> dummyTable = new HashMap<>();
				dummyTable.put("$surveyname", new NamedObject("$surveyname", new SimpleString(null, getSurveyName())));

				template = template.replace(dummyTable);

				// Mit den zuvor ermittelten Daten arbeiten
				HTMLTemplate generator = new HTMLTemplate(template);
				// The message is passed as "@input"; "@dummy" is given an empty string.
				HashMap<String, DataEntity> connector = new HashMap<>();
				connector.put("@input", new DataEntity("@input", msg));
				connector.put("@dummy", new DataEntity("@dummy", ""));
				template = generator.getStringList(connector);

				template.print(out);
			}
		}
	}

	public double getFinishcode() {
		// Reads val directly, whatever state the holder is in.
		return finishcode.getValue().val;
	}

	public void resetFinishcode() {
		// Resets the code to 0.0 rather than clearing it.
		finishcode.setValue(new ValueHolder(0.0));
	}

	public void setFinishcode(double finishcode) {
		this.finishcode.setValue(new ValueHolder(finishcode));
	}

	public void setBreakCount(int i) {
		breakCount.setValue(new ValueHolder(i));
	}

	public int getBreakCount() {
		// The cast to int drops any fraction.
		return (int) breakCount.getValue().val;
	}

	public void decBreakCount() {
		// The counter is read, changed by one and written back as a new holder. Decrementing from
		// 0 gives -1, since nothing stops it there.
		breakCount.setValue(new ValueHolder(breakCount.getValue().val - 1));
	}

	public void incBreakCount() {
		breakCount.setValue(new ValueHolder(breakCount.getValue().val + 1));
	}

	public void setRevivals(int i) {
		revivals.setValue(new ValueHolder(i));
	}

	public int getRevivals() {
		return (int) revivals.getValue().val;
	}

	public void decRevivals() {
		// Same read-modify-write as the break counter, with no lower bound.
		revivals.setValue(new ValueHolder(revivals.getValue().val - 1));
	}

	public void incRevivals() {
		revivals.setValue(new ValueHolder(revivals.getValue().val + 1));
	}

	/**
	 * Prüft die übergebene Ressourcendatei auf Texte zu den bekannten TextEntities.<br/>
	 * Setzt ggf. die entsprechenden Texte und Variablen.
	 */
	public void scanLanguageResource(String answeringResources) {
		/* Liste aller existierenden Texte auslesen */
		if (!StringTools.nullOrEmpty(answeringResources)) {
			// Each resource line has the form "entity-name text", split at the first space. For
			// example "q1.text Hello world" sets entity q1.text to "Hello world" and initializes
			// its variable. Lines without a space, or starting with one, and lines naming unknown
			// entities are logged as errors.
			StringList resourcestrings = getRessourceAccess().getTextRessource(getSurveyName(), answeringResources);
			if (resourcestrings != null && !resourcestrings.isEmpty()) {
				// Hilfsobjekt, um vom Namen auf die TextEntity schließen zu können
				HashMap<String, TextEntity> keys = new HashMap<>();
				// Maps entity names to entities. If two entities share a name, the later one in
				// textEntities wins.
				for (TextEntity textEntity : textEntities) keys.put(textEntity.getName(), textEntity);

				// Jetzt können wir mit der neuen Liste weitermachen
				resourcestrings.reset();
				while (resourcestrings.hasNext()) {
					String zeile = resourcestrings.next();
					int trenner = zeile.indexOf(' ');
					if (trenner > 0) {
						String variablenname = zeile.substring(0, trenner);
						String sprachlabelname = zeile.substring(trenner + 1);
						// Text und zugehörige Variable setzen
						TextEntity textEntity = keys.get(variablenname);
						if (textEntity != null) {
							textEntity.setText(sprachlabelname, this);
							textEntity.initVar(this);
						} else
							writeLog(LOGLEVEL.ERROR, String.format("Invalid row in [%s]: %s", answeringResources, zeile));
					} else
						writeLog(LOGLEVEL.ERROR, String.format("Invalid row in [%s]: %s", answeringResources, zeile));
				}
			}
		}
		/* Name der Sprach-Ressource merken (für späteren Recall) */
		languagesLoaded.add(answeringResources);
		/* Bezeichnungen für Sprachen hinzufügen */
		String alteBezeichnung = languages.getText();
		// Resource names are joined with single spaces; the first one is stored without a leading
		// space.
		if (!alteBezeichnung.isEmpty()) alteBezeichnung = alteBezeichnung.concat(" ");
		languages.setText(alteBezeichnung + answeringResources);
		/* Aktion für Umschalten der Sprache */
		performChangeLanguageAction();
	}

	/**
	 * Restores a saved case. Randomization runs first, then the saved orders overwrite it, so a
	 * resumed case sees the same order as before. After that come values, path, progress bar, ext
	 * parameters, follow-up state, languages, visit counters and screen jumps. The restored
	 * languages re-run the change-language action.
	 */
	public void loadData(InterviewDataObject idata, quabedex.base.RequestParams params) throws Exception {
		shuffleLabels();
		shuffleScreencontents();
		routing.shuffle();
		/* Gespeicherte Variablenwerte auslesen und im Doc verteilen */
		for (DataEntity entity : idata.getVariables()) {
			String qname = entity.getName();
			String content = entity.getValue();
			/* Variable auswählen */
			NamedVariable variable = getVariableWithoutCheck(qname);
			// Names that are not variables are skipped.
			if (variable != null) {
				/* Wert laden */
				variable.setStringValue(content);
				// Group variables are excluded from the missing-code check; all others are cleared
				// when their value equals the missing code.
				if (variable.getType() != Variable.VARTYPE.GROUP) {
					ValueHolder value = variable.getValue();
					if (missing != null && value.is(missing.intValue())) value.clear();
				}
			}
		}

		/* Routingorder setzen */
		Iterator<DataEntity> rotow = idata.getRoutingOrder();
		// Each saved entry names a routing node and its order string.
		while (rotow.hasNext()) {
			DataEntity entry = rotow.next();
			String code = entry.getName();
			String value = entry.getValue();
			routing.find(code).setOrder(value);
		}

		/* Labelorder setzen */
		Iterator<DataEntity> lotow = idata.getLabelOrder();
		// Saved label orders are applied to questions by name.
		while (lotow.hasNext()) {
			DataEntity labelOrder = lotow.next();
			String qname = labelOrder.getName();
			String order = labelOrder.getValue();
			Question question = questionList.get(qname);
			question.setLabelOrder(order, appContext);
		}

		/* Contentorder setzen */
		Iterator<DataEntity> sotow = idata.getScreenOrder();
		// Saved content orders are applied to screens by name.
		while (sotow.hasNext()) {
			DataEntity screenOrder = sotow.next();
			String sname = screenOrder.getName();
			String order = screenOrder.getValue();
			QScreen screen = screenList.get(sname);
			screen.setContentOrder(order, this);
		}

		String path = idata.getCurrentPath();
		// The saved path is split into tokens and handed to routing, which moves to that position.
		if (!StringTools.nullOrEmpty(path)) {
			Token tokens[] = Token.split(path);
			tokens = Token.copyRight(tokens, 0);
			routing.setPath(tokens); // und Screen laden
		}

		/* Setting des Pbar */
		String pBarProperties = idata.getPBarProperties();
		// The stored properties must tokenize to exactly one group holding one token, which is
		// parsed as the current progress value. Any other shape, or a value that does not parse,
		// leaves the default unchanged.
		if (!StringTools.nullOrEmpty(pBarProperties)) {
			QSkriptTokenizer tokenizer = new QSkriptTokenizer(pBarProperties, null);
			Token propTokens[] = tokenizer.getTokenArray();
			if (propTokens.length == 1 && propTokens[0].getType() == 4) {
				TokenConductor conductor = (TokenConductor) propTokens[0];
				Token innerTokens[] = conductor.getTokenArray();
				if (innerTokens.length == 1 && innerTokens[0].getType() == 2) {
					try {
						pBarProperties().setCurrent(Integer.parseInt(innerTokens[0].getText()));
					} catch (Exception e) {
						// bleibt beim Default.
					}
				}
			}
		}

		/* Setting der Pbarvalues */
		String newPBarValues = idata.getPBarValues();
		QSkriptTokenizer tokenizer = new QSkriptTokenizer(newPBarValues, null);
		Token tokens[] = tokenizer.getTokenArray();
		// The value string must tokenize to a single group. Its entries are assigned to the main
		// routing's screens in order. If there are fewer entries than screens, the remaining
		// screens keep their values.
		if (tokens.length == 1 && tokens[0].getType() == 4) {
			TokenConductor maindrive = (TokenConductor) tokens[0];
			tokens = maindrive.getTokenArray();
			Iterator<QScreen> iterator = routing.getScreens().values().iterator();
			for (int i = 0; iterator.hasNext(); i++) {
				if (i >= tokens.length) {
					break;
				}
				String value = tokens[i].getText();
				if (tokens[i].getType() == 4) {
					TokenConductor tc = (TokenConductor) tokens[i];
					Token tokens2[] = tc.getTokenArray();
					// An entry that is a group holding one token gives that token. A two-token
					// group gives "-" followed by the second token, for example -3.
					if (tokens2.length == 1 && tokens2[0].getType() == 2) {
						value = tokens2[0].getText();
					}
					// negativer Wert: Vorzeichen und Zahl
					if (tokens2.length == 2 && tokens2[0].getType() == 10 && tokens2[1].getType() == 2) {
						value = "-" + tokens2[1].getText();
					}
				}
				iterator.next().setPBarValue(ParserTools.parseInt(value));
			}
		}

		// Only ext parameters present in params overwrite the restored values, unlike
		// setExtURLParams, which blanks missing ones.
		if (params != null) {
			String expvariablenname;
			/* Zusatzparameter ext1 bis ext30 auslesen */
			for (int ext = 1; ext < 31; ext++) {
				expvariablenname = "ext" + ext;
				String content = params.getValue(expvariablenname);
				if (content == null) continue;
				NamedVariable ergebnis = getVariableWithoutCheck(expvariablenname);
				if (ergebnis != null) {
					ergebnis.setStringValue(content);
				}
			}
		}

		/* Initial exit code einlesen */
		String sInitialExitCode = idata.getFollowUpInitialExitcode();
		if (!StringTools.nullOrEmpty(sInitialExitCode)) {
			// The saved text is converted through a ValueHolder and becomes the follow-up block's
			// default completion exit code.
			double regentmaendlingercode = new ValueHolder(sInitialExitCode).val;
			followUp.setDefCmplExitcode(regentmaendlingercode);
		}

		/* Letzter früher besuchter Screen */
		String fuSouSc = idata.getFollowUpPreviousScreen();
		if (!StringTools.nullOrEmpty(fuSouSc)) followUp.setFollowUpPreviousScreen(fuSouSc);

		/* bereits geladene Sprachen */
		for (String language : idata.getLanguagesLoaded()) {
			// Each language is scanned again in its saved order, which also appends it to
			// languagesLoaded and _languages again.
			scanLanguageResource(language);
		}

		/* Befüllen gewisser Structural-Parameter */
		for (String questionname : idata.getQuestionsSent().keySet()) {
			// Submission counts and visit flags are restored only for questions and screens that
			// still exist.
			Question question = getQuestion(questionname);
			if (question != null) question.setTimesSubmitted(idata.getQuestionsSent().get(questionname));
		}
		for (String questionname : idata.getQuestionsVisited()) {
			Question question = getQuestion(questionname);
			if (question != null) question.setVisited(true);
		}
		for (String screenname : idata.getScreensSent().keySet()) {
			QScreen screen = getScreen(screenname);
			if (screen != null) screen.setTimesSubmitted(idata.getScreensSent().get(screenname));
		}
		for (String screenname : idata.getScreensVisited()) {
			QScreen screen = getScreen(screenname);
			if (screen != null) screen.setVisited(true);
		}

		/* Hin- und hergesprungene QScreens einlesen */
		for (NextScreenJump jump : idata.getNextScreenJumps())
			getScreen(jump.getFrom()).setTemporaryNext(jump.getTo());

		// Quota names saved with the case are appended to the list this document already holds.
		cQuota.addAll(idata.getCQuota());
		sendInfomailOnUpload = idata.sendInfomailOnUpload();
	}

	public void updateQuota() {
		// Quotas are counted only while the quota write condition holds. Each QuotaVar whose own
		// condition is true is recorded with incQuota, and then all recorded names go to the
		// resource access in one call.
		if (quotaWriteCondition.fltValue()) {
			// Liste derjenigen Quoten, die gerade hochgezählt werden.
			Set<String> list = new HashSet<>();
			// Hochzählen der Quoten.
			for (QuotaVar quota : quotaVars.values()) if (quota.condition()) {
				incQuota(quota.name);
				list.add(quota.name);
			}
			// Merken der hochgezählten Quoten.
			getRessourceAccess().quotaInc(getSurveyName(), list.toArray(new String[0]));
		}
	}

	public String getManualNextScreen() {
		return manualNextScreen;
	}

	public void setManualNextScreen(String manualNextScreen) {
		this.manualNextScreen = manualNextScreen;
	}

	public char getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(char decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	public char getGroupingSeparator() {
		return groupingSeparator;
	}

	public void setGroupingSeparator(char groupingSeparator) {
		this.groupingSeparator = groupingSeparator;
	}

	public String getSurveyName() {
		return mainframe.getSurveyName();
	}

	/**
	 * Liefert die Anzeigeparameter
	 */
	public QScreenProperties screenProperties() {
		return screenProperties;
	}

	/**
	 * Clears every variable, including the system variables.
	 */
	public void clearVariables() {
		for (NamedVariable namedVariable : getVariables()) {
			namedVariable.clear();
		}
	}

	/**
	 * Splits the stored text at single spaces and drops empty pieces, so an empty string or
	 * repeated spaces give no entries.
	 */
	private List<String> screenHistory() {
		List<String> history = new LinkedList<>();
		String histext = screenHistory.getValueString();
		for (String screen : histext.split(" ")) {
			if (!StringTools.nullOrEmpty(screen)) history.add(screen);
		}
		return history;
	}

	private List<String> screenStack() {
		List<String> stack = new LinkedList<>();
		String stext = screenStack.getValueString();
		for (String screen : stext.split(" ")) {
			if (!StringTools.nullOrEmpty(screen)) stack.add(screen);
		}
		return stack;
	}

	/**
	 * Only renders caused by going backwards, by an error or by proceeding are recorded. Proceed
	 * and error append the screen to history and push it on the stack unless it is already on top.
	 * Backwards only appends to history. For example, stack "A B" plus proceed to C gives "A B C";
	 * an error re-render of C then leaves the stack unchanged.
	 */
	public void init_show(QScreen currentscreen, SCREENRENDERREASON screenrenderreason) {

		if (currentscreen == null || !screenrenderreason.is(SCREENRENDERREASON.backwards, SCREENRENDERREASON.error, SCREENRENDERREASON.proceed))
			return;

		String name = currentscreen.getName();

		List<String> history = screenHistory();
		List<String> stack = screenStack();

		if (screenrenderreason.is(SCREENRENDERREASON.proceed, SCREENRENDERREASON.error)) {
			history.add(name);
			// Wiederholte Anzeige verhindern (Fehleranzeige).
			if (stack.isEmpty() || !stack.get(stack.size() - 1).equals(name)) {
				stack.add(name);
			}
		}

		if (screenrenderreason == SCREENRENDERREASON.backwards) {
			history.add(name);
		}

		screenHistory.setStringValue(String.join(" ", history));
		screenStack.setStringValue(String.join(" ", stack));
	}

	/**
	 * Pops without comparing the top against an expected name.
	 */
	public boolean popScreenStack() {
		return popScreenStack(null);
	}

	/**
	 * Entfernt bei korrektem Screenstack als Grundlage das oberste Element.
	 *
	 * @param basis Vergleichsanker für den Erfolg des Popvorgangs<br/>
	 *              Bei <code>null</code> oder einem leeren String wird nicht verglichen.
	 * @return <code>true</code>, wenn ein Element entfernt wurde
	 */
	public boolean popScreenStack(String basis) {
		// Pops only when the stack is non-empty and basis is empty or equals the top. For example,
		// with stack "A B C", basis "C" leaves "A B" and returns true, while basis "B" changes
		// nothing and returns false.
		List<String> stack = screenStack();
		boolean isStackOK = !stack.isEmpty();
		boolean result = false;
		if (isStackOK) {
			boolean isFusOk = StringTools.nullOrEmpty(basis) || basis.equals(stack.get(stack.size() - 1));
			if (isFusOk) {
				stack.remove(stack.size() - 1);
				screenStack.setStringValue(String.join(" ", stack));
				result = true;
			}
		}
		return result;
	}

    /**
     * initialize all screens
     */
    public void initScreens()
    {
        // Calls init on every screen in screenList, whether or not routing reaches it.
        for (QScreen screen : screenList.values()) {
            screen.init();
        }
    }

    /**
     * get all known quotavars
     */
    public Map<String,QuotaVar> getQuotaVars()
    {
        // Returns the live map, not a copy.
        return quotaVars;
    }

    /**
     * get all known preQuotavars
     */
    public Map<String,PreQuotaVar> getPreQuotaVars()
    {
        return preQuotaVars;
    }

    /**
     * retrieve list of loaded languages
     */
    public List<String> getLanguagesLoaded()
    {
        return languagesLoaded;
    }

    /**
     * get the list of database tables used in this questionnaire
     */
    public HashMap<Integer,List<String>> getDbTables()
    {
        return dbTables;
    }

    /**
     * add a prequota. type is derived from name of the prequota
     */
    private boolean addPreQuota(String preQuota, QuotaGroup qg)
    {
        // Exactly one dot is required. For example "region.north" splits into prefix "region" and
        // name "north"; "a.b.c" or "abc" return false and add nothing.
        String[] split = preQuota.split("\\.");
        if (split.length != 2) {
            return false;
        }
        // the first part gets added as part of the varname. It acts as the
        // prefix part of exported vars of the same type
        String qsetPrefix = split[0];

        // now check if this var is already known
        PreQuotaVar pq = preQuotaVars.get(preQuota);
        if (pq == null) {
            // not known -> create and add to list
            pq = new PreQuotaVar(qsetPrefix,split[1],this);
            pq.setAsciiFormat(null);
            // add this as a variable and to known preQuotaVars
            addVariable(pq);
            preQuotaVars.put(pq.getName(),pq);
        }
        // The variable is added to the group at most once, even when several statements name it.
        if (qg != null) {
            // now fill the prequota in the preQuota group (if available)
            if (!qg.contains(pq)) {
                qg.add(pq);
            }
        }
        // make sure the corresponding compute is available
        addCatiCompute(toCatiName(qsetPrefix));
        return true;
    }

    /**
     * add a prequota to a quota group. The name of the prequota is
     * generated from the given prefix and name
     */
    private boolean addPreQuota(String preQuota, String catiName, QuotaGroup qg)
    {
        // Builds the name prefix.catiName from the two arguments; otherwise follows the same
        // create-once, add-to-group, ensure-compute steps as the other addPreQuota.
        String name = preQuota + "." + catiName;
        // now check if this var is already known
        PreQuotaVar pq = preQuotaVars.get(name);
        if (pq == null) {
            // not known -> create and add to list
            pq = new PreQuotaVar(preQuota,catiName,this);
            pq.setAsciiFormat(null);
            // add this as a variable and to known preQuotaVars
            addVariable(pq);
            preQuotaVars.put(pq.getName(),pq);
        }
        if (qg != null) {
            // now fill the prequota in the preQuota group (if available)
            if (!qg.contains(pq)) {
                qg.add(pq);
            }
        }
        // make sure the corresponding compute is available
        addCatiCompute(toCatiName(preQuota));
        return true;
    }

    /**
     * add a compute variable for a CATI address base, unless a variable of
     * that name already exists. The compute is initialized with 0, is not
     * written to the data and is not exported.
     */
    private boolean addCatiCompute(String baseName)
    {
        // An existing variable of the name is reused. If it is not a compute, a type clash is
        // reported, but the method still returns true.
        NamedVariable v = getVariableWithoutCheck(baseName);
        if (v != null) {
            if (!(v instanceof ComputeVar)) {
                appContext.syntaxErrorOnDebug(String.format("Type clash with CATI address base [%s]",baseName));
            }
            return true;
        }
        try {
            // The new compute starts from the expression "0" and has no script reader. It is not
            // written to data and not exported.
            ComputeVar varName = new ComputeVar(baseName,null,TokenConductor.split("0"),this,Variable.VARTYPE.COMPUTE);
            varName.setAsciiFormat(null);
            varName.writeData(false);
            varName.setExportable(false);
            addVariable(varName);
            return true;
        }
        catch (Exception e) {
            // Only a failure while building the compute makes the method return false.
            appContext.syntaxErrorOnDebug(String.format("Couldn't create Compute [%s]", baseName));
        }
        return false;
    }

    /**
     * add a text element with the given name, unless a variable of that name
     * already exists
     */
    private void addCatiTextElement(String baseName)
    {
        // Same reuse rule as addCatiCompute: an existing variable stops the creation, and a
        // variable of another type is reported as a type clash.
        NamedVariable v = getVariableWithoutCheck(baseName);
        if (v != null) {
            if (!(v instanceof TextElement)) {
                appContext.syntaxErrorOnDebug(String.format("Type clash with CATI address base [%s]",baseName));
            }
            return;
        }
        TextElement te = new TextElement(baseName,this);
        te.setAsciiFormat(null);
        addVariable(te);
    }

    /**
     * register table in list of known DB tables
     */
    public void addDbTable(String dbname,String tablename)
    {
        // if dbname is not found, create a new entry and fill with a
        // new table with the given tablename
        if (!dbMapping.containsValue(dbname)) {
            // unknown database -> create new entry into mapping
            int newnum = ++dbNumerator;
            dbMapping.put(newnum,dbname);
            // also init a new (empty) list of tables for this database
            dbTables.put(dbNumerator,new LinkedList<String>());
        }
        // at this point the db name is known; look up its id
        int dbId = dbNumerator;
        // Looks up the number of the database name. For example, registering ("db1","t1"), then
        // ("db2","t2"), then ("db1","t3") gives 1 → [t1, t3] and 2 → [t2].
        for (Map.Entry<Integer,String> entry : dbMapping.entrySet()) {
            if (Objects.equals(entry.getValue(), dbname)) {
                dbId = entry.getKey();
                break;
            }
        }
        // now create a new table entry and fill it (if no entry with
        // the same name already exists)
        List<String> tables = dbTables.get(dbId);
        // Table names stay unique within one database.
        if (!tables.contains(tablename)) {
            tables.add(tablename);
        }
    }

    /**
     * get database name associated with the given id
     */
    public String getDbNameById(int id)
    {
        return dbMapping.get(id);
    }

    /**
     * add next screen jump
     */
    public void addNextJump(NextScreenJump jump)
    {
        nextScreenJumps.add(jump);
    }

    /**
     * remove all next jump definitions originating from the given id
     */
    public void removeNextJumps(String from)
    {
        // Matches are collected first and removed afterwards, which avoids changing the list while
        // iterating over it.
        Set<NextScreenJump> remove = new HashSet<>();
        for (NextScreenJump nsj : nextScreenJumps) {
            if (nsj.getFrom().equals(from)) {
                remove.add(nsj);
            }
        }
        // remove all that match
        nextScreenJumps.removeAll(remove);
    }

    /**
     * get next screen jumps defined
     */
    public LinkedList<NextScreenJump> getNextScreenJumps()
    {
        return nextScreenJumps;
    }

    public List<String> getCQuota()
    {
        return cQuota;
    }

    public TextVar getScreenHistory() {
        return screenHistory;
    }

    public TextVar getScreenStack() {
        return screenStack;
    }

    /**
     * Get the name of the mixed mode setting
     */
    public String getMode()
    {
        // Returns the name of the configured mixed mode.
        String mode = ConfigStuff.getMixedMode().name();
        return mode == null ? "" : mode;
    }

    /**
     * will call the id access
     */
    public String getInterviewer()
    {
        // Asks the id access once per document, with survey name and respondent id; the result, or
        // "" when there is none, is cached.
        if (interviewer == null) {
            interviewer = getIdAccess().getIdInterviewer(getSurveyName(), mainframe.getRespID());
            if (interviewer == null) {
                interviewer = "";
            }
        }
        return interviewer;
    }

    public String getEncryptedLfd()
    {
        // Encrypts the current lfd together with the survey name.
        return SurveyServer.encryptLfd(getLfd(), getSurveyName());
    }

    /**
     * provide access to current lfd
     */
    public String getLfd()
    {
        return mainframe.getLfd();
    }

    /**
     * take over external parameters ext1 ... ext30, uniquekey and idmode
     */
    public void setExtURLParams(RequestParams params)
    {
        // ext1 through ext30 are always rewritten, with an empty string for absent parameters.
        // uniquekey and idmode are changed only when the request carries them.
        for (int i = 1; i < 31; i++) {
            setExtURLParam(i,params.getValue("ext" + i));
        }
        // KEY part
        String key = params.getValue("uniquekey");
        if (key != null) {
            getVariable("_uniquekey").setText(key);
        }
        // id mode
        String mode = params.getValue("idmode");
        if (mode != null) {
            getVariable("_idmode").setText(mode);
        }
    }

    /**
     * set the content of the external parameter variable
     */
    private void setExtURLParam(int varidx,String value)
    {
        NamedVariable v = getVariableWithoutCheck("ext" + varidx);
        if (v != null) {
            // A null value becomes the empty string, so an earlier value does not survive.
            v.setText((value == null) ? "" : value);
        }
    }

    /**
     * write one error entry to the surveylog
     */
    public void writeErrorLog(String error)
    {
        writeLog(LOGLEVEL.ERROR,error);
    }

    /**
     * write one entry to the surveylog at the given loglevel
     */
    public void writeLog(LOGLEVEL loglevel,String message)
    {
        // Log entries go through the resource access and carry this document.
        getRessourceAccess().addSurveyLog(loglevel,this,message);
    }

    /**
     * show helptext
     */
    public boolean showHelptext()
    {
        return showHelptext;
    }

    /**
     * show interviewer helptext
     */
    public boolean showInterviewerHelptext()
    {
        return showInterviewerHelptext;
    }

    /**
     * run the action block of the _CMPL screen, if any
     */
    public void performCmplAction()
    {
        // Does nothing if no cmplactionblock statement was given.
        if (cmplActionBlock != null) {
            cmplActionBlock.perform();
        }
    }

    /**
     * load preload data and request meta data, then run the resume and/or
     * start action blocks
     */
    public void performStartup(QServletRequest request,boolean isEntry,boolean resume)
    {
        // The respondent id stored in _respid is the key for the preload lookup. An empty preload
        // map leaves the variables as they are.
        TextVar id = (TextVar) getVariable("_respid");
        Map<String,String> data = getIdAccess().getPreload(getSurveyName(),id.getText());
        if (!data.isEmpty()) {
            readExternalData(data);
        }
        if (request != null) {
            // add any meta data that might be present
            setRequestMetaData(request);
        }
        // On a resumed entry the resume block runs before the start block; either runs only when
        // its flag is set and the block exists.
        if (resume) {
            if (resumeActionBlock != null) {
                resumeActionBlock.perform();
            }
        }
        if (isEntry) {
            if (startActionBlock != null) {
                startActionBlock.perform();
            }
        }
    }

    /**
     * will be called when the language will be changed.
     */
    public void performChangeLanguageAction()
    {
        if (changeLanguageActionBlock != null) {
            changeLanguageActionBlock.perform();
        }
    }

    /**
     * perform global 'back' button action
     */
    public void performGlobalBackAction()
    {
        if (globalBackActionBlock != null) {
            globalBackActionBlock.perform();
        }
    }

    /**
     * perform the global ("continue") action
     */
    public void performGlobalContinueAction()
    {
        if (globalContinueActionBlock != null) {
            globalContinueActionBlock.perform();
        }
    }

    /**
     * perform the global ("init") action
     */
    public void performGlobalInitAction()
    {
        if (globalInitActionBlock != null) {
            globalInitActionBlock.perform();
        }
    }

    /**
     * perform the global ("preassertion") action
     */
    public void performGlobalPreAssertionAction()
    {
        if (globalPreAssertionActionBlock != null) {
            globalPreAssertionActionBlock.perform();
        }
    }

    public void performGlobalScreenBackAction()
    {
        if (globalScreenBackActionBlock != null) {
            globalScreenBackActionBlock.perform();
        }
    }

    public void performGlobalScreenContinueAction()
    {
        if (globalScreenContinueActionBlock != null) {
            globalScreenContinueActionBlock.perform();
        }
    }

    /**
     * Runs the global screen init block only for renders caused by going backwards, by an error,
     * by proceeding or by a language change.
     */
    public void performGlobalScreenInitAction(SCREENRENDERREASON reason)
    {
        // only run when screen is actually rendered (or ERROR'd)
        if (!reason.is(SCREENRENDERREASON.backwards,SCREENRENDERREASON.error,SCREENRENDERREASON.proceed,SCREENRENDERREASON.changelanguage)) {
            return;
        }
        if (globalScreenInitActionBlock != null) {
            globalScreenInitActionBlock.perform();
        }
    }

    public void performGlobalScreenPreAssertionAction()
    {
        if (globalScreenPreAssertionActionBlock != null) {
            globalScreenPreAssertionActionBlock.perform();
        }
    }
    /*===================================================================
      routingOrder section
      ===================================================================*/
    public LinkedList<DataEntity> getRoutingOrder()
    {
        // The main routing node adds its order entries to the fresh list.
        LinkedList<DataEntity> l = new LinkedList<>();
        routing.addOrder(l);
        return l;
    }

    /*===================================================================
      labelOrder section
      ===================================================================*/
    public LinkedList<DataEntity> getLabelOrder()
    {
        // Only questions with randomized labels are saved, each as name plus label order.
        LinkedList<DataEntity> l = new LinkedList<>();
        for (Question q : questionList.values()) {
            if (q.hasRandomLabels()) {
                l.add(new DataEntity(q.getName(),q.getLabelOrder()));
            }
        }
        return l;
    }

    /*===================================================================
      screenOrder section
      ===================================================================*/
    public LinkedList<DataEntity> getScreenOrder()
    {
        // Only screens with randomized content are saved, each as name plus content order.
        LinkedList<DataEntity> l = new LinkedList<>();
        for (QScreen qs : screenList.values()) {
            if (qs.hasRandomContent()) {
                l.add(new DataEntity(qs.getName(),qs.getContentOrder()));
            }
        }
        return l;
    }

    /**
     * get path at current position and below
     * @return the current path, or an empty string if the id is unknown
     */
    public String getCurrentPath(String id)
    {
        // A null id or an id that routing cannot find gives the empty string.
        String result = "";
        if (id != null) {
            RoutingNode rn = routing.find(id);
            if (rn != null) {
                result = rn.getCurrentPath();
            }
        }
        return result;
    }

    /**
     * retrieve list of screens that are visited and posteditable
     */
    public List<QScreen> getCurrentPosteditables() {
        // Walks the screens in routing order and keeps those that were visited and allow
        // post-editing.
        List<QScreen> result = new LinkedList<>();
        for (QScreen qs : getOrderedScreenList().values()) {
            if (qs.isVisited() && qs.isPostEditable()) {
                result.add(qs);
            }
        }
        return result;
    }

    /**
     * see if we have current posteditables in this questionnaire
     */
    public boolean hasCurrentPosteditables() {
        return !getCurrentPosteditables().isEmpty();
    }

    /**
     * Exact, case-sensitive comparison against the defines given at construction; null defines
     * always give false.
     */
    public boolean hasDefine(String define)
    {
        // check if the given name is in the list of defines
        if (defines == null) {
            return false;
        }
        for (String def : defines) {
            if (def.equals(define)) {
                return true;
            }
        }
        return false;
    }

    public List<Question> getQuestions()
    {
        // Asks the main routing tree rather than questionList.
        return routing.getQuestions();
    }

    public Question getQuestion(String name)
    {
        return questionList.get(name);
    }

    public QScreen getScreen(String name)
    {
        return screenList.get(name);
    }

    /**
     * Like getVariableWithoutCheck, but an unknown name is reported in debug mode, and using a
     * CATI header variable that is not exported triggers a deprecation warning.
     */
    public NamedVariable getVariable(String name)
    {
        NamedVariable result = getVariableWithoutCheck(name);
        if (result == null) {
            appContext.syntaxErrorOnDebug("unknown variable: " + name);
        }
        else {
            CATIHEADER item = CATIHEADER.getInstance(name);
            if (item != null) {
                if (!item.export()) {
                    appContext.warningOnDebug(String.format("Use of variable is deprecated. [%s]",name));
                }
            }
        }
        return result;
    }

    /**
     * get the variable from the variable list. (no syntax check)
     */
    public NamedVariable getVariableWithoutCheck(String name){
        // Plain map lookup; an unknown name gives null without any report.
        return variables.get(name);
    }

    /**
     * @param name the name to check
     * @return true if a variable of that name exists
     */
    public boolean hasVariable(String name){
        return variables.containsKey(name);
    }

    /**
     * retrieve whitelist filename
     */
    public String getWhitelistFilename()
    {
        return whitelistFilename;
    }

    public ElementList getWhitelist()
    {
        return whitelist;
    }

    /**
     * Column positions are assigned in variable order. Each variable receives the current start
     * column, and its result's col becomes the next start.
     */
    public Colmap createColmap()
    {
        List<String> blackListEntry = new LinkedList<>();
        Colmap result = new Colmap();
        int l=1;

        for (NamedVariable v : getVariables()) {
            ColmapResult colmapString = v.getColmapString(l);
            if (colmapString != null) {
                // remove filtered entries from listing
                if ((exportBlacklist != null) && exportBlacklist.contains(v.name)) {
                    blackListEntry.add(v.name);
                }
                else {
                    result.addEntry(colmapString.line);
                    l = colmapString.col;
                }
            }
        }
        // After the last column, 10 is added and written as "__maxcol". For example, if the last
        // result col is 120, the entry is "__maxcol 130".
        l += 10;
        result.addEntry("__maxcol " + l);
        // insert missing value term
        if (missing != null) {
            result.addEntry("__missing " + missing);
        }
        result.addEntry(Colmap.getBlacklistedLine(blackListEntry));
        return result;
    }

    /**
     * get the lrs list for this questionnaire
     */
    public StringList createLrs(boolean addExportHeader)
    {
        // With the header, entries come from getTextEntites, which includes screen texts. Without
        // it, only this document's own text entities are used.
        if (!addExportHeader) {
            return createLrs();
        }
        StringList result = new StringList();

        String header = Resources.getCsvLrsHeader();
        if (header != null) {
            result.add(header);
        }

        for (TextEntity entity : getTextEntites().values()) {
            String lrsEntry = entity.getLrsEntry(true);
            // Empty entries are left out.
            if (!StringTools.nullOrEmpty(lrsEntry)) {
                result.add(lrsEntry);
            }
        }
        return result;
    }

    private StringList createLrs()
    {
        StringList result = new StringList();

        for (TextEntity entity : textEntities) {
            String lrsEntry = entity.getLrsEntry(false);
            if (!StringTools.nullOrEmpty(lrsEntry)) {
                result.add(lrsEntry);
            }
        }
        return result;
    }


    /**
     * retrieve the named quota group, or null if it doesn't exist
     */
    public QuotaGroup getQuotaGroup(String variant){
        return quotaGroups.get(variant);
    }

    /**
     * get all quota groups
     */
    public Map<String,QuotaGroup> getQuotaGroups() {
        return quotaGroups;
    }

    /**
     * Adds a variable into the global var map
     */
    public void addVariable(NamedVariable vo)
    {
        addVariable(vo, false);
    }

    /**
     * Adds a variable into the global var map and remembers it as the last
     * added variable
     * @param currentVar current or last added variable
     */
    public void addVariable(NamedVariable currentVar, boolean exportable)
    {
        // null variables and variables without a name are ignored. A duplicate name is reported
        // and the first variable is kept, and currentVar does not move.
        if (currentVar == null) {
            return;
        }
        String name = currentVar.getName();
        if (name == null) {
            return;
        }
        if (variables.containsKey(name)) {
            appContext.syntaxErrorOnDebug("duplicate variable: " + name);
            return;
        }
        // The export name is reserved before the variable is stored, so a duplicate export name is
        // reported even if the variable itself is new.
        if (exportable) {
            addExportVarnames(currentVar);
        }
        variables.put(name,currentVar);
        // The last successfully added variable becomes the target of export, json and similar
        // statements.
        this.currentVar = currentVar;
    }

    /**
     * add the export name of the variable into the list
     */
    public void addExportVarnames(NamedVariable var)
    {
        // Registers the variable's own export name through addExportVarname.
        addExportVarname(var.getExportName());
    }

    public PBarProperties pBarProperties()
    {
        return pbar;
    }

    public String getPBarProperties()
    {
        return pbar.getDataString();
    }

    /**
     * One "(value) " entry per screen of the main routing, in routing order. For example two
     * screens with values 3 and 5 give "(3) (5) ".
     */
    public String getPBarValues()
    {
        StringBuilder builder = new StringBuilder();
        for (QScreen qs : routing.getScreens().values()) {
            builder.append("(");
            builder.append(qs.getPBarValue());
            builder.append(") ");
        }
        return builder.toString();
    }

    /**
     * get a valid ForwardEntity if there is one in place.
     */
    public ForwardEntity getValidForwardEntity() {
        // Null when no finishforward statement was given.
        return (forwardList != null) ? forwardList.getForwardEntity() : null;
    }

    /**
     * delete all pbar entries
     */
    public void clearPBar() {
        // Clears the progress values of every screen in the main routing.
        for (QScreen qs : routing.getScreens().values()) {
            qs.clearPBar();
        }
    }

    public VarArray getVarArray(String name) {
        return varArrays.get(name);
    }

    /**
     * retrieve randomid if it exists
     */
    public String getRandomID() {
        NamedVariable v = getVariableWithoutCheck("_randomid");
        // Null only when _randomid does not exist.
        return (v == null) ? null : v.getText();
    }

    /**
     * update the duration variable
     */
    public void updateDuration() {
        duration.update();
    }

    /**
     * update the duration per page variable
     */
    public void updateDurationPp() {
        durationPp.update();
    }

    /**
     * textReplace decides the entity type when the entity is created. An entity whose first
     * argument is empty is returned but not kept in textEntities, so initTextEntityVars and the
     * language scan skip it.
     */
    public TextEntity createTextEntity(String text,String name)
    {
        TextEntity result;
        if (textReplace) {
            result = new QTextList(text,name,this);
        }
        else {
            result = new SimpleString(text,name);
        }
        if (!StringTools.nullOrEmpty(text)) {
            textEntities.add(result);
        }
        return result;
    }

    public void initTextEntityVars()
    {
        // Initializes the variable of each stored text entity.
        for (TextEntity entity : textEntities) {
            entity.initVar(this);
        }
    }

    /**
     * Screen entities come first, in screen order; later screens overwrite earlier ones with the
     * same name. Document-level entities are added only when their name is not taken yet.
     */
    public Map<String,TextEntity> getTextEntites() {
        Map<String,TextEntity> result = new LinkedHashMap<>();
        for (Iterator<QScreen> iterator = getScreenList().values().iterator(); iterator.hasNext(); ) {
            Iterable<TextEntity> entities = iterator.next().getTextEntities();
            for (TextEntity entity : entities) {
                result.put(entity.getName(), entity);
            }
        }
        // include all remaining entities
        for (TextEntity entity : textEntities) {
            if (!result.containsKey(entity.getName())) {
                result.put(entity.getName(),entity);
            }
        }
        return result;
    }


    public QComponent getComponent(String name)
    {
        return components.get(name);
    }

    public void parseJsonString(String jsonobj) throws JSONException
    {
        QJSONDataParser.parseString(jsonobj, this);
    }

    public void parseRawJsonString(String jsonobj) throws JSONException
    {
        QJSONDataParser.parseRawString(jsonobj, this);
    }

    /**
     * get the resource object to read/write project data
     */
    public IResourceAccess getDatabaseAccess()
    {
        return mainframe.getDatabaseAccess();
    }

    public IResourceAccess getRessourceAccess()
    {
        return mainframe.getRessourceAccess();
    }

    public IResourceAccess getIdAccess()
    {
        return mainframe.getIdAccess();
    }

    /**
     * Reads _idmode lowercased and converts it to IDMODE. Any failure is logged and gives
     * IDMODE.s. For example "S" gives s, and "" falls back to s with a log entry.
     */
    public IDMODE getIdMode()
    {
        IDMODE ret = IDMODE.s;

        try
        {
            String modestring = getVariable("_idmode").getValueString().toLowerCase();

            ret = IDMODE.valueOf(modestring);
        }
        catch (Exception exc)
        {
            writeErrorLog("Couldn't estimate IDMODE from _idmode");
        }

        return ret;
    }

    public boolean getDefaultSortId()
    {
        return defaultSortId;
    }

    public QActionBlock getActionBlock(String blockname)
    {
        return actionBlocks.get(blockname);
    }

    public static SCRIPT_ACTION getActionBy(String key)
    {
        // Unknown keys give SCRIPT_ACTION.unknown instead of null.
        SCRIPT_ACTION ret = ACTIONKEYMAP.get(key);
        if (ret == null)
        {
            ret = SCRIPT_ACTION.unknown;
        }
        return ret;
    }


    public static SCRIPT_COMMAND getCommandBy(String key)
    {
        // Unknown keys give SCRIPT_COMMAND.unknown, which the constructor's switch handles in its
        // default branch.
        SCRIPT_COMMAND ret = COMMANDKEYMAP.get(key);
        if (ret == null)
        {
            ret = SCRIPT_COMMAND.unknown;
        }
        return ret;
    }

    public void setJSessionId(String jsessionId)
    {
        // The cast assumes _jsessionid is a TextVar, as the constructor creates it.
        TextVar tv = (TextVar) getVariableWithoutCheck("_jsessionid");

        if (tv != null)
        {
            tv.setText(jsessionId);
        }
    }

    public String getJSessionId()
    {
        TextVar tv = (TextVar) getVariableWithoutCheck("_jsessionid");

        if (tv != null)
        {
            return tv.getText();
        }
        // An empty string is returned when the variable does not exist.
        return "";
    }


    public Set<String> getJsonDataLimit()
    {
        return jsonDataLimit;
    }

    public ICustomSurveyObject getCustomObject()
    {
        return customObject;
    }

    /**
     * Each call increments before returning, so the first call gives 1.
     */
    public int getPropertyCount()
    {
        propertyCount++;
        return propertyCount;
    }

    /**
     * Loads the class by name through its no-argument constructor and passes it the text of
     * "customconfig.txt" from the given resource key, or null when that file is missing. It then
     * adds text variables _custom1 to _customN, where N is the object's getVarnum. Any exception
     * is printed and gives false, and whatever was set before the failure stays in place.
     */
    private boolean initCustomObject(String customclassname, String customResKey, IResourceAccess res)
    {
        boolean ok = false;

        try
        {
            Class customResolverClass = Class.forName(customclassname);
            customObject = (ICustomSurveyObject) customResolverClass.newInstance();

            StringList customConfigTexts = res.getTextRessource(customResKey, "customconfig.txt");

            String customConfigText = customConfigTexts != null ? customConfigTexts.toString() : null;

            customObject.init(customConfigText, this);

            int numberofVars = customObject.getVarnum();

            for (int pp = 0; pp < numberofVars; ++pp)
            {
                String name = "_custom" + (pp + 1);

                TextVar var = new TextVar(name, this);
                var.setAsciiFormat(null);
                var.setScriptCreator(null);
                addVariable(var);
            }

            ok = true;

        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

        return ok;
    }

    /**
     * Passes the termination flag on to the custom object, if there is one.
     */
    public void notifyTerminate(boolean normal)
    {
        if (customObject != null)
        {
            customObject.terminate(this, normal);
        }
    }

    public void notifyResume()
    {
        if (customObject != null)
        {
            customObject.resume(this);
        }
    }

    /**
     * Returns the entry below the top of the screen stack. For example, "A B C" gives B; a stack
     * with one or no entry gives null.
     */
    public String getLastScreen()
    {
        final List<String> stack = screenStack();
        final int size = stack.size();

        if (size <= 1)
        {
            return null;
        }
        else
        {
            return stack.get (size - 2);
        }
    }

    /**
     * Walks back from the newest history entry to the first name that differs from it. For
     * example, history "A B B" gives A; "B B" and shorter histories give null.
     */
    public String getLastShownScreen()
    {
        final List<String> stack = screenHistory();
        final int size = stack.size();

        if (size <= 1)
        {
            return null;
        }

        final String lastScreen = stack.get(size - 1);
        int ix = 2;

        while (ix <= size)
        {
            final String nextLastScreen = stack.get(size - ix);

            if (!lastScreen.equals(nextLastScreen))
            {
                return nextLastScreen;
            }

            ix++;
        }

        return null;
    }

    public LinkedList<SetFilter> getSfStack()
    {
        return sfStack;
    }

    public CatiSysVariables getCatiHeader()
    {
        return catiHeader;
    }

    /**
     * this method takes the cati info from the request header, loads the
     * address info from the api if requested and creates the cati address
     * variables together with their labels
     *
     * @param reqData      data from the incoming servlet request
     * @param addressload  whether the full address info is loaded from the api
     */
    private void createCatiVariables(QServletRequest reqData, boolean addressload)
    {
        // WebCati only. A survey without CATI settings is reported and logged, and no CATI
        // variables are created.
        if (!ConfigStuff.isWebCati())
        {
            return;
        }

        /* get settings to able to create values dependent on them */
        SurveySettings settings = getSettings();

        if (settings == null || settings.getCatiSettings() == null)
        {
            appContext.syntaxErrorOnDebug("No binding to CATI study");

            if (!appContext.debug())
            {
                writeErrorLog("No binding to CATI study");
            }
            return;
        }

        // Without a request or without a header, an empty CatiSysVariables is used, so the fixed
        // settings can still be attached.
        CatiSysVariables cati = reqData == null ? null : reqData.getCatiHeader();

        if (cati == null)
        {
            cati = new CatiSysVariables();
        }

        catiHeader = cati;

        catiHeader.setqFixedCatiSettings(settings.getCatiSettings());

        try
        {
            // The full address info is fetched only when addressload is true; otherwise it is set
            // to null.
            catiHeader.setAddressInfo(addressload ? APIAccess.getAddressFullInfo(this) : null);

            CATIAPIAddressFieldRoleResultList fields = APIAccess.getAddressfields(this);

            if (fields != null)
            {
                // In debug mode, script-declared CATI address variables that the API does not know
                // are reported.
                if (appContext.debug())
                {
                    checkCatiVars(fields);
                }

                for (CATIAPIAddressFieldRole field : fields.roles)
                {
                    addCatiAddressVar(field);
                }
            }

            /* now we have to fill up the addresslabel stuff */

            long studyId = catiHeader.getqFixedCatiSettings().getStudyGop();

            // Address labels are cached per study in the owner's shared lists. A cache miss
            // fetches each labeled field's labels from the API; a hit only refreshes the access
            // time.
            AddressLabellists addressLists = mainframe.getOwner().getAddressLabellists();

            AddressLabels addressLabels = addressLists.get(studyId);

            if (addressLabels == null)
            {
                addressLabels = new AddressLabels(studyId);
                CATIAPIAddressFieldRoleResultList labeledFields = APIAccess.getLabeledAddressfields(this);

                for (CATIAPIAddressFieldRole lfield : labeledFields.roles)
                {
                    CATIAPIAddressLabel addressLabelList[] = APIAccess.getAddressfieldLabels(this, lfield);

                    addressLabels.put(lfield.attributeName, addressLabelList);
                }

                addressLists.put(studyId, addressLabels);
            }
            else
            {
                addressLabels.setLatestAccess();
            }


            // Labels are attached only where a CATI address variable of compute type exists; text
            // element fields get no labels.
            for (String key : addressLabels.keySet())
            {
                String catiVarName = toCatiName(key);

                NamedVariable cv = getVariableWithoutCheck(catiVarName);

                if (cv != null && cv.getType() == Variable.VARTYPE.COMPUTE)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("labels=");

                    for (CATIAPIAddressLabel lbl : addressLabels.get(key))
                    {
                        // Backslashes and double quotes in the label text are escaped before it is
                        // quoted. For example He said "hi" becomes He said \"hi\", and the entry
                        // reads 3 "He said \"hi\"" for value 3.
                        String lblText = lbl.lbl.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
                        sb.append(String.format("%d \"%s\" ", lbl.nv, lblText));
                    }

                    Token[] query = Token.split(sb.toString());

                    ((ComputeVar) cv).setLabels(ParserTools.parseLabels(query, catiVarName, this));
                }
            }
        }
        catch (CatiRequestFailedException e)
        {
            // In debug mode a communication failure is only reported. Otherwise it is rethrown to
            // the caller.
            appContext.syntaxErrorOnDebug("CATI communication - " + e.getMessage());

            if (!appContext.debug())
            {
                throw e;
            }
        }
    }

    /**
     * Builds the list of CATI address variable names and removes each name the API returns.
     * Whatever remains is reported. The loop stops early once the list is empty.
     */
    private void checkCatiVars(CATIAPIAddressFieldRoleResultList fields)
    {
        List<String> catiVarNames = variables.values().stream().filter(v -> v.isCatiAddressVar()).map(nv -> nv.getName()).collect(Collectors.toList());

        for (CATIAPIAddressFieldRole role : fields.roles)
        {
            if (catiVarNames.size() == 0)
            {
                return;
            }

            catiVarNames.remove(toCatiName(role.attributeName));
        }

        for (String catiname : catiVarNames)
        {
            appContext.syntaxErrorOnDebug("Cati address data does not exists: " + catiname);
        }
    }

    /**
     * this method fills the cati system variables from the cati header and,
     * if requested, the cati address variables from the address queue
     *
     * @param loadAddressQueue whether the address data is loaded from the api
     */
    private void setCatiVariables(boolean loadAddressQueue)
    {
        // Runs only in WebCati mode and only after createCatiVariables has set catiHeader.
        if (!ConfigStuff.isWebCati() || catiHeader == null)
        {
            return;
        }

        CATIAPIAddressFullInfoResult info = catiHeader.getAddressInfo();

        boolean infoOK = info != null;

        // Fills the header variables. Case, customer and study need the address info, while
        // terminal, user and userid are set only when the header supplies a value.
        for (CATIHEADER catiHeaderValue : CATIHEADER.values())
        {
            NamedVariable val = getVariableWithoutCheck(catiHeaderValue.getScriptname());
            String value = null;

            switch (catiHeaderValue)
            {
                case _case:
                {
                    if (infoOK)
                    {
                        value = "" + catiHeader.getAddressInfo().aqm.caseNumber;
                        val.setText(value);
                    }
                    break;
                }
                case cserv:
                {
                    // The server URL is taken from the fixed CATI settings, so it is always set.
                    value = catiHeader.getqFixedCatiSettings().getUrl();
                    val.setText(value);
                    break;
                }
                case customer:
                {
                    if (infoOK)
                    {
                        value = catiHeader.getAddressInfo().aqm.cid;
                        val.setText(value);
                    }
                    break;
                }
                case study:
                {
                    if (infoOK)
                    {
                        value = catiHeader.getAddressInfo().aqm.sid;
                        val.setText(value);
                    }
                    break;
                }
                case terminal:
                {
                    value = catiHeader.getTerminalId();
                    if (value != null)
                    {
                        val.setText(value);
                    }
                    break;
                }
                case user:
                {
                    value = catiHeader.getUser();
                    if (value != null)
                    {
                        val.setText(value);
                    }
                    break;
                }
                case userid:
                {
                    value = catiHeader.getUserId();
                    if (value != null)
                    {
                        val.setText(value);
                    }
                    break;
                }
                default:
            }
        } // CATIHEADER

        /* now we have to fill address data */
        try
        {
            // Address rows are loaded only when requested. Each row fills the matching
            // "cati.address.<column>" variable when that variable exists and is a compute or a
            // text element.
            CATIAPIAddressQueueMembershipRecordData[] addrdata = loadAddressQueue ? APIAccess.getAddress(this) : null;

            if (addrdata != null)
            {
                for (CATIAPIAddressQueueMembershipRecordData row : addrdata)
                {
                    NamedVariable val = getVariableWithoutCheck(toCatiName(row.columnName));

                    if (val != null && (val.getType() == Variable.VARTYPE.COMPUTE || val.getType() == Variable.VARTYPE.TEXTELEMENT))
                    {
                        val.setStringValue(row.recordValue);
                    }
                }
            }
        }
        catch (CatiRequestFailedException e)
        {
            // Same handling as in createCatiVariables: report in debug mode, rethrow otherwise.
            appContext.syntaxErrorOnDebug("CATI communication - " + e.getMessage());

            if (!appContext.debug())
            {
                throw e;
            }
        }

    }

    private void addCatiAddressVar(CATIAPIAddressFieldRole cField)
    {
        String fieldname = cField.attributeName;

        // A field with role "prequotaInteger" gets the group "cati.prequota.<field>", created on
        // first use, plus one prequota per cached cell value. For example field "age" with cells 1
        // and 2 gives age.1 and age.2 in group "cati.prequota.age".
        if (cField.role.equals("prequotaInteger"))
        {
            List<CATIAPIStudyPreQuotaCell> preQuotaCells = getPreQuotaCache().getPreQuotaCells(fieldname);

            String quotaGroupName = "cati.prequota." + fieldname;
            QuotaGroup prequotagroup = quotaGroups.get(quotaGroupName);
            if (prequotagroup == null)
            {
                prequotagroup = new QuotaGroup(quotaGroupName);
                quotaGroups.put(quotaGroupName, prequotagroup);
            }

            for (CATIAPIStudyPreQuotaCell cell : preQuotaCells)
            {
                addPreQuota(fieldname, cell.value, prequotagroup);
            }
        }

        String variableName = toCatiName(fieldname);

        // Data types "f" and "i" (any case) become computes; every other type becomes a text
        // element.
        if (cField.dataType.equalsIgnoreCase("f") || cField.dataType.equalsIgnoreCase("i"))
        {
            addCatiCompute(variableName);
        }
        else
        {
            addCatiTextElement(variableName);
        }

    }

    public int getDefaultCmplExitCode()
    {
        return defaultCmplExitCode;
    }

    public ElementList getBlacklist()
    {
        return blacklist;
    }

    public int countScreens()
    {
        return routing.countScreens();
    }

    public void performTimeoutAction()
    {
        if (timeoutActionBlock != null)
        {
            timeoutActionBlock.perform();
        }
    }


    /**
     * Null or empty names are ignored. The previous current screen moves to _lastScreen only when
     * it was non-empty, so the first screen leaves _lastScreen unchanged.
     */
    public void setCurrentScreen(String newScreen)
    {
        TextVar screenVar = (TextVar) getVariableWithoutCheck("_currentScreen");

        if (!StringTools.nullOrEmpty(newScreen) && screenVar != null)
        {
            String currentScreen = screenVar.getText();

            TextVar lastScreenVar = (TextVar) getVariableWithoutCheck("_lastScreen");

            if (!StringTools.nullOrEmpty(currentScreen) && lastScreenVar != null)
            {
                lastScreenVar.setText(currentScreen);
            }
            screenVar.setText(newScreen);
        }
    }

    /**
     * A null request is ignored.
     */
    public void setRequestMetaData(QServletRequest reqData)
    {

        if (reqData == null)
        {
            return;
        }

        setIp(reqData.getIp());
        setUserAgent(reqData.getUserAgent());
    }

    /**
     * The IP is stored only when saveip is on and both the variable and the IP exist.
     */
    private void setIp(String ip)
    {
        TextVar ipVar = (TextVar) getVariableWithoutCheck("_ip");

        if (saveip && ipVar != null && ip != null)
        {
            ipVar.setText(ip);
        }

    }

    /**
     * With a user agent present, the raw string is stored and browser and OS codes are derived
     * from it for _browser and _os.
     */
    private void setUserAgent(String useragent)
    {
        TextVar uaVar = (TextVar) getVariableWithoutCheck("_useragent");

        if (uaVar != null && useragent != null)
        {
            uaVar.setText(useragent);

            SingleValueVariable bwsVar = (SingleValueVariable) getVariableWithoutCheck("_browser");

            if (bwsVar != null)
            {
                ValueHolder vh = new ValueHolder(BROWSER.getInstance(useragent).getValue());
                bwsVar.setValue(vh);
            }

            SingleValueVariable osVar = (SingleValueVariable) getVariableWithoutCheck("_os");

            if (osVar != null)
            {
                ValueHolder vh = new ValueHolder(OS.getInstance(useragent).getValue());
                osVar.setValue(vh);
            }

        }

    }

    /**
     * With mode none the answer is always false. Without a screen list it is true for every
     * screen. With a list it is true only for the listed screens, and false if the list was never
     * filled.
     */
    public boolean addViewingTime(String screen)
    {
        if (writeViewingTime == OCCURENCE.none)
        {
            return false;
        }

        if (!wvtByList)
        {
            return true;
        }

        if (wvtScreens == null)
        {
            return false;
        }

        return wvtScreens.contains(screen);
    }

    public OCCURENCE getViewingTimeMode()
    {
        return writeViewingTime;
    }

    public POSTEDIT getPostEditMode()
    {
        return postEdit;
    }

    public boolean isInPostEditMode()
    {
        return inPostEditMode;
    }

    /**
     * Entering post-edit mode saves the stored durationPp value before update() and writes it back
     * afterwards, so the recorded value is unchanged.
     */
    public void setInPostEditMode(boolean postEdit)
    {
        inPostEditMode = postEdit;

        if (inPostEditMode)
        {
            String val = durationPp.getValueString();
            durationPp.update();
            durationPp.setStringValue(val);
        }
    }

    public HELPTEXT_POSITION getHelptextPosition()
    {
        return helptextPosition;
    }

    public boolean clearOnBack()
    {
        return clearOnBack;
    }

    public boolean saveIp()
    {
        return saveip;
    }

    public boolean saveOnBack()
    {
        return saveOnBack;
    }

    /**
     * Assumes _currentScreen exists and is a TextVar, as the constructor creates it.
     */
    public String getCurrentScreen()
    {
        return ((TextVar) getVariableWithoutCheck("_currentScreen")).getText();
    }


    /**
     * Gives an empty string when there are no defines, otherwise the defines joined by spaces.
     */
    public String getDefines()
    {
        if (defines == null)
        {
            return "";
        }
        return String.join(" ", defines);
    }


    /**
     * Clears _finishtime and _finishdate where they exist.
     */
    public void setFinishDate()
    {
        TimeVar ft = (TimeVar) getVariableWithoutCheck("_finishtime");

        if (ft != null)
        {
            ft.clear();
        }

        CompleteDateVar fd = (CompleteDateVar) getVariableWithoutCheck("_finishdate");

        if (fd != null)
        {
            fd.clear();
        }

    }



    /**
     * Identifier rule: a letter first, then letters, digits or underscores, in any case. For
     * example "q_1" passes and "1q" or "q-1" fail.
     */
    public void checkSyntax(String entityName)
    {
        checkVarNameSyntax(entityName, "(?i)[a-z][a-z0-9_]*");
    }

    public void checkVarNameSyntax(String varName, String regexPattern)
    {
        // Checks run only in debug mode. The name is trimmed first, and null names are skipped.
        if (appContext.debug() && varName != null && !varName.trim().matches(regexPattern))
        {
            appContext.syntaxError(String.format("%s [%s]", Resources.texts.get("ERR_INVALID_VARNAME"), varName));
        }
    }

    /**
     * Adds the prefix "cati.address." to the name. For example "zip" becomes "cati.address.zip".
     */
    private String toCatiName(String varName)
    {
        return "cati." + "address" + "." + varName;
    }

    public void checkCatiSyntax(String entityName)
    {
        // Same identifier rule as checkSyntax, but lowercase only, so "Zip" is rejected.
        checkVarNameSyntax(entityName, "[a-z][a-z0-9_]*");
    }

	/**
	 * Compares the lowercased name against the server-wide blacklist and raises a syntax error on
	 * a match, regardless of debug mode.
	 */
	private void checkBlacklist(String vname){
		if ( SurveyServer.blacklist.contains(vname.toLowerCase()) )
			appContext.syntaxError(String.format("%s [%s]", Resources.texts.get("ERR_BLACKLISTED_VARNAME"), vname));
	}

	/**
	 * Uses getVariable, so unknown keys are reported in debug mode and then skipped.
	 */
	public void applyDataMap(Map<String,String> data){

		for ( String key :data.keySet() ){

			Variable var = getVariable(key);
			if ( var != null )
				var.setStringValue(data.get(key));

		}

	}

	/**
	 * Applies to currentVar and is allowed for text elements, computes, groups and arrays. It sets
	 * the default ASCII format, marks the variable exportable and written, and reserves its export
	 * name.
	 */
	private void setExport()
    {
        if (currentVar == null)
        {
            appContext.syntaxErrorOnDebug(("export: no variable defined"));
            return;
        }

	    switch (currentVar.getType())
	    {
	        case TEXTELEMENT:
	            // Text elements are marked as written here, then fall through to the shared export
	            // steps.
	            currentVar.writeData(true);
	        case COMPUTE:
	        case GROUP:
	        case QARRAY:
	            currentVar.setAsciiFormat(currentVar.getDefaultAsciiFormat());
	            currentVar.setExportable(true);
	            currentVar.writeData(true);
	            addExportVarnames(currentVar);
	            break;
	        default:
	            appContext.syntaxErrorOnDebug(("export not allowed at variable " + currentVar.getName()));
	    }
    }

	/**
	 * Allowed for text elements, computes and groups; arrays and other types are reported.
	 */
	private void setUntranslatable()
	{
        if (currentVar == null)
        {
            appContext.syntaxErrorOnDebug(("untranslatable: no variable defined"));
            return;
        }

	    switch (currentVar.getType())
	    {
	        case TEXTELEMENT:
	        case COMPUTE:
	        case GROUP:
	            currentVar.setTranslatable(false);
	            break;
	        default:
	            appContext.syntaxErrorOnDebug(("untranslatable not allowed at variable " + currentVar.getName()));
	    }
	}

	private void setJson(Token[] params)
	{
		if (currentVar == null)
		{
			appContext.syntaxErrorOnDebug(("json: no variable defined"));
			return;
		}

		switch (currentVar.getType())
		{
			case TEXTELEMENT:
			case COMPUTE:
			case GROUP:
			case QARRAY:
				// A second json definition on the same variable is reported through
				// checkForMultipleDefinition. The new text is stored in any case.
				QTemplate.checkForMultipleDefinition(appContext, "json", currentVar.getJson());
				String json=ParserTools.getStringParam(params, appContext);
				currentVar.setJson(json);

				try
				{
					// The text is test-parsed as a JSON object. Invalid content gives only a debug
					// warning, and the stored value stays as given.
					StringTools.fromJson(json, Map.class);
				}
				catch (Exception e)
				{
					appContext.warningOnDebug("Invalid Json content: "+json);
				}

				break;
			default:
				appContext.syntaxErrorOnDebug(("json not allowed at variable " + currentVar.getName()));
		}
	}

	/**
	 * Allowed for the same four types as export; a repeated definition is reported before the text
	 * is replaced.
	 */
	private void setExportText(Token[] params)
	{
		if (currentVar==null)
		{
			appContext.syntaxErrorOnDebug(("ExportText: no variable defined"));
			return;
		}

		switch (currentVar.getType())
		{
			case TEXTELEMENT:
			case COMPUTE:
			case GROUP:
			case QARRAY:
				QTemplate.checkForMultipleDefinition(appContext, "exporttext", currentVar.getExportText());
				currentVar.setExportText(ParserTools.getStringParam(params, appContext));
				break;
			default:
				appContext.syntaxErrorOnDebug(("exporttext not allowed at variable " + currentVar.getName()));
		}
	}

	/**
	 * Same rules as setExportText, applied to the export title.
	 */
	private void setExportTitle(Token[] params)
	{
		if (currentVar==null)
		{
			appContext.syntaxErrorOnDebug(("ExportTitle: no variable defined"));
			return;
		}

		switch (currentVar.getType())
		{
			case TEXTELEMENT:
			case COMPUTE:
			case GROUP:
			case QARRAY:
				QTemplate.checkForMultipleDefinition(appContext, "exporttitle", currentVar.getExportTitle());
				currentVar.setExportTitle(ParserTools.getStringParam(params, appContext));
				break;
			default:
				appContext.syntaxErrorOnDebug(("exporttitle not allowed at variable " + currentVar.getName()));
		}
	}

	public String getNoAnswerLabel()
	{
		return noAnswerLabel;
	}

	public String getPresetDataDir()
	{
		return mainframe.getPresetDataDir();
	}

	public boolean isResetOnCmpl()
	{
		return resetOnCmpl;
	}

	public void setResetOnCmpl(boolean value)
	{
		resetOnCmpl=value;
	}

	public boolean isReadyToUpload()
	{
		return readyToUpload;
	}

	public void setReadyToUpload(boolean value)
	{
		readyToUpload=value;
	}

	public boolean isInstantUpload()
	{
		return instantUpload;
	}

	public void setInstantUpload(boolean value)
	{
		instantUpload=value;
	}

	public boolean isInstantUploadSuccess()
	{
		// True only when the stored value is exactly 1.
		return instantUploadSuccess.getValue().is(1d);
	}

	public void setInstantUploadSuccess(boolean value)
	{
		// Stored as 1 or 0.
		instantUploadSuccess.setValue(new ValueHolder(value?1d:0d));
	}

	public JInterview getReportDefinition()
	{
		JInterview res=new JInterview();
		// The main routing's report definition is expected to be a JBlock.
		res.setRouting((JBlock) routing.getReportDefinition());
		return res;
	}

	public JDataObject getReportData()
	{
		JDataObject res=new JDataObject();

		// Every question in questionList adds its data to one shared data object.
		for (Question q: questionList.values())
			q.getReportData(res.getData());

		return res;
	}

	public List<DataEntity> getReportRawData()
	{
		List<DataEntity> res=new LinkedList<>();

		// One name/value entry per variable, in variable order.
		for (NamedVariable nv: getVariables())
		{
			DataEntity e=new DataEntity();
			e.setName(nv.getName());
			e.setValue(nv.getValueString());
			res.add(e);
		}

		return res;
	}

	public ApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public LinkedHashMap<String, Question> questionList()
	{
		return questionList;
	}

	public LinkedHashMap<String, QScreen> getScreenList()
	{
		return screenList;
	}

	/**
	 * A null screen is ignored. A screen of the same name is replaced, and no routing node is
	 * created for it.
	 */
	public void addScreen(QScreen screen)
	{
		if (screen==null)
			return;

		screenList.put(screen.getName(), screen);
	}

	public LinkedHashMap<String, QScreen> getOrderedScreenList()
	{
		// Screens in routing order, unlike getScreenList, which uses definition order.
		return routing.getScreens();
	}

	public Collection<NamedVariable> getVariables()
	{
		return variables.values();
	}

	public GRIDERRORTYPE getGridErrorType()
	{
		return griderrortype;
	}

	public int autosubmitDelay()
	{
		return autosubmitDelay;
	}

	public int maxNumAnswers()
	{
		return maxNumAnswers;
	}

	public int minNumAnswers()
	{
		return minNumAnswers;
	}

	public String missingAlertMessage()
	{
		return missingAlertText;
	}

	public String itemMissingAlertMessage()
	{
		return itemMissingAlertText;
	}

	public TextEntity browserNavMsg()
	{
		return browserNavMsg;
	}

	public TextEntity invalidSingleMsg()
	{
		return invalidSingleMsg;
	}

	public TextEntity idClosedMsg()
	{
		return idClosedMsg;
	}

	public TextEntity inUseMsg()
	{
		return caseInUseMsg;
	}

	public TextEntity demoversionMsg()
	{
		return demoversionMsg;
	}

	public TextEntity invalidIdMsg()
	{
		return invalidIdMsg;
	}

	public TextEntity invalidInterviewerMsg()
	{
		return invalidInterviewerMsg;
	}

	public TextEntity invalidStateMsg()
	{
		return invalidStateMsg;
	}

	public TextEntity invalidNavMsg()
	{
		return invalidNavMsg;
	}

	public TextEntity mixedModeMsg()
	{
		return mixedModeMsg;
	}

	public TextEntity badPasswordMsg()
	{
		return badPasswordMsg;
	}

	public TextEntity enterPasswordMsg()
	{
		return enterPasswordMsg;
	}

	public TextEntity enterPasswordButton()
	{
		return enterPasswordButton;
	}

	public TextEntity surveyClosedMsg()
	{
		return surveyClosedMsg;
	}

	public TextEntity printPdfMsg()
	{
		return printPdfMsg;
	}

	public DatabaseConnection getDatabaseConnection(String name)
	{
		return dbConnections.get(name);
	}

	public Mailbox getMailbox(String name)
	{
		return mailboxes.get(name);
	}

	public SimpleDatabaseConnection getSimpleDatabaseConnection(String name)
	{
		return sdbConnections.get(name);
	}

	public boolean createLabelOpenValidation()
	{
		return createLabelOpenValidation;
	}

	public String labelOpenMsg()
	{
		return labelOpenMsg;
	}

	public RoutingNode getRouting()
	{
		return routing;
	}

	/**
	 * The third constructor argument is always true here.
	 */
	public JsonQuestionnaire toJson(List<String> screenList, boolean complete)
	{
		return new JsonQuestionnaire(this, screenList, true, complete);
	}

	/**
	 * Debug-time plausibility checks; each failing check reports and returns. Hard errors: no
	 * integer digit, more than 15 digits in total, a minimum greater than its maximum, or min
	 * above max. After that, digit counts are compared with the value range and only warn.
	 */
	private void validateOpenNumFormat(String name, int[] openNumF, double min, double max)
    {
        	int minIntegers = openNumF[0];
        	int maxIntegers = openNumF[1];
            int minFraction = openNumF[2];
            int maxFraction = openNumF[3];

            // at least one digit before comma
            if (minIntegers <= 0)
            {
                appContext.syntaxError(String.format("[%s] OpenNumFormat needs at least one digit before comma.", name));
                return;
            }

            // max digits in total
            if (maxIntegers + maxFraction > 15)
            {
                appContext.syntaxError(String.format("[%s] Max digits in total mustn't be bigger than 15.", name));
                return;
            }


            // min digits bigger max
            if ( minIntegers > maxIntegers)
            {
                appContext.syntaxError(String.format("[%s] Min digits before comma mustn't be bigger than max digits before comma.", name));
                return;
            }

            if ( minFraction > maxFraction)
            {
                appContext.syntaxError(String.format("[%s] Min digits after comma mustn't be bigger than max digits after comma.", name));
                return;
            }

            // min bigger max
            if (min > max)
            {
                appContext.syntaxError(String.format("[%s] Min value mustn't be bigger than max value.", name));
                return;
            }

            // check int part: maxIntegers <=> max (min)
            double maxValue = Math.abs(min) > Math.abs(max) ? Math.abs(min) : Math.abs(max);
            // The integer digit count of the larger absolute bound must equal maxIntegers. For
            // example min -50 and max 999.5 give 999 and a required value of 3.
            if (maxIntegers != ("" + (long)maxValue).length())
            {
                appContext.warning(String.format("[%s] max #digits before comma (%d) doesn't fit to possible input (%f)",
                		name, maxIntegers, maxValue));
                return;
            }

            // check int part of min value
            maxValue = Math.abs(min) < Math.abs(max) ? Math.abs(min) : Math.abs(max);
            // When exactly one bound is negative, minIntegers may not exceed the digits of the
            // smaller absolute bound. Otherwise it must equal them. In the example above, 50 has
            // two digits, so minIntegers 1 or 2 passes and 3 warns.
            if (min < 0 ^ max < 0)
            {
                if (minIntegers > String.format("%.0f", maxValue).length())
                    appContext.warning(String.format("[%s] min #digits before comma (%d) doesn't fit to possible input (%f)",
                    		name, minIntegers, maxValue));
            }
            else
            {
                if (minIntegers != String.format("%.0f", maxValue).length())
                    appContext.warning(String.format("[%s] min #digits before comma (%d) doesn't fit to possible input (%f)",
                    		name, minIntegers, maxValue));
            }
    }

	public boolean writeRescueData()
	{
		return writeRescueData;
	}

	public Integer getExitByAction()
	{
		return exitByAction;
	}

	public void setExitByAction(Integer status)
	{
		exitByAction=status;
	}

	public boolean isSetFilterOnly()
	{
		return setfilteronly;
	}

	public boolean isAutochangePBar()
	{
		return autochangepbar;
	}

	public boolean clearFilteredQuestions()
	{
		return clearOnFlt;
	}

	public Mailbox getSendInfoMailbox()
	{
		// Null when no infomailbox was configured or no mailbox of that name exists.
		return (StringTools.nullOrEmpty(sendInfoMailbox) ? null : mailboxes.get(sendInfoMailbox));
	}

	public SurveySettings getSettings()
	{
		return settings;
	}

	/**
	 * Empty inputs are ignored. The alias is checked against the blacklist and the export name
	 * syntax, and a second mapping for the same variable is reported and rejected.
	 */
	public void addExportMapping(String varname, String alias)
	{
		if ( StringTools.nullOrEmpty(varname) || StringTools.nullOrEmpty(alias) )
			return;
		checkBlacklist(alias);
		checkGTSyntax(alias);
		if ( exportMappings.containsKey(varname) )
		{
			appContext.syntaxErrorOnDebug(String.format("%s [%s]",
					Resources.texts.get("ERR_OVERRIDING_EXPORT_MAPPING"), varname));
			return;
		}

		exportMappings.put(varname, alias);
	}

	/**
	 * Same validation as addExportMapping, stored in metanames.
	 */
	public void addMetaName(String varname, String alias)
	{
		if ( StringTools.nullOrEmpty(varname) || StringTools.nullOrEmpty(alias) )
			return;
		checkBlacklist(alias);
		checkGTSyntax(alias);
		if ( metanames.containsKey(varname) )
		{
			appContext.syntaxErrorOnDebug(String.format("%s [%s]",
					Resources.texts.get("ERR_OVERRIDING_METANAMES"), varname));
			return;
		}

		metanames.put(varname, alias);
	}

	public void addExportVarname(String varname)
	{
		// Empty names are ignored. A name registered twice is reported and kept once.
		if (StringTools.nullOrEmpty(varname))
			return;
		if (exportVarnames.contains(varname))
		{
			appContext.syntaxErrorOnDebug(String.format("%s [%s]", Resources.texts.get("ERR_OVERRIDING_EXPORT_NAMES"), varname));
			return;
		}

		exportVarnames.add(varname);
	}

	public void checkGTSyntax(String name)
	{
		// Export names may also contain German umlauts, ß and dots after the first letter. For
		// example "frage.1" passes here but would fail checkSyntax.
		checkVarNameSyntax(name, "(?i)[a-z][a-z0-9äöüß_\\.]*");
	}

	/**
	 * Debug only. First, every exported name without a mapping expands to its sub-names, which
	 * must be unique and not blacklisted. Then each mapped alias expands the same way and must not
	 * clash with anything collected. A mapping for a variable that is not exported only warns.
	 */
	private void checkExportNames()
	{
		if (!appContext.debug())
			return;

		Set<String> allpTypes=new LinkedHashSet<>();

        for (String var : exportVarnames)

        	if (!exportMappings.containsKey(var))
            {
            	Set<String> subs=getSubExportVarnames(var, null);

                for (String sub : subs)
                {
	                checkBlacklist(sub);
                    if (!allpTypes.contains(sub))
                        allpTypes.add(sub);
                    else
                        appContext.syntaxError(String.format("%s [%s]", Resources.texts.get("ERR_EXPORT_NAMECLASH"), sub));
                }
            }

        for (String var : exportMappings.keySet())
        {
            String target=exportMappings.get(var);

            if (!exportVarnames.contains(var))
            	appContext.warning(String.format("%s [%s -> %s]", Resources.texts.get("ERR_EXPMAP_SRC_MISSING"), var, target));
            else
                for (String sub : getSubExportVarnames(var, target))
                {
                    if (!allpTypes.contains(sub))
                    {
	                    checkBlacklist(sub);
                        allpTypes.add(sub);
                    }
                    else
                        appContext.syntaxError(String.format("%s [%s -> %s]", Resources.texts.get("ERR_EXPMAP_TARGET_EXISTING"), var,
                                                          sub));
                }
        }
	}

	/**
	 * The alternative name, when given, replaces the variable name as base. A variable whose size
	 * is not 1 adds base_1 to base_N. For example base "q" with size 3 gives q, q_1, q_2 and q_3.
	 * Unknown variables and size 1 give only the base.
	 */
	private Set<String> getSubExportVarnames(String varname, String alternative)
	{
		Set<String> res=new HashSet<>();
		String basename;

		if (StringTools.nullOrEmpty(alternative))
			basename=varname;
		else
			basename=alternative;

		res.add(basename);
		NamedVariable var=getVariableWithoutCheck(varname);

		if ( (var!=null) && (var.getSize()!=1) )
		{
			int size=var.getSize();

			for (int j=1; j<=size; j++)
				res.add(String.format("%s_%d", basename, j));
		}

		return res;
	}

	/**
	 * Debug only. Exported names without a meta name are collected first. Each meta name must then
	 * differ from all of them and from every other meta name. A meta name for a variable that is
	 * not exported only warns.
	 */
	private void checkMetanames()
	{
		if (!appContext.debug())
			return;

		Set<String> allpTypes=new HashSet<>();

        for (String var : exportVarnames)
            if (!metanames.containsKey(var))
            {
	            checkBlacklist(var);
                allpTypes.add(var);
            }

        for (String var : metanames.keySet())
        {
            String target=metanames.get(var);

            if (!exportVarnames.contains(var))
            	appContext.warning(String.format("%s [%s -> %s]", Resources.texts.get("ERR_METANAME_SRC_MISSING"), var, target));
            else
                if (!allpTypes.contains(target))
                {
	                checkBlacklist(target);
                    allpTypes.add(target);
                }
                else
                    appContext.syntaxError(String.format("%s [%s -> %s]", Resources.texts.get("ERR_METANAME_TARGET_EXISTING"), var, target));
        }
	}

	public boolean checkPassword(String password)
	{
		// Delegates to the id access with survey name, respondent id and the given password.
		return getIdAccess(). checkIDPassword(getSurveyName(), mainframe.getRespID(), password);
	}

	public Map<String, String> getExportMappings()
	{
		return exportMappings;
	}

	public String getExportName(String varname)
	{
		// Unmapped names are returned unchanged.
		if (!exportMappings.containsKey(varname))
			return varname;

		return exportMappings.get(varname);
	}

	public String getMetaname(String varname)
	{
		// Unmapped names are returned unchanged.
		if (!metanames.containsKey(varname))
			return varname;

		return metanames.get(varname);
	}

	public Map<String, String> getMetanames()
	{
		return metanames;
	}

	/**
	 * Collects ext1 to ext30 in index order and skips any that do not exist.
	 */
	public List<NamedVariable> getExtParams()
	{
		List<NamedVariable> res=new LinkedList<>();

		for (int i=1; i<31; i++)
		{
			NamedVariable v=getVariableWithoutCheck("ext"+i);

			if (v!=null)
				res.add(v);
		}

		return res;
	}

	public void incQuota(String startScreen)
	{
		// Appends the name, so repeated calls keep duplicates.
		cQuota.add(startScreen);
	}

	public void decQuota(String before)
	{
		// Removes only the first occurrence of the name, if it is present.
		cQuota.remove(before);
	}
}
