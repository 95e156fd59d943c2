package quabedex.base;

import de.jalvivan.q.webcati.enums.CATIHEADER;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.base.chapter.Chapter;
import quabedex.base.chapter.ChapterNode;
import quabedex.base.colmap.AsciiFormatDescriptor;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.GRIDERRORTYPE;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.enums.SYSVARS;
import quabedex.base.enums.VARSTATE;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.labelentities.ValueLabel;
import quabedex.base.misc.StringTools;
import quabedex.base.qactions.QActionBlock;
import quabedex.base.qarrays.QArray;
import quabedex.base.qarrays.QTextArray;
import quabedex.base.qarrays.VarArray;
import quabedex.base.questions.LabeledQ;
import quabedex.base.questions.Question;
import quabedex.base.quotas.PreQuotaVar;
import quabedex.base.quotas.QuotaEntity;
import quabedex.base.quotas.QuotaGroup;
import quabedex.base.quotas.QuotaVar;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeVar;
import quabedex.base.variables.named.CompleteDateVar;
import quabedex.base.variables.named.DayOfWeekVar;
import quabedex.base.variables.named.DecisionVar;
import quabedex.base.variables.named.DictFileVar;
import quabedex.base.variables.named.DurationVar;
import quabedex.base.variables.named.IntRandomVar;
import quabedex.base.variables.named.MillisVar;
import quabedex.base.variables.named.MultiQTextInsert;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.QDecimalFormat;
import quabedex.base.variables.named.RestrictVar;
import quabedex.base.variables.named.SingleValueVariable;
import quabedex.base.variables.named.SubstitutionList;
import quabedex.base.variables.named.TextElement;
import quabedex.base.variables.named.TextVar;
import quabedex.base.variables.named.TimeVar;
import quabedex.tokenizer.QSkriptTokenizer;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

/**
 * The survey container class. Used to hold script objects and global parameters of a questionnaire/interview.
 */
public class InterviewDocument
{
    /** the current quota group */
    private QuotaGroup currentQuotaGroup;

    private boolean clearOnFlt = true;
    private boolean defaultnomissing = true;
    private boolean textReplace = true;
    private GRIDERRORTYPE griderrortype = GRIDERRORTYPE.nomissing;
    /**
     * Stays null until a valid missingvalue command sets it.
     */
    private Integer missing = null;
    private int defaultCmplExitCode = 1;
    private boolean showHelptext = true;
    private boolean showInterviewerHelptext = true;
    private String interviewer = null;

    // Grouping and navigational structure
    private final List<String> cQuota = new LinkedList<>();
    /**
     * Open setfilter commands, innermost first. Used during parsing to pair each endfilter with
     * its setfilter.
     */
    private final LinkedList<SetFilter> sfStack = new LinkedList<>();
    /**
     * Open chapters, innermost last, so that endchapter removes the most recent one.
     */
    private final LinkedList<Chapter> chapters = new LinkedList<>();
    private final ChapterNode chapterNode = new ChapterNode(null);
    private final Set<String> jsonDataLimit = new HashSet<>();

    public MainFrame mainframe;
    private ApplicationContext appContext;
    private int propertyCount;

    /**
     * Insertion-ordered maps keep questions, screens and variables in script declaration order.
     */
    private LinkedHashMap<String, Question> questionList;
    private LinkedHashMap<String, QScreen> screenList;
    private LinkedHashMap<String, NamedVariable> variables;
    private Map<String, QuotaVar> quotaVars;
    private Map<String, PreQuotaVar> preQuotaVars;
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

    /** Special char to group numbers. */
    private char groupingSeparator;
    /** special char to dissect decimal places. */
    private char decimalSeparator;
    /** Delay before the autosubmit is called. */
    private int autosubmitDelay;
    private String itemMissingAlertText;
    private String labelOpenMsg;
    /** The default missing alert text */
    private String missingAlertText;
    private int multiexportlimit;
    private int maxNumAnswers;
    private int minNumAnswers;
    private String noAnswerLabel;

    /** Defines passed in from outside. */
    private String[] defines;

    private SurveySettings settings;
    // This is where blocks and screens excluded by the whitelist are stored
    private ElementList blacklist;
    /** If not null, contains name of the whitelist being used. */
    private String whitelistFilename;
    /** If not null, contains list of names of blocks and screens allowed to be used. */
    private ElementList whitelist;

    /** Position of the helptext on the generated page **/
    private HELPTEXT_POSITION helptextPosition;
    /**
     * A TreeMap keeps the question counters sorted by key.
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

    /** Contains all RoutingNodes of block and screen elements. */
    private Map<String, RoutingNode> routingNodes;

    private POSTEDIT postEdit;
    private OCCURENCE writeViewingTime;
    private PBarProperties pbar;
    /**
     * Remains -1 unless a pbarmax command sets it.
     */
    private int pbarmax;

    /** Entry point of the script. */
    public RoutingNode routing;
    /** Follow-up block. */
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

    /**
     * Builds the document in two phases. System variables and default messages are registered
     * first, so later script commands such as settext or dictfilevar can refer to them by name.
     * Then the reader is parsed one command at a time until it has no more. Problems are reported
     * through appContext rather than thrown.
     */
    public InterviewDocument(MainFrame mainframe2, QScreenProperties screenProperties, String[] defines, String whitelistFilename, String jsessionId, IQdotScriptReader reader)
    {
        try
        {
            this.mainframe = mainframe2;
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
            // screenProperties must not be null here, because init is called on it. A failure at
            // this point goes to the catch at the end, which leaves every collection created after
            // this line unset.
            this.screenProperties.init(this);
            languagesLoaded = new LinkedList<>();
            dbConnections = new HashMap<String, DatabaseConnection>();
            mailboxes = new HashMap<String, Mailbox>();
            sdbConnections = new HashMap<String, SimpleDatabaseConnection>();
            dbTables = new HashMap<Integer, List<String>>();
            dbMapping = new HashMap<>();
            dbNumerator = 0;
            nextScreenJumps = new LinkedList<NextScreenJump>();
            // Defaults write 1234.5 as "1.234,5". The decimalseparator and groupingseparator
            // commands override them.
            groupingSeparator = '.';
            decimalSeparator = ',';
            autosubmitDelay = 0;
            itemMissingAlertText = "Bitte antworten Sie auf alle Kategorien.";
            labelOpenMsg = "Bitte antworten Sie vollst\u00e4ndig samt Texteingaben.";
            missingAlertText = "Bitte beantworten Sie die Frage.";
            // MAX_VALUE stands for no limit. The maxnumanswers command restores it with "default".
            multiexportlimit = Integer.MAX_VALUE;
            maxNumAnswers = Integer.MAX_VALUE;
            minNumAnswers = 0;
            noAnswerLabel = "Keine Angabe";
            this.defines = defines;
            settings = this.mainframe.getRessourceAccess().getSurveySettings(getSurveyName());
            blacklist = new ElementList();
            // Without a whitelist file, whitelist stays null and every block and screen is kept.
            if (!StringTools.nullOrEmpty(whitelistFilename))
            {
                this.whitelistFilename = whitelistFilename;
                this.whitelist = mainframe.getRessourceAccess().readWhitelist(getSurveyName(), whitelistFilename);
            }
            helptextPosition = HELPTEXT_POSITION.template;
            questionCount = new TreeMap<>();

            // Built-in message texts. The matching message commands below change the text of these
            // same entities, so their names stay fixed.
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
            svv.setText(getLfd());
            svv.setExportable(true);
            svv.setExportTextAndTitle("Unique system internal case number");
            addVariable(svv, true);
            TextVar tvv = new TextVar("_respid", this);
            tvv.setAsciiFormat(new AsciiFormatDescriptor(1, 64, "text"));
            tvv.setText(this.mainframe.getRespID());
            tvv.setExportable(true);
            tvv.setExportTextAndTitle("Respondent identifier");
            addVariable(tvv, true);
            v = new TextVar("_randomid", this);
            v.setAsciiFormat(null);
            // A fresh random identifier is created for every constructed document.
            v.setText(ParserTools.getRandomID(20));
            addVariable(v);

            v = new TextVar("_jsessionid", this);
            v.setAsciiFormat(null);
            v.setText(jsessionId);
            addVariable(v);

            v = new TextVar("_uniquekey", this);
            v.setAsciiFormat(null);
            addVariable(v);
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

            languages = new TextElement("_languages", this, false);
            addVariable(languages);

            TextElement te5 = new TextElement("_quotaerrormsg", this);
            addVariable(te5);
            te5 = new TextElement("_infomail", this, true);
            addVariable(te5);
            te5 = new TextElement("_infomailrecipient", this, true);
            addVariable(te5);
            te5 = new TextElement("_infomailsubject", this, true);
            addVariable(te5);
            SingleValueVariable svv2 = new SingleValueVariable(SYSVARS._infomailsentts.name(), this);
            // Starts as 0.0 with the missing state, so the timestamp reads as unset until
            // assigned.
            svv2.setValue(new ValueHolder(0.0, VARSTATE.missing));
            svv2.setAsciiFormat(null);
            addVariable(svv2);

            // Creates template1 to template20, bounds inclusive.
            for (int i = 1; i <= 20; i++)
            {
                te5 = new TextElement("template" + i, this, true);
                addVariable(te5);
            }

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

            breakCount = new SingleValueVariable("_breakcount", this);
            breakCount.setValue(new ValueHolder());
            breakCount.setAsciiFormat(new AsciiFormatDescriptor(1, 10, "0"));
            breakCount.setExportable(true);
            breakCount.setExportTextAndTitle("Number of breaks while questioning");
            addVariable(breakCount, true);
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

            TextVar tv3 = new TextVar("_ip", this);
            tv3.setAsciiFormat(new AsciiFormatDescriptor(1, 40, "text"));
            tv3.setExportable(true);
            tv3.setExportTextAndTitle("Respondent's IP address");
            addVariable(tv3);
            tv3 = new TextVar("_useragent", this);
            tv3.setAsciiFormat(null);
            tv3.setExportTextAndTitle("Respondent's user agent string");
            addVariable(tv3);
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

            screenHistory = new TextVar("_screenhistory", this);
            screenHistory.setAsciiFormat(null);
            addVariable(screenHistory);

            screenStack = new TextVar("_screenstack", this);
            screenStack.setAsciiFormat(null);
            addVariable(screenStack);

            // The exclusive bound of 31 gives ext1 to ext30.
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
            // Filled only in debug mode, and read only under the same condition in the quotavar
            // case.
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
            // Read at the moment each array is declared, so arrayinitmode affects only arrays
            // declared after it. The value 1 comes from "missing", 2 from "position", and 1 is the
            // default.
            int arrayInitIndex = 1;
            // Parse command sequence
            QScreen s;
            // Each pass reads one command. A null or empty token array is skipped without any
            // error.
            while (reader.hasMore())
            {
                Token[] autok = reader.getTokens().getTokenArray();
                boolean found = false;

                if (autok != null && autok.length > 0)
                {
                    // The keyword is lower-cased before lookup, so commands are case-insensitive.
                    String command = autok[0].toLowerCase();
                    appContext.printlnOnDebug("command:" + command);
                    SCRIPT_COMMAND c = getCommandBy(command);
                    switch (c)
                    {
                    case maxnumanswers:
                    {
                        String zahlvonbis = ParserTools.getStringParam(autok, appContext);
                        // "default", in any case, restores the constructor value MAX_VALUE, which
                        // means no limit.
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
                        // "default", in any case, restores the constructor value 0.
                        if (zahlvonbis.equalsIgnoreCase("default"))
                            minNumAnswers = 0;
                        else
                            minNumAnswers = ParserTools.getIntValue(zahlvonbis);
                        found = true;
                        break;
                    }
                    case missingvalue:
                    {
                        // Requires exactly three tokens after trimming, with a type-8 token
                        // second. A non-integer or out-of-range value is reported and missing
                        // stays unchanged. Either way the command counts as found.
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
                        // Zero or a negative value is rejected, and the previous limit is kept.
                        // The command still counts as found.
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
                        if (Token.checkTypes(autok, 2, 8, 2))
                        {
                            try
                            {
                                // Lower-casing lets the script use any casing, provided the
                                // constant is written in lower case, as template is.
                                helptextPosition = HELPTEXT_POSITION.valueOf(autok[2].getText().toLowerCase());
                                found = true;
                            }
                            catch (Exception e)
                            {
                                // An unknown value resets the position to template, even if an
                                // earlier definition set another one. found is left false, so the
                                // line is also reported as an unknown command and the repeat
                                // warning is skipped.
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
                        // Only the three-token form is considered; anything else is reported as
                        // unknown. The command must come before the first question. After that, it
                        // is reported and ignored, with found set to avoid a second error.
                        if (autok.length != 3) break;
                        if (!questionList.isEmpty())
                        {
                            appContext.syntaxErrorOnDebug("PostEdit: Parameter has to be set before defining Questions.");
                            found = true;
                            break;
                        }
                        try
                        {
                            // The value is lower-cased, so any casing in the script matches. An
                            // unknown value resets postEdit to none and leaves found false.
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
                        // Accepts three tokens, or four tokens whose last is a type-4 group of
                        // screen names. The second token must be of type 8. Any other shape leaves
                        // found false.
                        if ((autok.length != 3 && (autok.length != 4 || autok[3].getType() != 4)) || autok[1].getType() != 8) break;
                        // Only the screen count is checked. Once any screen exists, the command is
                        // reported and ignored, and found is set so no second error follows.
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
                        // Reset on every definition that reaches this point, so a later definition
                        // without a list switches list mode off again.
                        wvtByList = false;
                        if (found && autok.length == 4)
                        {
                            wvtByList = true;
                            for (Token t : ((TokenConductor) autok[3]).getTokenArray())
                            {
                                if (t.getType() == 2)
                                {
                                    // The list is created on the first listed screen. A duplicate
                                    // name is reported and kept only once. A non-type-2 entry is
                                    // reported and skipped.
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
                        appContext.warningOnDebug("StackedBackNavigation is currently disabled until development is finished");
                        found = true;
                        break;
                    case arrayinitmode:
                    {
                        String stmp = ParserTools.getStringParam(autok, appContext);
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
                        // CatiAddressData brackets a section of the script. addCatiAddressData is
                        // null before any begin, true after begin and false after end. A repeated
                        // begin or an end without a begin is reported, but still changes the
                        // state. Other text after the keyword leaves found false.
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
                        Token[] atoks = Token.trimNumerical(autok);
                        // opennumformat has two forms, chosen by the trimmed token count. Ten
                        // tokens carry four integers at positions 3 to 6 and two numbers at 7 and
                        // 8. Eleven tokens add a third number at 9, which is passed together with
                        // the flag true. The last token, of type 3, is passed as text in both
                        // forms.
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
                                    // k + 3 maps intParams[0..3] to token positions 3 to 6.
                                    intParams[k] = ParserTools.parseInt(atoks[k + 3].getText());
                                }
                                double value1 = ParserTools.parseDouble(atoks[7].getText());
                                double value2 = ParserTools.parseDouble(atoks[8].getText());
                                if (appContext.debug())
                                {
                                    // Validation and the duplicate check run only in debug mode.
                                    // Outside debug, a later format with the same name silently
                                    // replaces the earlier one in numFormats.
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
                        // At least three tokens are needed. Otherwise the never-true default stays
                        // in place and the command is reported as unknown.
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
                        // Only the bare keyword is accepted; any argument makes it an unknown
                        // command.
                        if (autok.length == 1)
                        {
                            initQuotaInstantly = true;
                            found = true;
                        }
                        break;
                    case pbarmax:
                        // A value below 1 is reported in debug mode but is still stored.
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
                        // The duplicate check runs before the argument is validated. A malformed
                        // second definition is therefore still reported, and the first one stays
                        // in place.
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
                        // A repeat is warned about. A valid repeat replaces the whole set; it does
                        // not add to it.
                        if (!jsonDataLimit.isEmpty())
                        {
                            appContext.warningOnDebug("jsonDataLimit defined multiple times");
                        }
                        if (Token.checkTypes(autok, 2, 8, 3))
                        {
                            jsonDataLimit.clear();
                            // Names are split on runs of whitespace, so "a  b\tc" gives a, b and
                            // c. A leading space produces an empty first name, because
                            // String.split keeps leading empty strings.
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
                        // The value must be exactly one character. For example "." is accepted,
                        // while "" or ".." leave the separator unchanged and are reported as an
                        // unknown command.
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
                        if (!Token.checkTypes(autok, 2, 2, 8, 4)) break;
                        String mname = autok[1].getText();
                        checkSyntax(mname);
                        // found is set before the checks, so a duplicate or malformed mailbox is
                        // reported once. A duplicate keeps the first mailbox.
                        found = true;
                        if (mailboxes.get(mname) != null)
                        {
                            appContext.syntaxErrorOnDebug("Mailbox " + mname + " already exists!");
                            break;
                        }
                        Token[] atoks = ((TokenConductor) autok[3]).getTokenArray();
                        // The parameter group must be five tokens of types 3,7,3,7,3, or seven
                        // tokens that continue the same alternation.
                        if (!Token.checkTypes(atoks, 3, 7, 3, 7, 3) && !Token.checkTypes(atoks, 3, 7, 3, 7, 3, 7, 3))
                        {
                            appContext.syntaxErrorOnDebug("Mailbox " + mname + " with invalid syntax!");
                            break;
                        }
                        // With five tokens the constructor receives atoks[0], atoks[2], atoks[2],
                        // atoks[4]. With seven tokens it receives atoks[0], atoks[2], atoks[4],
                        // atoks[6].
                        String value1 = atoks[2].getText();
                        String value2 = atoks[4].getText();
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
                            // An invalid value falls back to all, not to the initial nomissing. It
                            // still counts as found, so only the specific message appears.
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
                        found = false;
                        boolean saved = false;
                        // Three forms are accepted: a name alone with no initial text; a name, a
                        // type-8 token and a text; or the same followed by "saved". The "saved"
                        // keyword is matched case-sensitively. Any other keyword is reported, but
                        // the element is still created as not saved.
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
                            // Inside a CatiAddressData section the name goes through the CATI
                            // check and conversion instead of checkSyntax.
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
                        if (autok.length == 2 && autok[1].getType() == 4)
                        {
                            Token[] atoks = ((TokenConductor) autok[1]).getTokenArray();
                            String var = atoks[0].getText();
                            String tmp = atoks[2].getText();
                            if (atoks[1].equals(","))
                            {
                                // The cast assumes var names a TextElement. Any other variable
                                // type raises ClassCastException, which ends parsing through the
                                // catch at the end. If the middle token is not ",", found is still
                                // set and nothing is assigned.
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
                            // A duplicate name is only reported; the new array is still added.
                            if (getVariableWithoutCheck(var) != null)
                            {
                                appContext.syntaxErrorOnDebug("duplicate textArray: " + var);
                            }
                            found = false;
                            // A type-6 token holds the element texts directly. A type-2 token
                            // names a question whose labels supply them. Any other type leaves
                            // found false.
                            if (autok[3].getType() == 6)
                            {
                                Token[] atoks = ((TokenConductor) autok[3]).getTokenArray();
                                QTextArray ta = new QTextArray(var, atoks, this);
                                addVariable(ta);
                                found = true;
                            }
                            else if (autok[3].getType() == 2)
                            {
                                // The question must be declared before this line. Its label texts
                                // are copied in list order, one element per label. A question that
                                // is not a LabeledQ raises ClassCastException, which the catch at
                                // the end reports, and parsing stops there.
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
                            if (appContext.debug() && varArrays.get(var) != null)
                            {
                                appContext.syntaxError("duplicate varArray: " + var);
                            }
                            // In debug mode a duplicate is reported. In every mode the later array
                            // replaces the earlier one in varArrays.
                            varArrays.put(var, new VarArray(var, ((TokenConductor) autok[3]).getTokenArray(), this));
                            found = true;
                        }
                        break;
                    case arraysortorder:
                        if (autok.length == 4 && autok[1].getType() == 2 && autok[2].getType() == 8 && autok[3].getType() == 2)
                        {
                            String source = autok[3].getText();
                            // The source must be declared before this line. A source that is not
                            // an array leaves found false, so the command is reported as unknown.
                            NamedVariable snv = getVariableWithoutCheck(source);
                            if (snv != null)
                            {
                                if (snv.isArray())
                                {
                                    String var = autok[1].getText();
                                    checkSyntax(var);
                                    // A later sort order with the same name replaces the earlier
                                    // one without any message.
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
                        String var = ParserTools.getQName(autok, appContext);
                        checkSyntax(var);
                        addVariable(new SubstitutionList(var, reader, this));
                        found = true;
                        break;
                    }
                    case quotagroup:
                        // The result of createQuotaGroup becomes found directly, so a rejected
                        // definition is also reported as an unknown command.
                        found = createQuotaGroup(autok, false);
                        break;
                    case prequotavar:
                        if (autok.length == 2)
                        {
                            String qvar = autok[1].getText();
                            // Attaches the variable to the quota group declared last.
                            // currentQuotaGroup is null if no quotagroup has been declared before
                            // this line.
                            found = addPreQuota(qvar, currentQuotaGroup);
                        }
                        break;
                    case quotavar:
                        // A quota variable needs either more than four tokens, or exactly four
                        // with a type-4 token last. It is registered as a variable, indexed in
                        // quotaVars and joined to the most recently declared quotagroup, so group
                        // membership depends on declaration order.
                        if (autok.length > 4 || (autok.length == 4 && autok[3].getType() == 4))
                        {
                            QuotaVar qtmp = new QuotaVar(autok, this);
                            addVariable(qtmp);
                            quotaVars.put(qtmp.getName(), qtmp);
                            if (currentQuotaGroup != null) currentQuotaGroup.add(qtmp);
                            // The name is checked and compared with the quota list loaded above
                            // only in debug mode. Outside debug, entityMap stays empty and is
                            // never read.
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
                        if (autok.length == 4)
                        {
                            if (autok[1].getType() == 2 && autok[2].getType() == 8)
                            {
                                String var = autok[1].getText();
                                String tmp = autok[3].getText();
                                // A second component with the same name replaces the first without
                                // any message.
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
                                // Requires a component declared earlier under the same name.
                                // Otherwise found stays false.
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
                                // Inside a CatiAddressData section the name is checked and
                                // converted with the CATI rules. If a COMPUTE variable already
                                // exists under the converted name, it becomes currentVar and no
                                // duplicate is added. Any other variable type under that name is
                                // reported as a clash. New CATI compute variables are neither
                                // exported nor written.
                                if (addCatiAddressData())
                                {
                                    checkCatiSyntax(var);
                                    var = toCatiName(var);
                                    NamedVariable tmpvar = getVariableWithoutCheck(var);

                                    if (tmpvar == null)
                                    {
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
                                    // Outside CatiAddressData a compute always creates a new
                                    // variable. No existing variable of the same name is looked up
                                    // here.
                                    checkSyntax(var);
                                    ComputeVar cv = new ComputeVar(var, reader, Token.copyRight(autok, 2), this, Variable.VARTYPE.COMPUTE);
                                    addVariable(cv);
                                    found = true;
                                }
                            }
                        }
                        break;
                    case dictfilevar:
                        if (autok.length == 4 && autok[2].getType() == 8 && autok[3].getType() == 4)
                        {
                            String var = autok[1].getText();
                            checkSyntax(var);
                            Token[] atoks = ((TokenConductor) autok[3]).getTokenArray();
                            // Requires exactly three tokens with "," in the middle, and a source
                            // variable that is already declared. Otherwise found stays false.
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
                        // Sized form: a single integer inside the type-5 token gives an array of
                        // that many elements, built with the current arrayInitIndex. A non-integer
                        // size ends the case with found false.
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
                                    // A length below 2 only produces a hint; the array is still
                                    // created.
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

                        // Literal form with four tokens. The array length equals the number of
                        // elements read. The sized form above needs exactly three tokens, so only
                        // one of the two paths can run.
                        if (autok.length == 4)
                        {

                            Token[] tokur = ((TokenConductor) autok[3]).getTokenArray();
                            String var = autok[1].getText();
                            String tvar = var;
                            // Only type-2 tokens become elements. Each is parsed as a double, and
                            // an unparsable one becomes 0.0, so the array keeps its length. For
                            // element texts "1", "x" and "3.5" the values are 1.0, 0.0 and 3.5,
                            // with an error for "x" in debug mode.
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
                                                    return new ValueHolder(0.0);
                                                }
                                            }) //
                                            .toArray(ValueHolder[]::new);
                            checkSyntax(var);
                            QArray qarray = new QArray(var, this, false, arrayInitIndex, Variable.VARTYPE.QARRAY, values);
                            addVariable(qarray);
                            found = true;
                            if (appContext.debug() && values.length < 2)
                            {
                                appContext.warningOnDebug(String.format("Array %s initialized with a length of %d <br> Array can be simplified to <span style='color:#0d6efd;'>compute %s = 0;</span> ", var, values.length, var));
                            }
                        }
                        break;
                    case block:
                    {
                        // Only the four-token form with a type-4 body passes both tests and
                        // reaches the node; every other shape leaves found false.
                        if (!(autok.length == 4 || (autok.length == 5 && autok[4].getType() == 2))) break;

                        if (!(autok[0].getType() == 2 && autok[1].getType() == 2 && autok[2].getType() == 8 && autok[3].getType() == 4 && autok.length == 4))
                        {
                            break;
                        }

                        String var = autok[1].getText();
                        checkSyntax(var);

                        // The clash check runs only in debug mode and covers variables, screens
                        // and routing nodes. Outside debug, a repeated name silently replaces the
                        // earlier routing node.
                        if (appContext.debug())
                        {// Avoid creating routing nodes with same name
                            Object entry = getVariableWithoutCheck(var);
                            if (entry == null) entry = screenList.get(var);
                            if (entry == null) entry = routingNodes.get(var);

                            if (entry != null) appContext.syntaxError("An object named '" + var + "' already exists");
                        }
                        RoutingNode node = new RoutingNode(var, ((TokenConductor) autok[3]).getTokenArray(), this, routingNodes, reader, mainframe, appContext, blacklist);
                        // The block named "main" becomes the entry point and is never put into
                        // routingNodes, so neither the whitelist nor the follow-up check applies
                        // to it. A second "main" block replaces the first one.
                        if (var.equals("main"))
                        {
                            routing = node;
                        }
                        else
                        {
                            // Only the first follow-up block is stored in followUp. Later ones are
                            // reported, but are still registered below as ordinary routing nodes.
                            if (node.isFollowUp())
                            {
                                if (followUp == null)
                                    followUp = node;
                                else
                                    appContext.syntaxErrorOnDebug(String.format("Follow-Up block already defined [%s]", followUp.getName()));
                            }
                            // With no whitelist every block is kept. With a whitelist, an unlisted
                            // block stays out of routingNodes and is recorded in blacklist
                            // instead, so routing cannot reach it by name.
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

                        // Same debug-only clash check as for blocks. It runs before checkSyntax is
                        // applied to the name.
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

                        s = appContext.createQScreen(var, new QTemplate(var, QTYPE.screen, reader, this, null, false, 2, Integer.MAX_VALUE), autok, questionList, this, ra, screenProperties);

                        // A kept screen is registered twice under the same name: in screenList,
                        // and as a routing node so blocks can route to it. A screen removed by the
                        // whitelist is still built above, but ends up only in blacklist.
                        if (whitelist == null || whitelist.containsScreen(var))
                        {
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
                        if (autok.length == 4 && autok[1].getType() == 2 && autok[2].getType() == 8 && autok[3].getType() == 6)
                        {
                            String var = autok[1].getText();
                            checkSyntax(var);
                            // A name already used by a question is refused, but only questions
                            // declared before this line are checked. A duplicate action block
                            // keeps the first one. Because found stays false, the duplicate is
                            // also reported as an unknown command.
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
                        if (!Token.checkTypes(autok, 2, 2, 8, 4))
                            break;
                        String var = autok[1].getText();
                        checkSyntax(var);
                        // found is set before the duplicate and syntax checks, so those failures
                        // produce one specific message and no unknown-command error. A duplicate
                        // keeps the first connection.
                        found = true;
                        if (dbConnections.get(var) != null)
                        {
                            appContext.syntaxErrorOnDebug("DatabaseConnection " + var + " already exists!");
                            break;
                        }
                        Token[] atoks = ((TokenConductor) autok[3]).getTokenArray();

                        String db = null;
                        String table;
                        // There are two parameter forms: a table name followed by a nested group,
                        // or a database name, a table name and then a nested group. In both forms
                        // the nested group replaces atoks and is passed to DatabaseConnection.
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
                        // Table names must start with a letter and continue with letters, digits
                        // or underscores, in any case. For example "Orders_2" passes, while
                        // "2orders" and "orders-2" are rejected.
                        if (table.isEmpty() || !table.matches("(?i)[a-z][a-z0-9_]*"))
                        {
                            appContext.syntaxErrorOnDebug(String.format("DatabaseConnection %s: Invalid table name '%s'", var, table));
                            break;
                        }
                        // A missing database name is allowed. A given one must match the same
                        // pattern as the table. Because && binds tighter than ||, the test reads
                        // "db is null, or db is non-empty and matches".
                        if (db == null || !db.isEmpty() && db.matches("(?i)[a-z][a-z0-9_]*"))
                        {
                            DatabaseConnection dbc = new DatabaseConnection(this, var, db, table, atoks);
                            dbConnections.put(var, dbc);
                            // The table is filed under dbc.getDbName(), not under the raw db,
                            // which may be null here.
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
                        // A duplicate keeps the first connection. As above, found is already set,
                        // so only this message is shown.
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
                        List<Token[]> args = Token.split(autok, 8);
                        // The command must split into exactly two parts. Any other count rejects
                        // it as an unknown command.
                        if (args.size() != 2) break;

                        Token[] atoksA = args.get(0);
                        // The first part must have one of four shapes: the keyword alone; keyword
                        // and name; keyword, the word "text" and a message; or keyword, name,
                        // "text" and a message. Any other shape leaves found false.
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
                        // Filters nest. Each setfilter is pushed, and endfilter pops the most
                        // recent one, so an endfilter name is compared only against the innermost
                        // open filter.
                        sfStack.push(sf);
                        found = true;
                        break;
                    }
                    case endfilter:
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
                        // The pop happens whatever the name check found. Outside debug, a
                        // mismatched endfilter therefore closes the innermost setfilter, and an
                        // endfilter with none open is accepted without effect.
                        if (!sfStack.isEmpty())
                            sfStack.pop();
                        found = true;
                        break;
                    case chapter:
                    {
                        List<Token[]> args = Token.split(autok, 8);
                        if (args.size() != 2) break;

                        Token[] atoksA = args.get(0);
                        if (atoksA.length != 1 && (atoksA.length != 2 || atoksA[1].getType() != 2)) break;

                        String chaptName = atoksA.length == 1 ? null : atoksA[1].getText();
                        Token[] labelTokens = args.get(1);
                        if (labelTokens.length != 1) break;
                        String label = labelTokens[0].getText();

                        // The new chapter is appended first, and then the whole open-chapter list
                        // is handed to chapterNode, so the node sees the full nesting path.
                        // endchapter removes only the last entry.
                        chapters.add(new Chapter(chaptName, label));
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
                        // As with endfilter, the innermost chapter is closed even when the name
                        // does not match. An endchapter with no chapter open is ignored outside
                        // debug.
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
                    // The same pattern applies to every lifecycle and global action block. A
                    // repeat is warned about and then replaces the earlier block. If
                    // parseActionBlock returns null, the field becomes null, which discards any
                    // earlier block, and found is false.
                    case resumeactionblock:
                        if (resumeActionBlock != null) appContext.warningOnDebug("resumeActionBlock defined multiple times");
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
                        // As with ExportBlacklist, the repeat is reported before validation, and a
                        // malformed repeat leaves the earlier list in place.
                        if (forwardList != null)
                            appContext.syntaxErrorOnDebug("multiple, overriding definition of FinishForward.");
                        if (autok.length == 3 && autok[1].getType() == 8 && autok[2].getType() == 6)
                        {
                            forwardList = new FinishForwardList(((TokenConductor) autok[2]).getTokenArray(), this);
                            found = true;
                        }
                        break;
                    case html:
                        if (autok.length == 2)
                        {
                            // With a null screenProperties, the html command is accepted without
                            // effect. Otherwise the argument must be a type-6 token, or found
                            // stays false.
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

                    // Every case that leaves found false ends up here, so a recognised keyword
                    // with malformed arguments is also reported as an unknown command. Cases that
                    // report their own error and then set found true avoid this second message.
                    if (!found) appContext.syntaxErrorOnDebug("Unknown command: " + command);
                }// END PARAM-SIZE>0
            }// END MAIN LOOP
        }
        catch (Exception e)
        {
            // Any exception thrown while parsing ends the loop at that command, so the rest of the
            // script is never read. The document keeps whatever was registered up to that point.
            // The error is only reported and printed, never rethrown to the caller.
            appContext.syntaxErrorOnDebug(e.toString());
            e.printStackTrace();
        }
    }
}
