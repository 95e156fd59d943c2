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

/**
 * Document-wide state of one interview: questions, screens, variables, quotas, action blocks,
 * messages and the settings that govern them.
 */
public class InterviewDocument
{
    /**
     * Maps script keyword text to its SCRIPT_ACTION. After the static block, the keyword constants
     * are found only by their plain names, so "if" yields if_ while "if_" yields null.
     */
    private static final HashMap<String, SCRIPT_ACTION> ACTIONKEYMAP = new HashMap<>();
    /**
     * Same lookup for SCRIPT_COMMAND. Only the static block below assigns it.
     */
    private static HashMap<String, SCRIPT_COMMAND> COMMANDKEYMAP;
    private final List<String> cQuota;
    private final LinkedList<SetFilter> sfStack;
    private final LinkedList<Chapter> chapters;
    private final ChapterNode chapterNode;
    private final Set<String> jsonDataLimit;
    private final Map<String, String> exportMappings = new HashMap<>();
    private final Map<String, String> metanames = new HashMap<>();
    private final Set<String> exportVarnames = new HashSet<>();

    static
    {
        // Builds the keyword lookup maps for script actions and script commands.
        // The keyword constants (if_, for_, foreach_, while_) carry a trailing
        // underscore in the enum, so they are registered under their plain keyword.
        SCRIPT_ACTION[] values;

        // enter all possible script actions
        values = SCRIPT_ACTION.values();

        // Every constant is first registered under its enum name, so the steps below only have to
        // adjust the four keyword entries.
        for (SCRIPT_ACTION sa : values)
        {
            ACTIONKEYMAP.put(sa.name(), sa);
        }
        // remove the underscore names of the keyword actions

        ACTIONKEYMAP.remove(SCRIPT_ACTION.if_.name());
        // Removing the underscore names means scripts cannot reach these actions through the enum
        // spelling.
        ACTIONKEYMAP.remove(SCRIPT_ACTION.for_.name());
        ACTIONKEYMAP.remove(SCRIPT_ACTION.foreach_.name());
        ACTIONKEYMAP.remove(SCRIPT_ACTION.while_.name());

        // explicitly enter the lowercase-keywords
        ACTIONKEYMAP.put("if", SCRIPT_ACTION.if_);
        // Java forbids keywords as enum constant names, which is why these constants carry an
        // underscore while scripts use the bare word.
        ACTIONKEYMAP.put("for", SCRIPT_ACTION.for_);
        ACTIONKEYMAP.put("foreach", SCRIPT_ACTION.foreach_);
        ACTIONKEYMAP.put("while", SCRIPT_ACTION.while_);

        // The field is still null when the static block runs, so this branch fills the map once.
        if (COMMANDKEYMAP == null)
        {
            COMMANDKEYMAP = new HashMap<>();

            for (SCRIPT_COMMAND sc : SCRIPT_COMMAND.values())
            {
                COMMANDKEYMAP.put(sc.name(), sc);
            }

            // assert and if are registered under their plain keyword as well
            COMMANDKEYMAP.remove(SCRIPT_COMMAND.assert_.name());
            // "if" exists in both enums. Each map resolves it to its own constant, so the same
            // word means SCRIPT_ACTION.if_ in one lookup and SCRIPT_COMMAND.if_ in the other.
            COMMANDKEYMAP.remove(SCRIPT_COMMAND.if_.name());
            COMMANDKEYMAP.put("assert", SCRIPT_COMMAND.assert_);
            COMMANDKEYMAP.put("if", SCRIPT_COMMAND.if_);
        }
    }

    private CatiSysVariables catiHeader;
    private QuotaGroup currentQuotaGroup;
    private ICustomSurveyObject customObject;


    private Integer exitByAction;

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
    private boolean clearOnFlt;
    private boolean defaultnomissing;
    private boolean textReplace;
    private GRIDERRORTYPE griderrortype;
    private Integer missing;
    private int defaultCmplExitCode;
    private boolean showHelptext;
    private boolean showInterviewerHelptext;
    private String interviewer;
    public MainFrame mainframe;
    private ApplicationContext appContext;
    private int propertyCount;
    /**
     * LinkedHashMap keeps insertion order. Iterating questions, screens and variables returns them
     * in the order they were added, not in hash order.
     */
    private LinkedHashMap<String, Question> questionList;
    private LinkedHashMap<String, QScreen> screenList;
    private LinkedHashMap<String, NamedVariable> variables;
    private Map<String, QuotaVar> quotaVars;
    private Map<String, PreQuotaVar> preQuotaVars;
    /**
     * Insertion-ordered like the lists above, so quota groups iterate in the order they were
     * added.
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
    private HashMap<Integer, List<String>> dbTables;
    private HashMap<Integer, String> dbMapping;
    private int dbNumerator;
    private LinkedList<NextScreenJump> nextScreenJumps;
    private char groupingSeparator;
    private char decimalSeparator;
    private int autosubmitDelay;
    private String itemMissingAlertText;
    private String labelOpenMsg;
    private String missingAlertText;
    private int multiexportlimit;
    private int maxNumAnswers;
    private int minNumAnswers;
    private String noAnswerLabel;
    private String[] defines;
    private SurveySettings settings;
    private ElementList blacklist;
    private String whitelistFilename;
    private ElementList whitelist;
    private HELPTEXT_POSITION helptextPosition;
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
    private DurationVar duration;
    private DurationVar durationPp;
    private TextElement languages;
    private SingleValueVariable finishcode;
    private SingleValueVariable breakCount;
    private SingleValueVariable instantUploadSuccess;
    private SingleValueVariable revivals;
    private TextElement iabPassword;
    private TextVar screenHistory;
    private TextVar screenStack;
    private ConditionNode dataWriteCondition;
    private ConditionNode quotaWriteCondition;
    private ConditionNode dataSendCondition;
    private ConditionNode changelogCondition;
    private boolean writeRescueData;

    private boolean initQuotaInstantly;
    private Map<String, RoutingNode> routingNodes;
    private POSTEDIT postEdit;
    private OCCURENCE writeViewingTime;
    private PBarProperties pbar;
    private int pbarmax;
    public RoutingNode routing;
    public RoutingNode followUp;
    private boolean templatesOnFinish;
    private boolean setfilteronly;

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

    private FinishForwardList forwardList;
    private boolean saveip;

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
    private boolean wvtByList;
    private List<String> wvtScreens;
    private boolean wvtInit;
    private boolean gridopennomissing;
    private boolean peInit;
    private boolean htpInit;
    private boolean saveOnBack;
    private boolean clearOnBack;
    private String sendInfoMailbox;

    private NamedVariable currentVar;
    private Boolean addCatiAddressData;
    private boolean autochangepbar;
}
