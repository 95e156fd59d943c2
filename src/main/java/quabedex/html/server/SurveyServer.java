/*
 * Serves the HTTP side of a survey platform for web and telephone interviews. The constructor
 * reads the configuration file, with environment variables taking precedence for database
 * settings, then builds the file and database accessors and the request handlers, and starts the
 * background tasks. handleGet routes each GET request through the maintenance check, the
 * client-specific handlers, the command map and the CAPI handler, then through actions that need
 * no login, login resolution and blocks gated by user rights, ending in an error page. Interview
 * frames are created here and looked up through SurveysManager. lockSession and unlockSession
 * serialise work per survey and case through a set guarded by reqLock, while progress objects and
 * undeploy each have their own lock.
 */
package quabedex.html.server;

import quabedex.html.server.login.LoginObserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.jalvivan.q.capi.CapiRequestHandler;
import de.jalvivan.q.gesstabs.VarIncSettings;
import de.jalvivan.q.maildispatcher.MailDispatcherRequestHandler;
import de.jalvivan.q.translation.controller.TranslationDB;
import de.jalvivan.q.usage.License;
import de.jalvivan.q.usage.LicenseHandler;
import de.jalvivan.q.usage.controller.Sender;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.model.QCase;
import de.jalvivan.q.usage.model.QServer;
import de.jalvivan.q.webcati.AddressLabellists;
import de.jalvivan.q.webcati.WebCatiRequestHandler;
import de.jalvivan.tex.TexManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import quabedex.base.ApplicationContext;
import quabedex.base.NamedObject;
import quabedex.base.ParserTools;
import quabedex.base.QPrintStream;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.SurveyLogAction;
import quabedex.base.configurations.BackgroundTasks;
import quabedex.base.configurations.BackgroundTasksFactory;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.database.DBAccess;
import quabedex.base.datatransfer.android.usb.ADBRequest;
import quabedex.base.enums.CSS_CLASS;
import quabedex.base.enums.DOM_ELEMENT;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.ID_SOURCE;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOCATION;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.MSG_TYPE;
import quabedex.base.enums.PAGE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.filesystem.ConfigFile;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.PayloadLogin;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.linesources.ILineSource;
import quabedex.base.linesources.Preprocessor;
import quabedex.base.misc.CawiPlatformSpecTools;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.PlatformSpecTools;
import quabedex.base.misc.StringTools;
import quabedex.html.RequestUtils;
import quabedex.html.qview.HTMLApplicationContext;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.qview.HTMLTemplate;
import quabedex.html.qview.HTMLTools;
import quabedex.html.server.commands.adminUI.AdminQuota;
import quabedex.html.server.commands.adminUI.SendSurvey;
import quabedex.html.server.commands.adminUI.ShowQuota;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.commands.base.UnknownCommand;
import quabedex.html.server.log.RequestLogger;
import quabedex.html.server.login.JavaSession;
import quabedex.html.server.login.LoginID;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.textentities.SimpleString;
import quabedex.renderer.json.JSONApplicationContext;
import quabedex.tokenizer.CachedScriptReader;

/**
 * general server for HTML (CAWI/CATI) studies.
 */
public class SurveyServer
{
    /**
     * Starts true and is set false only in undeploy; isDeployed reads it under undeployLock, so a
     * caller that checks during shutdown waits until the teardown has finished.
     */
    private final AtomicBoolean deployed;
    /**
     * Guards jsidsProcessed in lockSession and unlockSession; it is held only for the
     * check-and-add or the remove, never while a waiting caller sleeps.
     */
    private final Lock reqLock;
    /**
     * Guards every access to the progresses map, which is a plain HashMap shared by concurrent
     * requests.
     */
    private final Object progressLock;
    /**
     * Makes undeploy and isDeployed mutually exclusive, so no caller sees the flag cleared while
     * threads are still being stopped.
     */
    private final Object undeployLock;
    /**
     * Created in both constructors and only handed out through getLoginObserver.
     */
    private final LoginObserver loginObserver;
    /**
     * Receives the clientrequest action from handleGet together with the resolved login, which may
     * be null.
     */
    private final QDataServer qDataServ;
    /**
     * Name of the request parameter that carries the survey; adminMenu also uses it as the session
     * attribute key for the selected survey.
     */
    public static final String SURVEY = "survey";
    /**
     * Request parameter carrying the case number; adminGetObserverdata reads it and falls back to
     * a respondent lookup when it is empty.
     */
    public static final String LFD = "lfd";
    /**
     * Request parameter carrying the respondent id, used to find the case number of a running
     * frame.
     */
    public static final String RESPID = "respid";
    /**
     * Static, so every server instance in the JVM shares it; readBlacklist adds lower-cased,
     * trimmed names and nothing here clears it, so each constructed server adds its file's entries
     * on top.
     */
    public static final Set<String> blacklist = new HashSet<String>();
    /**
     * Serialises startUsageService so that the usage company object and its "usage" sender task
     * are created once even when several threads call it.
     */
    private final Object usageLock;

    /**
     * Static CATI credentials exposed through static getters; scanConfigFile replaces them with
     * configured values, and because they are static the last server instance to read a
     * configuration sets them for all.
     */
    private static String catiCust = "EXAMPLECO";
    private static String catiPass = "root";
    private static String catiUser = "root";
    /**
     * Stays null unless the configuration names a valid jdbcDriver; while null, scanConfigFile
     * creates neither dbAccess nor the translation database, and getDbUrl needs it to be set.
     */
    private static JDBC_DRIVER jdbcDriver;
    /**
     * Defaults to PostgreSQL; unlike jdbcDriver, an SQLite value read from the configuration is
     * kept here and selects the file-based branch of getStorageDbUrl.
     */
    private static JDBC_DRIVER storageDb = JDBC_DRIVER.PostgreSQL;
    /**
     * Database user, password, host and port: the config values replace these defaults, and
     * DB_USER, DB_PASSWORD, DB_HOST and DB_PORT environment variables replace both when present.
     */
    private static String jdbcUser = "postgres";
    private static String jdbcPassword = "postgres";
    private static String dbHost = "localhost";
    private static String dbPort = "5432";
    /**
     * Replaced in scanConfigFile by a FileAccess built from the configured paths; undeploy casts
     * it back to FileAccess, so any IResourceAccess passed to setFileAccess must be a FileAccess
     * for shutdown to work.
     */
    private IResourceAccess fileAccess;
    /**
     * Non-null only when a JDBC driver is configured; getIdAccess and adminGetObserverdata fall
     * back to fileAccess when it is null.
     */
    private IResourceAccess dbAccess;
    /**
     * Built together with dbAccess and only when a JDBC driver is configured, so it is null in
     * file-only setups.
     */
    private TranslationDB translationTranslationDB;
    /**
     * source directory for json data.
     */
	private String documentRoot;
    /**
     * Survey, media, model, documentation and binary roots get defaults at the start of
     * scanConfigFile before configured values override them; modelRoot defaults to a folder below
     * the configuration directory.
     */
    private String surveyRoot;
    private String mediaRoot;
    private String modelRoot;
    private String docPath;
    private String binPath;
    /**
     * No default; getPresetDataDir returns null unless presetDataPath is configured.
     */
    private String presetDataPath;
    /**
     * Read from the yes/no key adminSecureOnly; when true, handleGet answers non-HTTPS requests
     * with an SSL error once the datalist and livetabs actions have been handled.
     */
    private boolean adminHTTPS;
    /**
     * URL for livetabsData
     */
    private String liveTabsUrl;
    /**
     * No default, so getArchivePath returns null when archivePath is not configured.
     */
    private String archivePath;
    /**
     * backup directory (zip - defaults to "backup")
     */
    private String backupPath;
    /**
     * Normalised to end with "/" when configured; getStorageDbUrl sets it to "storage" when it is
     * still null and the storage driver is PostgreSQL.
     */
    private String storagePath;

	/**
     * maximum memory load (5-95) before refusing new interviews. defaults to 80%
     */
    private int maxMemoryLoad = 80;
    //backup settings
    //keep no more than N backups per study. Default is 3
    private int maxNumBackups = 3;

    /**
     * name of front servlet (for link creation etc)
     */
    private String servletPath;
    /**
     * Null or empty means getProxy returns null; otherwise the proxy goes to port proxyPort, which
     * defaults to 8080.
     */
    private String proxyIp = null;
    private int proxyPort = 8080;
    /**
     * directory of the configuration files
     */
    private String configPath;
    /**
     * application context (JSON or HTML rendering)
     */
    private final ApplicationContext appContext;
    /**
     * survey/respid keys of the sessions currently being processed
     */
    private final HashSet<String> jsidsProcessed;
    /**
     * progress objects by id
     */
    private final HashMap<String, Progress> progresses;
    /**
     * represents the server: up and running or down
     */
    private final AtomicBoolean isActive;
    /**
     * The handlers below receive this server in their constructors and call back into it;
     * handleGet delegates most admin actions to jsonHandler.
     */
    private final JSONCreator jsonCreator;
    private final JsonRequestHandler jsonHandler;
    private final WebCatiRequestHandler webcatiHandler;
    private final MailDispatcherRequestHandler emailDispatcher;
    private final CapiRequestHandler capiHandler;
    /**
     * threads for memory based "datalist" objects (external datafiles)
     */
    private Datalists datalists;
    // threads for the cached script readers
    private CachedScriptReaders cachedScriptReaders;
    /**
     * Its thread is interrupted in undeploy; downloadRequestLog streams its content to admins.
     */
    private RequestLogger requestLog;
    /**
     * Created only when web CATI is configured, so it can be null; undeploy checks for null before
     * interrupting its thread.
     */
    private AddressLabellists addrLabellists;
    /**
     * Time in milliseconds of the last garbage collection forced by getMemLimitReached, or 0 if
     * none has been forced yet; it rate-limits forced collections.
     */
    private long lastGC;
    /**
     * Built from the configured file access and proxy and checked against its license file at
     * startup; startUsageService reads the licensee from it.
     */
    private final License license;
    /**
     * background tasks (timeout, license, usage etc.)
     */
    private BackgroundTasks backgroundTasks;

    /**
     * server constructor, reads the configuration from the given directory
     */
    public SurveyServer(String config) {
        // The command map must be filled before handleGet can resolve actions through
        // ServletCommand.getCommand.
        ServletCommand.initCommandMap();
        PlatformSpecTools.setInstance(new CawiPlatformSpecTools());
        deployed = new AtomicBoolean(true);
        reqLock = new ReentrantLock();
        progressLock = new Object();
        undeployLock = new Object();
        usageLock = new Object();
        loginObserver = new LoginObserver();
        // caseCookies is declared near the session-handling methods but must be set here because
        // it is final.
        caseCookies = new HashSet<>();
        configPath = config;
        QPrintStream out = new QPrintStream(System.out);
        // The rendering context is chosen before scanConfigFile runs because scanConfigFile reads
        // it through getAppContext.
        appContext = ConfigStuff.isJsonVersion() ?
                new JSONApplicationContext(out) :
                new HTMLApplicationContext(out);
        jsidsProcessed = new HashSet<String>();
        progresses = new HashMap<String, Progress>();
        // Reads all paths and settings and builds fileAccess; the license, handlers and background
        // tasks below depend on those values, so this call has to come first.
        scanConfigFile();
        // Depends only on configPath, which was set before scanConfigFile.
        readBlacklist();
        isActive = new AtomicBoolean(true);
        // Each handler is given this partly built server; they are created after the configuration
        // has been read so that they see the configured paths.
        jsonCreator = new JSONCreator(this);
        jsonHandler = new JsonRequestHandler(this);
        webcatiHandler = new WebCatiRequestHandler(this);
        emailDispatcher = new MailDispatcherRequestHandler(this);
        capiHandler = new CapiRequestHandler(this);
        datalists = new Datalists(this);
        cachedScriptReaders = new CachedScriptReaders(this);
        requestLog = new RequestLogger(this);
        // The address label lists exist only in web CATI mode; everywhere else addrLabellists
        // stays null.
        if (ConfigStuff.isWebCati())
            addrLabellists = new AddressLabellists(this);
        qDataServ = new QDataServer(this);
        lastGC = 0;
        // Needs the fileAccess and proxy settings produced by scanConfigFile, which is why it
        // follows the handler setup rather than preceding scanConfigFile.
        license = new License(fileAccess, getProxy());
        license.checkLicenseByFile();
        // Tasks are registered first and started together by startAll at the end, so the timeout,
        // livetabs cleaner, license checker and usage sender all start only after the server is
        // fully built.
        backgroundTasks = BackgroundTasksFactory.INSTANCE.get(this);
        backgroundTasks.addTask("timeOut", new TimeOut(this));
        // The livetabs data cleaner runs only when a liveTabsUrl is configured.
        if (StringTools.notNullOrEmpty(liveTabsUrl))
            backgroundTasks.addTask("liveTabsDataCleaner", new Thread(new LiveTabsDataCleaner(this)));
        if (ConfigStuff.isLicenseMode())
            backgroundTasks.addTask("license", new Thread(new LicenseHandler(this)));
        // Runs before startAll so that a usage task created here starts together with the others.
        startUsageService();
        backgroundTasks.startAll();
    }

    /**
     * constructor with explicit survey and document root; no configuration file is read
     */
    public SurveyServer(String surveyRoot, String documentRoot)
    {
        // Sets up the same locks, collections and handlers as the configuration constructor but
        // reads no configuration, registers no background tasks and leaves datalists, script
        // readers, request log and fileAccess unset; callers provide file access through
        // setFileAccess.
        ServletCommand.initCommandMap();
        deployed = new AtomicBoolean(true);
        reqLock = new ReentrantLock();
        progressLock = new Object();
        undeployLock = new Object();
        usageLock = new Object();
        loginObserver = new LoginObserver();
        caseCookies = new HashSet<>();
        QPrintStream out = new QPrintStream(System.out);
        appContext = ConfigStuff.isJsonVersion() ?
                new JSONApplicationContext(out) :
                new HTMLApplicationContext(out);
        jsidsProcessed = new HashSet<String>();
        progresses = new HashMap<String, Progress>();
        isActive = new AtomicBoolean(true);
        jsonCreator = new JSONCreator(this);
        jsonHandler = new JsonRequestHandler(this);
        webcatiHandler = new WebCatiRequestHandler(this);
        emailDispatcher = new MailDispatcherRequestHandler(this);
        capiHandler = new CapiRequestHandler(this);
        qDataServ = new QDataServer(this);
        license = new License(fileAccess, getProxy());
        lastGC = 0;
        // Only the two roots given here are set; all other paths keep their null field defaults.
        this.documentRoot = documentRoot;
        this.surveyRoot = surveyRoot;
    }

    public IResourceAccess getFileAccess()
    {
        return fileAccess;
    }

    public Proxy getProxy()
    {
        return StringTools.nullOrEmpty(proxyIp) ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, proxyPort));
    }

    /**
     * Replaces the accessor that every file-based operation in this class goes through.
     */
    public void setFileAccess(IResourceAccess fileAccess)
    {
        this.fileAccess = fileAccess;
    }

    /**
     * read the server configuration from qonline.cfg in the config directory
     */
    private void scanConfigFile() {
        // Fills every path with a default first, so values that are not configured or a failed
        // read still leave usable relative paths.
        final ApplicationContext appContext = getAppContext();
        // set default paths
        surveyRoot = "surveys";
        mediaRoot = "media";
        backupPath = "backup";
        binPath = "bin";
        docPath = "doc";
        documentRoot = "root";
        // The model root defaults to the models folder inside the configuration directory, not to
        // a sibling of the survey root.
        modelRoot = configPath+"/models";
		servletPath = "SurveyServlet";
		// configuration file
        String configFile = configPath+"/qonline.cfg";
        // A missing file is only reported; the code still tries to initialise the configuration
        // from that path.
        System.out.println("searching for configuration file at: " + configFile);
        if (!new File(configFile).exists())
            System.out.println("configuration file not found!");
        else
            System.out.println("- found!");
        try {
            ConfigFile config;
            // The configuration singleton is reused once initialised, so a second server in the
            // same JVM reads the first server's file even if its configPath differs.
            if (ConfigFile.INSTANCE.isInitialized())
                config = ConfigFile.INSTANCE;
            else
                config = ConfigFile.INSTANCE.init(configFile);

            // override the defaults with the configured values
            servletPath = config.getValue("URLName", servletPath);
            surveyRoot = config.getValue("surveyPath", surveyRoot);
            archivePath = config.getValue("archivePath");
            // The GUI language file defaults to default.lang; it is loaded after fileAccess is
            // rebuilt, further down.
            String lang = config.getValue("guiLanguage", "default.lang");
            binPath = config.getValue("binPath", binPath);
            docPath = config.getValue("docPath", docPath);
            modelRoot = config.getValue("modelPath", modelRoot);
            documentRoot = config.getValue("documentRoot", documentRoot);
            mediaRoot = config.getValue("mediaRoot", mediaRoot);
            String s = config.getValue("adminSecureOnly", "no");
            // Only a yes/no value is parsed, and anything not read as yes leaves the admin
            // interface reachable over plain HTTP.
            adminHTTPS = ParserTools.getBoolFromYesNo(s, appContext);

            // gtcApp stays a local value that is handed to both FileAccess and DBAccess below.
            File gtcApp = null;
            if (config.hasValue("gtcApp"))
                gtcApp = new File(config.getValue("gtcApp"));

            // adbApp is the field declared further down; adbAppExists also checks that the file is
            // present on disk.
            if (config.hasValue("adbApp"))
                adbApp = new File(config.getValue("adbApp"));

            backupPath = config.getValue("backupPath", backupPath);
            presetDataPath = config.getValue("presetDataPath");
            proxyIp = config.getValue("proxyIp");
            proxyPort = config.getInt("proxyPort", proxyPort);
            catiCust = config.getValue("catiCust", catiCust);
            catiPass = config.getValue("catiPass", catiPass);
            catiUser = config.getValue("catiUser", catiUser);
            // Values outside 5 to 95 fall back to 80; for example 3 gives 80, 95 stays 95 and 96
            // gives 80.
            maxMemoryLoad = config.getInt("maxMemoryLoad", 80);
            // no wacko values:
            if (maxMemoryLoad < 5 || maxMemoryLoad > 95)
                maxMemoryLoad = 80;
            // Zero or a negative value means unlimited backups; for example 0 becomes
            // Integer.MAX_VALUE, while 5 keeps five.
            maxNumBackups = config.getInt("maxNumBackups", 3);
            if (maxNumBackups <= 0)
                maxNumBackups = Integer.MAX_VALUE;

            // A trailing slash is appended so that getStorageDbUrl can concatenate the driver
            // folder directly; for example "/data/store" becomes "/data/store/".
            if (config.hasValue("storagePath")) {
                storagePath = config.getValue("storagePath");
                if (storagePath != null && !storagePath.endsWith("/"))
                    storagePath += "/";
            }
            //config DB
            if (config.hasValue("storageDb"))
                setStorageDbFromConfig(config);
            if (config.hasValue("jdbcDriver"))
                setJDBCDriverFromConfig(config);
            // env variables (docker)
            String envDbUser = System.getenv("DB_USER");
            String envDbPassword = System.getenv("DB_PASSWORD");
            String envDbHost = System.getenv("DB_HOST");
            String envDbPort = System.getenv("DB_PORT");

            // An environment variable that is set wins even when it is empty; for example DB_HOST
            // "db" gives dbHost "db" whatever dbHost says in the file, and an unset DB_HOST falls
            // back to the configured dbHost or "localhost".
            jdbcUser = !Objects.nonNull(envDbUser) ? config.getValue("jdbcUser", jdbcUser) : envDbUser;
            jdbcPassword = !Objects.nonNull(envDbPassword) ? config.getValue("jdbcPassword", jdbcPassword) : envDbPassword;
            dbHost = !Objects.nonNull(envDbHost) ? config.getValue("dbHost", dbHost) : envDbHost;
            dbPort = !Objects.nonNull(envDbPort) ? config.getValue("dbPort", dbPort) : envDbPort;
            //livetabs
            liveTabsUrl = config.getValue("liveTabsUrl");

            // Reset file access with loaded parameters
            fileAccess = new FileAccess(this, surveyRoot, mediaRoot, configPath, documentRoot, appContext, gtcApp, getBinRoot());
            // The TeX manager gets the same accessor and roots, so it also must follow the path
            // reads.
            TexManager.init(fileAccess, surveyRoot, configPath, documentRoot);

            // The database accessor and the translation database exist only when a valid JDBC
            // driver was configured; otherwise both stay null.
            if(jdbcDriver != null) {
                dbAccess = new DBAccess(this, surveyRoot, mediaRoot, configPath, documentRoot, appContext, gtcApp, getBinRoot());
                translationTranslationDB = new TranslationDB(this);
            }

            //gui language resources:
            if (!Resources.initFromConfigFiles(lang, fileAccess, configPath))
                // if the configured language could not be loaded, try the default language
                Resources.initFromConfigFiles("default.lang", fileAccess, configPath);

            if (surveyRoot == null)
                System.out.println("No survey root directory specified!");
        }
        catch (Exception e) {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
        }
    }

    /**
     * read a "blacklist" of disallowed Variable names.
     */
    private void readBlacklist()
    {
        // The blacklist file is optional; when it is absent nothing is printed and the set stays
        // as it is.
        File file = new File(configPath+"/blacklist.txt");
        if (file.exists())
        {
            String msg = "reading blacklist of varnames... ";
            StringList strings = new StringList();
            int lines = 0;
            try
            {
                // The file is read as UTF-8, one variable name per line.
                strings.loadFromFile(file.getAbsolutePath(), "UTF-8");
                for (String st : strings.getStrings())
                {
                    // Blank or whitespace-only lines are skipped and not counted; for example
                    // lines "Age", "", " income " add "age" and "income" and count 2.
                    if (st != null && st.trim().length() > 0)
                    {
                        // Stored lower-case, so a lookup has to lower-case the name it checks.
                        blacklist.add(st.toLowerCase().trim());
                        lines++;
                    }
                }
            }
            catch (IOException ex)
            {
                msg += "error! 0 entries read.";
            }
            msg += lines + " entries read.";
            System.out.println(msg);
        }
    }

    /**
     * start tasks related to usage service
     */
    public void startUsageService()
    {
        // for local version, there is no need for any usage service at all
        if (ConfigStuff.isLocalVersion())
            return;
        // Holding usageLock makes the null check and the creation of usage one step, so concurrent
        // callers create at most one company object.
        synchronized (usageLock)
        {
            // Returns without change when usage already exists, the server is unlicensed or no
            // licensee is known, so calling this again after a license change can still start the
            // service.
            if (usage != null || !license.isLicensed() || license.getLicensee() == null)
                return;
            usage = new Company(license.getLicensee());
            // The sender task is added only if no task named "usage" is registered yet, so
            // repeated starts do not queue a second sender.
            if (backgroundTasks.getTaskByName("usage") == null)
                backgroundTasks.addTask("usage", new Sender(this, usage, getFileAccess()));
        }
    }

    /**
     * The JSON or HTML context chosen in the constructor; it never changes afterwards.
     */
    public ApplicationContext getAppContext() {
        return appContext;
    }

    /**
     * Enum names are matched exactly, so a value has to be written as the constant name; any other
     * value logs a message and keeps PostgreSQL or an earlier value.
     */
    private static void setStorageDbFromConfig(ConfigFile cf) {
        try {
            storageDb = JDBC_DRIVER.valueOf(cf.getValue("storageDb"));
        } catch (Exception e) {
            System.out.println("Config: Invalid value for storageDb");
        }
    }

    /**
     * An SQLite setting is changed to PostgreSQL for the main database connection, while storageDb
     * may still stay SQLite.
     */
    private static void setJDBCDriverFromConfig(ConfigFile cf) {
        try {
            jdbcDriver = JDBC_DRIVER.valueOf(cf.getValue("jdbcDriver"));
            if(jdbcDriver == JDBC_DRIVER.SQLite)
                jdbcDriver = JDBC_DRIVER.PostgreSQL;

        } catch (Exception e) {
            System.out.println("Config: Invalid value for jdbcDriver");
        }
    }

    /**
     * provides the path of the bin directory.
     */
    public String getBinRoot()
    {
        return binPath;
    }

    /**
     * return the default value from config (or the read value from there, if that one defines it)
     */
    public static String getCatiUser()
    {
    	return catiUser;
    }

    /**
     * return the default value from config (or the read value from there, if that one defines it)
     */
    public static String getCatiPass()
    {
        return catiPass;
    }

    /**
     * return the default value from config (or the read value from there, if that one defines it)
     */
    public static String getCatiCust()
    {
        return catiCust;
    }

    /**
     * ms is a remaining duration added to the current time, not an absolute date; Long.MAX_VALUE
     * means unlimited and gives the localized text, while two days in milliseconds gives the date
     * two days from now as dd.MM.yyyy.
     */
    public static String getLicenseEnd(long ms)
    {
        if (ms == Long.MAX_VALUE)
            return Resources.getResourceString("TXT_UNLIMITED");
        else
        {
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            return df.format(new Date(new Date().getTime() + ms));
        }
    }

    /**
     * A case may proceed when its id carries no mixed mode, carries undef, or matches the server's
     * mode; for example an id in mode undef passes on any server, while an id whose mode differs
     * from the server's fails.
     */
    public static boolean checkMixedMode(IResourceAccess resourceAccess, String surveyname, String id)
    {
        MIXEDMODE idMixedMode = resourceAccess.getIdMixedMode(surveyname, id);
        MIXEDMODE serverMixedMode = ConfigStuff.getMixedMode();
        return (idMixedMode == null || idMixedMode == MIXEDMODE.undef || serverMixedMode == idMixedMode);

    }

    public License getLicense()
    {
        return license;
    }

    public void setCachedScriptReaders(CachedScriptReaders cachedScriptReaders) {
        this.cachedScriptReaders = cachedScriptReaders;
    }

    public AddressLabellists getAddressLabelLists()
    {
        return addrLabellists;
    }

    public RequestLogger getRequestLogger()
    {
        return requestLog;
    }

    /**
     * ensure memory cleanup and removal of deployed
     * ressources before shutdown
     */
    public void undeploy()
    {
        // Shutdown order matters: the deployed flag goes false first, open surveys are closed,
        // worker threads are interrupted and background tasks stopped, and only then is the
        // logging worker stopped, because the earlier steps may still write log entries.
        synchronized (undeployLock)
        {
            deployed.set(false);
            final FileAccess fileAccess = (FileAccess)getFileAccess();
            // SurveysManager.close runs while logging still works, so anything it reports can
            // still reach the log.
            SurveysManager.close(fileAccess);
            // datalists
            datalists.getThread().interrupt();
            // cachedscriptreaders
            cachedScriptReaders.getThread().interrupt();
            requestLog.getThread().interrupt();
            if (addrLabellists != null)
                addrLabellists.getThread().interrupt();
            // background tasks
            backgroundTasks.stopAll();
            //from here on, no more logging is possible/wanted.
            fileAccess.cancelSettingsCacheTimer();
            // stop and wait for logging thread to end.
            fileAccess.logManager.running = false;
            try
            {
                // The logging worker is told to stop by its running flag, interrupted so it wakes
                // from any wait, and joined so that undeploy returns only after it has ended; an
                // interruption during the join is rethrown unchecked.
                fileAccess.logManager.worker.interrupt();
                fileAccess.logManager.worker.join();
            }
            catch (InterruptedException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }


    /**
     * check if any shutdown procedure is going on.
     */
    public boolean isDeployed()
    {
        // Taking undeployLock here means a caller asking during shutdown blocks until undeploy is
        // done and then gets false.
        synchronized (undeployLock)
        {
            return deployed.get();
        }
    }

    /**
     * Always between 5 and 95 after configuration, because scanConfigFile replaces other values
     * with 80.
     */
    public int getMaxMemoryLoad()
    {
        return maxMemoryLoad;
    }

    /**
     * Integer.MAX_VALUE stands for no limit, because scanConfigFile maps zero or negative settings
     * to it.
     */
    public int getMaxNumBackups()
    {
        return maxNumBackups;
    }

    /**
     * return values from a variable contained in a
     * datalist (file)
     *
     * @param request
     * @param response
     */
    private void readFromDatalist(HttpServletRequest request, HttpServletResponse response)
    {
        // Parameters: survey and name pick the datalist, param picks the variable to search, input
        // is the search text, value is a numeric key and the mere presence of matchFromLineStart
        // turns on prefix matching.
        String surveyname = request.getParameter(SURVEY);
        String dbname = request.getParameter("name");
        String varname = request.getParameter("param");
        String needle = request.getParameter("input");
        boolean matchOnFirst = request.getParameter("matchFromLineStart") != null;
        // A missing or non-numeric value gives null, which rules out the key lookup below.
        Integer key = ParserTools.parseInt(request.getParameter("value"), null);
        // Every failure path answers with an empty JSON list instead of an error, so the client
        // always receives a list.
        if (StringTools.anyNullOrEmpty(surveyname, dbname))
        {
            JsonRequestHandler.writeAsJson(response, new LinkedList());
        }
        else
        {
            // The datalist is loaded on first use and registered with the datalists container, so
            // later requests reuse it.
            final Datalist datalist = fileAccess.readAndAddDatalist(datalists, surveyname, dbname);
            if (datalist == null)
                JsonRequestHandler.writeAsJson(response, new LinkedList());
            else
            {
                datalist.setMatchFromLineStart(matchOnFirst);
                // A text search takes precedence over a key lookup and is case-insensitive from
                // this side; for example input "Ber" searches for "ber", while no input and value
                // 12 looks up key 12.
                if (StringTools.notNullOrEmpty(needle))
                    JsonRequestHandler.writeAsJson(response, datalist.find(varname, needle.toLowerCase()));
                else if (key != null)
                    JsonRequestHandler.writeAsJson(response, datalist.find(key));
                else
                    JsonRequestHandler.writeAsJson(response, new LinkedList());
            }
        }
    }

    private void readIAddresses(HttpServletRequest request, HttpServletResponse response)
    {
        String surveyname = request.getParameter(SURVEY);
        LinkedList<String> errors = new LinkedList<>();
        // The dummy interview is not built (build is false); it only supplies the interview
        // document used for the address export.
        InterviewDocument iDoc = getDummyInterview(request, surveyname, null, null, false).getInterviewDocument();
        File result = fileAccess.getIAddresses(surveyname, iDoc, errors);
        // On failure the collected error lines are written to a timestamped error file under
        // documentRoot and sent instead.
        if (result == null)
            sendDownloadErrorFile(response, errors, documentRoot);
        else
        {
            try
            {
                RequestUtils.streamFileTo(response, result, result.getName());
            }
            catch (IOException ex)
            {
                fileAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't stream iAddresses " + result.getAbsolutePath());
            }
            finally
            {
                // The generated file is deleted recursively after streaming whether or not
                // streaming succeeded, so each request produces a fresh export.
                FileTools.deleteRecursively(result);
            }
        }
    }

    /**
     * @return the directory of archived surveys.
     */
    public String getArchivePath()
    {
        return archivePath;
    }

    /**
     * get root path of backup files
     * (usually this is "backup")
     */
    public String getBackupPath()
    {
        return backupPath;
    }

    public String getStoragePath() {
        return storagePath;
    }

    /**
     * path for pdf and doc output
     *
     * @return value
     */
    public String getDocRoot()
    {
        return docPath;
    }

    /**
     * path for config files
     */
    public String getConfigRoot()
    {
        return configPath;
    }

    /**
     * @return the root directory of the surveys.
     */
    public String getSurveyRoot()
    {
        return surveyRoot;
    }

    public String getMediaRoot()
    {
        return mediaRoot;
    }


    public String getModelRoot()
    {
        return modelRoot;
    }

    /**
     * @return the root directory of json data.
     */
    public String getDocumentRoot()
    {
        return documentRoot;
    }

    public JsonRequestHandler getJsonHandler()
    {
        return jsonHandler;
    }

    public CapiRequestHandler getCapiRequestHandler()
    {
        return capiHandler;
    }

    private File adbApp;

    public boolean adbAppExists()
    {
        return this.adbApp != null && this.adbApp.exists();
    }

    public File getAdbApp()
    {
        return this.adbApp;
    }

    /**
     * start an interview, writing an overload page to the response if the memory limit is reached
     *
     * @param request    request object
     * @param response   response object
     * @param survey     name of the questionnaire
     * @param respID     respondent ID
     * @param lfd        case number
     * @param session    user session handle
     * @param lang       language selection from URL
     * @param startscreen start parameter
     * @return generated frame (which is managed via SurveysManager) or null if the memory limit is reached
     */
    public HTMLMainFrame createSurvey(HttpServletRequest request, HttpServletResponse response, String survey, String respID, String lfd, JavaSession session, String lang[], String startscreen) throws Exception
    {
        // Passes the response writer on so that the overload page can be written when the memory
        // check refuses the interview.
        return createSurvey(request, response.getWriter(), survey, respID, lfd, session, lang, startscreen);
    }

    /**
     * start an interview, writing an overload page to the writer if the memory limit is reached
     *
     * @param request     request object
     * @param out         response writer for error on overload
     * @param survey      name of the questionnaire
     * @param respID      respondent ID
     * @param lfd         case number
     * @param session     user session handle
     * @param languages   language selection from URL
     * @param startpage   start parameter
     * @return generated frame (which is managed via SurveysManager) or null if the memory limit is reached
     */
    public HTMLMainFrame createSurvey(HttpServletRequest request, PrintWriter out, String survey, String respID, String lfd, JavaSession session, String languages[], String startpage)
    {
        // The memory check runs before any frame is built; when refused, the full URL is logged,
        // the overload page is written and null is returned, so callers must check for null.
        if (getMemLimitReached(maxMemoryLoad))
        {
            fileAccess.addServerLog(LOGLEVEL.ERROR, "Interview refused due to memory consumption. [" + RequestUtils.getFullURL(request) + "]");
            showMemOverload(survey, out);
            return null;
        }
        else
            return createSurvey(request, survey, respID, lfd, session, languages, startpage, false, true);
    }

    /**
     * Load is used heap as a percentage of maximum heap; for example 850 MB used of 1000 MB gives
     * 85, which reaches the default limit of 80.
     */
    private boolean getMemLimitReached(int percent)
    {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long free1 = rt.totalMemory() - rt.freeMemory();
        int homeLoad = (int) (free1 * 100 / max);
        if (homeLoad >= percent)
        {
            long ms = new Date().getTime();
            // garbage collection at most every 3 minutes (lastGC == 0: not triggered yet)
            if (lastGC == 0 || ms - lastGC > 180000)
            {
                lastGC = ms;
                rt.gc();
                long max2 = rt.maxMemory();
                long free2 = rt.totalMemory() - rt.freeMemory();
                // The load is measured again after the collection, so an interview is refused only
                // if memory is still above the limit; the freed amount is logged in megabytes.
                homeLoad = (int) (free2 * 100 / max2);
                long diff = (free1 - free2) / (1024 * 1024);
                fileAccess.addServerLog(LOGLEVEL.INFO, "GC freed " + diff + "MB.");
            }
            return homeLoad >= percent;
        }
        else
            return false;
    }

    /**
     * Looks for a survey-specific memoverload.html first, then the global one, and only without
     * either builds a message from the resource string inside the admin template.
     */
    private void showMemOverload(String surveyname, PrintWriter out)
    {
        StringList memoverloadhtml = fileAccess.getTextResource(surveyname, "memoverload.html", "UTF-8");
        if (memoverloadhtml == null)
        {
            memoverloadhtml = fileAccess.getTextResource(null, "memoverload.html", "UTF-8");
        }
        if (memoverloadhtml != null)
        {
            out.write(memoverloadhtml.toString());
        }
        else
        {
            String msg = Resources.getResourceString("MSG_MEMOVERLOAD");
            msg = Resources.surroundWith(DOM_ELEMENT.DIV, msg, CSS_CLASS.ERROR_MSG);
            adminInfoPage(msg, out, PAGE.ADMINTEMPL, MSG_TYPE.INFO);
        }
    }

    /**
     * create an interview frame
     *
     * @param request   request object
     * @param survey    name of the questionnaire
     * @param respID    respondent ID
     * @param lfd       case number
     * @param session   user session handle
     * @param languages language selection from URL
     * @param startpage start parameter
     * @param readonly  flag to indicate if the interview is readonly
     * @param register  set the password and add the frame to the SurveysManager
     * @return generated frame
     */
    public HTMLMainFrame createSurvey(HttpServletRequest request, String survey, String respID, String lfd, JavaSession session, String[] languages, String startpage, boolean readonly, boolean register)
    {
        // The frame is always built; register controls whether the password request parameter is
        // stored and the frame is added to SurveysManager, so an unregistered frame cannot be
        // found by the lookup methods.
        final HTMLMainFrame i = new HTMLMainFrame(request, this, appContext, survey, respID, lfd, session, languages, startpage, true);
        i.setReadonly(readonly);
        if (register) {
            i.getInterviewDocument().setIabPassword(request.getParameter("password"));
            SurveysManager.add(i, session);
        }
        return i;
    }

    /**
     * create a default administrator page (header etc), fill the default title etc.
     *
     * @param strg     string to show
     * @param out      printwriter (response)
     * @param pageType content frame only or complete admin page
     * @param msgType  error,warning or info
     */
    public void adminInfoPage(String strg, PrintWriter out, PAGE pageType, MSG_TYPE msgType)
    {
        // INFO styling is the default, and only ERROR and WARNING change the CSS class.
        CSS_CLASS cl = CSS_CLASS.INFO_MSG;
        switch (msgType)
        {
            case ERROR:
                cl = CSS_CLASS.ERROR_MSG;
                break;
            case WARNING:
                cl = CSS_CLASS.WARNING_MSG;
                break;
        }
        String content = Resources.surroundWith(DOM_ELEMENT.DIV, strg, cl);
        // The message text is compared with localized resource strings to choose a follow-up: a
        // session timeout adds a script that loads the login action after 3000 ms, and a missing,
        // deleted, archived or imported survey adds one that returns to the admin menu after 3000
        // ms.
        if (strg.equals(Resources.getResourceString("ERR_SESSION_TIMEOUT")))
          content = Resources.surroundWith(DOM_ELEMENT.DIV, strg, cl, "")
                        + "<script type=\"text/javascript\">"
                        + "setTimeout(\"window.location.href = '" + servletPath + "?action=login'\", 3000);"
                        + "</script>";
        else if (strg.equals(Resources.getResourceString("ERR_SURVEY_MISSING")) ||
                 strg.equals(Resources.getResourceString("MSG_SURVEY_DELETED")) ||
                 strg.equals(Resources.getResourceString("MSG_SURVEY_ARCHIVED")) ||
                 strg.equals(Resources.getResourceString("MSG_SURVEY_IMPORTED")))
          content = Resources.surroundWith(DOM_ELEMENT.DIV, strg, cl, "refresh_request")
                        + "<script type=\"text/javascript\">"
                        + "setTimeout(\"window.location.href = '" + servletPath + "?action=admin'\", 3000);"
                        + "</script>";

        // CONTENTFRAME writes only the fragment for an existing frame; any other page type embeds
        // it in admintempl.html through the @content placeholder.
        if (pageType == PAGE.CONTENTFRAME)
        {
            out.print(content);
        }
        else
        {
          StringList tmpl = fileAccess.getTextResource(null, "admintempl.html");
          HTMLTemplate template = new HTMLTemplate(tmpl, false);
          HashMap<String, DataEntity> values = new HashMap<String, DataEntity>();
          values.put("@content", new DataEntity("@content", content));
          values.put("@dummy", new DataEntity("@dummy", ""));
          StringList html = template.getStringList(values);
          html.print(out);
        }
    }

    /**
     * create and store the variable description of a survey.
     *
     * @param request request object
     * @param surveyname  name of study
     * @return true if the variable description was created and stored
     */
    public boolean createVarInc(HttpServletRequest request, String surveyname)
    {
        // Uses the variable description settings already stored for the survey.
        return createVarInc(request, surveyname, fileAccess.getVarIncSettings(surveyname));
    }

    public boolean createVarInc(HttpServletRequest request, String surveyname, VarIncSettings settings)
    {
        // The settings are stored before anything is generated, so they persist even when
        // generation fails.
        fileAccess.setVarIncSettings(surveyname, settings);
        // A fully built dummy interview is needed because the variable description comes from the
        // initialised questionnaire.
        HTMLMainFrame dummy = getDummyInterview(request, surveyname, null, null, true);
        StringList varinc = dummy.createVarInc(settings);
        // An empty description returns false without writing any file.
        if (varinc.isEmpty())
            return false;
        if (settings.isDeleteHTML())
        {
            // The pattern splits a line into a name part with an optional "=" and a quoted text,
            // so HTML is removed only inside the quotes; for example v1 = "<b>Age</b>" becomes v1
            // = "Age".
            Pattern pattern = Pattern.compile("^(\\S+\\s*=?\\s*)\\\"(.*)\\\"$");
            StringList result = new StringList();
            for (String string : varinc.getStrings())
            {
                Matcher m = pattern.matcher(string.trim());
                // Lines that do not match the whole pattern have HTML removed from the entire line
                // instead.
                if (m.matches())
                    result.add(String.format("%s\"%s\"", m.group(1), ParserTools.removeHtml(m.group(2))));
                else
                    result.add(ParserTools.removeHtml(string));
            }
            varinc = result;
        }
        InterviewDocument iDoc = dummy.getInterviewDocument();
        // Export mappings from the dummy document are stored together with the description.
        return fileAccess.setVarInc(varinc, surveyname, iDoc.getExportMappings());
    }

    /**
     * create a tiny dummy interview to get variable description (or other text)
     *
     * @param request  user request object
     * @param surveyname   name of survey
     * @param languages use those preloaded languages
     * @param build    perform survey initialization
     */
    public HTMLMainFrame getDummyInterview(HttpServletRequest request, String surveyname, String languages[], String param, boolean build)
    {
        // Uses the fixed respondent id "99990001" so that dummy interviews never need a real
        // respondent.
        return getDummyInterview(request, surveyname, "99990001", languages, param, build);
    }

    public HTMLMainFrame getDummyInterview(HttpServletRequest request, String surveyname, String respid, String languages[], String param, boolean build)
    {
        QServletRequest qreq = new QServletRequest(request);
        // Case number "9999" and JavaSession.NotUsed tie the frame to no real case or session, and
        // the frame is not registered with SurveysManager.
        HTMLMainFrame fr = new HTMLMainFrame(request, this, appContext, surveyname, "9999", respid, JavaSession.NotUsed, languages, param, false);
        // Startup runs only when build is true; callers that need only the document skip this.
        if (build)
            fr.getInterviewDocument().performStartup(qreq, false, false);
        return fr;
    }

    /**
     * The request logger writes its own download to the response.
     */
    public void downloadRequestLog(HttpServletResponse response)
    {
        requestLog.download(response);
    }

    /**
     * A copy of the server log is streamed so the live log file stays untouched; the copy is
     * deleted afterwards even if streaming failed.
     */
    public void downloadServerLog(HttpServletResponse response) {
        File serverlog = fileAccess.copyServerLog();

        if (serverlog != null && serverlog.exists()) {

            try {
                RequestUtils.streamFileTo(response, serverlog, "server.log");
            } catch (IOException e) {
                System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                e.printStackTrace();
            }
            finally {
                if (serverlog.exists())
                    serverlog.delete();
            }
        }
        else
            jsonHandler.errorpage(response, Resources.getResourceString("ERR_UNKNOWN"));
    }

    /**
     * Same as the server log download but for one survey; no copy or a missing copy gives the
     * generic error page.
     */
    public void downloadSurveyLog(HttpServletResponse response, String surveyname)
    {
        File tmp = fileAccess.copySurveyLog(surveyname);

        if(tmp != null && tmp.exists())
        {
            try
            {
                RequestUtils.streamFileTo(response, tmp, "survey.log");
            } catch (IOException e)
            {
                System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                e.printStackTrace();
            }
            finally
            {
                if(tmp.exists())
                    tmp.delete();
            }
        }
        else
            jsonHandler.errorpage(response, Resources.getResourceString("ERR_UNKNOWN"));
    }


    /**
     * Each requested language is scanned into the document before export, so the export includes
     * those translations; null langIds exports with an empty language list.
     */
    public JsonQuestionnaire exportJson(HttpServletRequest request, String surveyName, String[] langIds, String[] preloadLangs, String params, boolean exportNested) {
        final List<String> languages = new LinkedList<>();
        final HTMLMainFrame frame = this.getDummyInterview(request, surveyName, preloadLangs, params, true);
        final InterviewDocument iDoc = frame.getInterviewDocument();
        if (langIds != null)
            for (String lang : langIds)
            {
                languages.add(lang);
                iDoc.scanLanguageResource(lang);
            }
        return frame.exportJson(languages, exportNested);
    }

    /**
     * helper to print pdf data into outputstream
     *
     * @param output  output for stream
     * @param pdfFile file itself
     */
    private void streamPDFTo(HttpServletResponse output, File pdfFile) throws IOException
    {
        // The content length is the file length cast to int and is set before any bytes are
        // written.
        output.setContentLength((int) pdfFile.length());
        output.setContentType("application/pdf");
        OutputStream out = output.getOutputStream();

        FileInputStream in = new FileInputStream(pdfFile);
        try
        {
            // Copies in 4096-byte chunks until read returns no more bytes; only the file stream is
            // closed here, while the response stream is flushed and left open.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0)
                out.write(buffer, 0, length);
            out.flush();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * ensure that only one request per survey and respondent is processed at a time;
     * waits until the session is free.
     *
     * @param survey  studyname
     * @param lfd id of caseid
     */
    public void lockSession(String survey, String lfd)
    {
        // Without survey or case number nothing is locked, and unlockSession skips such pairs too,
        // so calls stay paired.
        if (StringTools.anyNullOrEmpty(survey, lfd))
        {
            return;
        }
        // The key joins survey and case number with "+"; for example survey "s1" and lfd "42" give
        // "s1+42", and the matching unlockSession call must use the same two values.
        String jsid = String.format("%s+%s", survey, lfd);
        boolean success = false;
        // Busy-waits: each pass takes the lock, adds the key if it is free and otherwise releases
        // the lock and sleeps 100 ms, so a second request for the same case waits until the first
        // has unlocked it.
        while (!success)
        {
            try
            {
                // obtain exclusive access to the list:
                reqLock.lock();
                // The lock is released in finally, so an exception while checking the set never
                // leaves other requests blocked.
                try
                {
                    if (!jsidsProcessed.contains(jsid))
                    {
                        jsidsProcessed.add(jsid);
                        success = true;
                    }
                }
                finally
                {
                    reqLock.unlock();
                }
                // continue waiting if session is blocked.
                if (!success)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        // An interruption during the sleep is only logged and the loop keeps
                        // waiting.
                        System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                // Any other exception is logged and ends the wait without adding the key.
                fileAccess.addServerLog(LOGLEVEL.ERROR, "Unexpected exception while locking session for " + jsid);
                System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * release a session locked by lockSession
     *
     * @param survey  studyname
     * @param lfd id of caseid
     */
    public void unlockSession(String survey, String lfd)
    {
        // Removes the key added by lockSession, which lets the next waiting request for that case
        // pass on its next 100 ms poll.
        String jsid = String.format("%s+%s", survey, lfd);
        if (StringTools.anyNullOrEmpty(survey, lfd))
        {
            return;
        }
        reqLock.lock();
        try
        {
            jsidsProcessed.remove(jsid);
        }
        finally
        {
            reqLock.unlock();
        }
    }

    /**
     * for a lfd (provided via URL), get a negative lfd for opening a memory only interview (read-only).
     *
     * @param surveyname   studyname
     * @param lfd      lfd/session id (string) of case
     * @param validationErrors a list of validation errors
     * @return null (and a new error string in the <code>validationErrors</code> list) on any error.
     */
    public String checkReadOnlyLfd(String surveyname, String lfd, List<String> validationErrors)
    {
        // The case number must parse as a non-negative integer; for example "abc" or "-5" give -1
        // or a negative value and are rejected with an error message.
        int numLfd = ParserTools.parseInt(lfd, -1);
        if (numLfd < 0)
        {
            validationErrors.add("Invalid request: invalid lfd.");
            return null;
        }
        // The read-only copy uses the negated case number, for example "42" becomes "-42", so it
        // never collides with the live case in SurveysManager; "0" stays "0".
        String negLfd = "" + (numLfd * -1);
        // check for active interviews with that parameter
        if (SurveysManager.findByLfd(surveyname, negLfd) != null)
        {
            validationErrors.add("Read-Only instance of this case already running!");
            return null;
        }
        return negLfd;
    }

    /**
     * print a survey
     *
     * @param reQ  the request
     * @param resP the response
     */
    private void printQuestionnaire(HttpServletRequest reQ, HttpServletResponse resP, String surveyname) throws Exception {
        // The optional append parameter is passed to the print page as a query-string fragment
        // starting with "&"; for example "lang=en" becomes "&lang=en" and a missing one becomes
        // "&".
        String append = reQ.getParameter("append");
        if (append == null)
            append = "";
        if (!append.startsWith("&"))
            append = "&" + append;

        // gui/print.html is filled by replacing $surveyname and $params.
        final StringList tmpl = fileAccess.getTextResource(null, "gui/print.html");
        final NamedObject param1 = new NamedObject("$surveyname", new SimpleString(null, surveyname));
        final NamedObject param2 = new NamedObject("$params", new SimpleString(null, append));
        HashMap<String, NamedObject> params = new HashMap<>();
        params.put("$surveyname", param1);
        params.put("$params", param2);
        StringList fillInPage = tmpl.replace(params);
        fillInPage.print(resP.getWriter());
    }

    /**
     * Print feedback page
     */
    private void printFeedback(HttpServletResponse response, String surveyname) throws Exception {
        // Same template mechanism as printQuestionnaire with only $surveyname replaced.
        final StringList tmpl = fileAccess.getTextResource(null, "gui/printFeedback.html");
        final NamedObject param1 = new NamedObject("$surveyname", new SimpleString(null, surveyname));
        HashMap<String, NamedObject> params = new HashMap<>();
        params.put("$surveyname", param1);
        StringList fillInPage = tmpl.replace(params);
        fillInPage.print(response.getWriter());
    }

    /**
     * Streams a fixed download.error file from the given directory if one exists; when none exists
     * the response stays empty.
     */
    public void sendDownloadErrorFile(HttpServletResponse response, String path)
    {
        File errFile = new File(path + "/download.error");

        if (!errFile.exists())
            return;

        try
        {
            RequestUtils.streamFileTo(response, errFile, errFile.getName());
        }
        catch (IOException e1)
        {
            fileAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't stream download error file.");
        }
    }

    /**
     * The error file is named by the current time in milliseconds plus ".error", which keeps
     * concurrent downloads apart.
     */
    private void sendDownloadErrorFile(HttpServletResponse response, List<String> lines, String path)
    {
        File errFile = new File(path + "/" + new Date().getTime() + ".error");
        StringList content = new StringList(lines.toArray(new String[]{}));

        try
        {
            // A write failure is only logged; the existence check below then decides whether
            // anything is sent.
            content.writeToFile(errFile.getAbsolutePath());
        }
        catch (IOException e)
        {
            fileAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't write content to download error file " + errFile.getAbsolutePath());
        }

        if (!errFile.exists())
            return;

        try
        {
            RequestUtils.streamFileTo(response, errFile, errFile.getName());
        }
        catch (IOException e1)
        {
            fileAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't stream download error file.");
        }

        // The error file is deleted after sending, so it exists only for the duration of one
        // request.
        if (errFile.exists())
        {
            if (!errFile.delete())
                fileAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't delete error file " + errFile.getAbsolutePath() + ".");
        }
    }

    /**
     *  show quota add form
     */
    private void adminAddQuota(PrintWriter out, String name)
    {
        // The survey name is HTML-escaped wherever it appears in the form; the form posts action
        // uploadquota with the quota text from the textarea.
        StringList lines = new StringList();
        lines.add(HTMLTools.foreGrpBegin());
        lines.add("<h1>"+Resources.getResourceString("TITLE_QUOTA_ADD")+" ("+escapeHtml(name)+")</h1>");
        lines.add(Resources.getResourceString("QUOTA_ADD_DESC") + "<br>");
        lines.add("<br>");
        lines.add("<form action=\""+servletPath+"\" method=\"POST\" name=\"test\">");
        lines.add("  <input type=\"hidden\" name=\"action\" value=\"uploadquota\">");
        lines.add("  <input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(name) + "\">");
        lines.add("  <textarea name=\"filecontent\" cols=\"40\" rows=\"20\"></textarea>");
        lines.add("  <br><input type=\"button\" onclick=\"showInFrame('test', 'save');\" value=\""+Resources.getResourceString("TXT_SAVE")+"\">");
        lines.add("</form>");
        lines.add(HTMLTools.foreGrpEnd());
        lines.print(out);
    }

    private void adminAndroidAdbImport(HttpServletRequest request, PrintWriter out, String surveyname)
    {
        // Importing needs an existing survey; otherwise the device menu is shown with an
        // explanation.
        if (!fileAccess.surveyExists(surveyname))
        {
            adminAndroidMenu(out, Resources.getResourceString("ADB_NO_TARGET_PROJECT"));
        }
        else
        {
            String mode = request.getParameter("type");
            // The type parameter is compared with localized button labels, so only the cancelled
            // or completed label in the current GUI language triggers an import.
            if (mode != null && (mode.equals(Resources.getResourceString("TXT_CANCELLED")) || mode.equals(Resources.getResourceString("TXT_COMPLETED"))))
            {
                boolean completedOnly = mode.equals(Resources.getResourceString("TXT_COMPLETED"));
                // Index 0 holds the imported file count and index 1 the rest; a failing device
                // call leaves both at 0.
                int[] downloaded = {0, 0};
                try
                {
                    ADBRequest adbDevice = ADBRequest.getInstance(adbApp);
                    downloaded = adbDevice.importData(surveyname, completedOnly, fileAccess);
                }
                catch (Exception ex)
                {
                    System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                    ex.printStackTrace();
                }

                // For example an import that returns {3, 2} reports "3/5" followed by the mode
                // label and the imported-files text.
                String info = String.format("%d/%d %s %s%s",
                        downloaded[0], downloaded[0] + downloaded[1],
                        mode,
                        Resources.getResourceString("ADB_FILES_IMPORTED"),
                        "");

                adminAndroidMenu(out, info);
            }
            else
            {
                adminAndroidMenu(out, "ERROR admin_androidadbimport()");
            }
        }
    }

    private void adminAndroidAppReset(PrintWriter out)
    {
        // Any exception from the device leaves wiped false, so the menu reports failure.
        boolean wiped = false;
        try
        {
            ADBRequest adbDevice = ADBRequest.getInstance(adbApp);
            wiped = adbDevice.factoryReset();
        }
        catch (Exception ex)
        {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            ex.printStackTrace();
        }

        adminAndroidMenu(out, Resources.getResourceString((wiped) ? "ADB_APP_RESET_SUCCEED" : "ADB_APP_RESET_FAILED"));
    }

    private void adminAndroidDeleteSurvey(PrintWriter out, String surveyname)
    {
        // Same pattern as the app reset: an exception from the device counts as failure.
        boolean wiped = false;
        try
        {
            ADBRequest adbDevice = ADBRequest.getInstance(adbApp);
            wiped = adbDevice.deleteSurvey(surveyname);
        }
        catch (Exception ex)
        {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            ex.printStackTrace();
        }

        adminAndroidMenu(out, Resources.getResourceString((wiped) ? "ADB_DELETE_SURVEY_SUCCEED" : "ADB_DELETE_SURVEY_FAILED"));
    }

    private void adminAndroidLicensing(HttpServletRequest request, PrintWriter out)
    {
        String key = request.getParameter("key");
        String adminInfo;
        // An empty or missing key gives the invalid-key message without contacting the device.
        if (key != null && key.length() != 0)
        {
            boolean licensed = false;
            try
            {
                ADBRequest adbDevice = ADBRequest.getInstance(adbApp);
                licensed = adbDevice.licenseApp(key);
            }
            catch (Exception ex)
            {
                System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                ex.printStackTrace();
            }
            String adminKey = (licensed) ? "MSG_APP_LICENSED" : "ERR_LICENSING_APP";
            adminInfo = Resources.getResourceString(adminKey);
        }
        else
        {
            adminInfo = Resources.getResourceString("TXT_INVALID_KEY");
        }

        adminAndroidMenu(out, adminInfo);
    }

    public void adminAndroidMenu(PrintWriter out, String message)
    {
        // Starts from the gui/adbmanager.html template and appends a script that passes the device
        // as JSON plus the message to the GUI.
        StringList lines = fileAccess.getTextResource(null, "gui/adbmanager.html");
        AndroidDevice d = new AndroidDevice();
        try
        {
            ADBRequest adbDevice = ADBRequest.getInstance(adbApp);
            d = adbDevice.getAndroidDevice();
        }
        catch (Exception ex)
        {
            // Any failure to reach the device is shown as "no device connected".
            d.noDevice = true;
        }

        d.errMsg = (d.noDevice) ? Resources.getResourceString("ADB_NO_DEVICE_CONNECTED") : "";

        lines.add("  <script type='text/javascript'>");
        lines.add("    GUI.showAndroidDevice(" + StringTools.toJson(d) + ", \"" + message + "\");");
        lines.add("  </script>");
        lines.print(out);
    }

    /**
     * archive the study but do not remove it from the system completely.
     *
     * @param response - HTTP response object.
     * @param surveyname   - name of the survey.
     * @throws IOException - possible IO-Error.
     */
    private void adminArchiveSurvey(HttpServletResponse response, LoginID loginID, String surveyname) throws IOException
    {
        // A failed archive returns to the survey edit page with the first message from the
        // archiving step, or an empty message if there is none.
        List<String> msgs = new LinkedList<String>();
        // true if survey was archived
        if (!fileAccess.archiveSurvey(surveyname, msgs))
            jsonHandler.editSurvey(response, loginID, surveyname, msgs.isEmpty() ? "" : msgs.get(0));
        else
            adminInfoPage("" + Resources.getResourceString("MSG_SURVEY_ARCHIVED"), response.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.INFO);
    }

    public String getLiveTabsUrl()
    {
        return liveTabsUrl;
    }

    /**
     * Builds a full dummy interview and asks it for the language resource listing, in CSV form
     * when doCSV is true.
     */
    public StringList createLrs(HttpServletRequest request, String surveyname, boolean doCSV)  {
        HTMLMainFrame dummy = getDummyInterview(request, surveyname, null, null, true);
        return dummy.createLrs(doCSV);
    }

    private void adminCreateLrs(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String surveyname) {


        // The csv parameter only needs to be present to choose CSV output.
        boolean doCSV = request.getParameter("csv") != null;
        StringList lrs = createLrs(request, surveyname, doCSV);

        String lrsOrCsv = doCSV ? "def_lang.csv" : "def_lang.lrs";
        // The temporary file name combines user name, current milliseconds and the target name, so
        // parallel requests do not overwrite each other; it is deleted in finally.
        File outfile = FileAccess.getFileObject(documentRoot, loginID.getName() + (System.currentTimeMillis()) + "_" + lrsOrCsv);
        try {
            lrs.writeToFile(outfile.getAbsolutePath(), "UTF-8");
            RequestUtils.streamFileTo(response, outfile, lrsOrCsv);
        } catch (IOException e) {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
        }
        finally {
            if (outfile.exists())
                outfile.delete();
        }
    }

    private void adminDownloadArchive(HttpServletResponse response, String surveyname)
    {
        // The archive file's whole parent directory is deleted after streaming, so the accessor
        // must return it in a directory that can be discarded.
        File archive = fileAccess.getArchiveDownload(surveyname);

        if (archive != null && archive.exists())
        {
            try
            {
                RequestUtils.streamFileTo(response, archive, archive.getName());
            }
            catch (IOException e1)
            {
                fileAccess.addSurveyLog(LOGLEVEL.ERROR, surveyname, "Couldn't stream archive " + archive.getAbsolutePath());
                fileAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't stream archive " + archive.getAbsolutePath());
            }
            finally
            {
                FileTools.deleteRecursively(archive.getParentFile());
            }
        }
        else
        {
            sendDownloadErrorFile(response, documentRoot);
        }
    }

    private void adminDownloadBackup(HttpServletRequest request, HttpServletResponse response, String surveyname)
    {
        String backupName = request.getParameter("filename");
        // As with archives, the backup's parent directory is deleted after streaming.
        File backup = fileAccess.getBackupDownload(surveyname, backupName);

        if (backup != null && backup.exists())
        {
            try
            {
                // The download name replaces a trailing "zip" with "qp"; for example "s1_3.zip" is
                // offered as "s1_3.qp".
                RequestUtils.streamFileTo(response, backup, backup.getName().replaceAll("zip$", "qp"));
            }
            catch (IOException e1)
            {
                fileAccess.addSurveyLog(LOGLEVEL.ERROR, surveyname, "Couldn't stream backup " + backup.getAbsolutePath());
                fileAccess.addServerLog(LOGLEVEL.ERROR, "Couldn't stream backup " + backup.getAbsolutePath());
            }
            finally
            {
                FileTools.deleteRecursively(backup.getParentFile());
            }
        }
        else
        {
            sendDownloadErrorFile(response, documentRoot);
        }
    }

    private void adminDeleteBackup(HttpServletRequest request, HttpServletResponse response, String surveyname) throws IOException
    {
        String backupName = request.getParameter("filename");
        boolean deleted = fileAccess.deleteBackup(surveyname, backupName);

        // Answers JSON {"success": true|false} with the result of the delete.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        JsonObject obj = new JsonObject();
        obj.addProperty("success", deleted);

        Gson gson = new Gson();
        response.getWriter().write(gson.toJson(obj));
    }

    private void adminGetFeedbackScreenshot(HttpServletRequest request, HttpServletResponse response, String survey)
    {
        String filename = request.getParameter("filename");
        // The PNG content type is set first; when the accessor reports failure the status becomes
        // 500.
        response.setContentType("image/png");

        try
        {
            if (!fileAccess.streamFeedbackScreenshot(survey, filename, response.getOutputStream()))
                response.setStatus(500);
        }
        catch (IOException e)
        {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
        }
    }

    private void adminDownloadFile(HttpServletRequest request, HttpServletResponse response)
    {
        String fileName = request.getParameter("filename");

        if (StringTools.nullOrEmpty(fileName))
        {
            sendDownloadErrorFile(response, documentRoot);
        }
        else
        {
            // Files are only looked up below documentRoot/tmp_download.
            File file = new File(documentRoot + "/tmp_download/" + fileName);

            // only files inside the download directory may be served
            boolean inside;
            try
            {
                // Canonical paths resolve ".." and links; the separator appended to the directory
                // stops a sibling such as tmp_download2 from passing the prefix test, and a
                // request for "../x" fails it.
                inside = file.getCanonicalPath().startsWith(new File(documentRoot + "/tmp_download").getCanonicalPath() + File.separator);
            }
            catch (IOException e)
            {
                inside = false;
            }

            if (!inside || !file.exists())
            {
                sendDownloadErrorFile(response, documentRoot);
            }
            else
            {
                try
                {
                    RequestUtils.streamFileTo(response, file, fileName);
                }
                catch (IOException e)
                {
                    System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                    e.printStackTrace();
                }
                finally
                {
                    // The file is deleted after one download attempt, so every prepared file can
                    // be fetched only once.
                    file.delete();
                }
            }
        }
    }

    private void adminExpandScript(HttpServletResponse response, String surveyname)
    {
        StringBuilder buf = new StringBuilder();
        // The preprocessor expands the survey script; its lines are joined with "\n".
        ILineSource scr = new Preprocessor(fileAccess.getSkriptLineSource(surveyname, getAppContext()), null);

        try
        {
            String line;
            while ((line = scr.getNextLine()) != null)
            {
                buf.append(line).append('\n');
            }
        }
        catch (Exception e)
        {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
        }

        InputStream input = IOUtils.toInputStream(buf, StandardCharsets.UTF_8);

        try
        {
            RequestUtils.streamFileTo(response, input, "skript_expanded.q");
        }
        catch (IOException e)
        {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
        }
    }


    private void adminFreezeInterviews(HttpServletRequest request, PrintWriter out)
    {
        // entries have the form "survey lfd"
        String[] casesToFreeze = request.getParameterValues("cb_interviews");
        StringList doubles = new StringList();
        int successFilteredInterviews = 0;
        if (casesToFreeze != null)
        {
            // The reported count is the number of checked entries, not the number of frames
            // actually timed out; failed ones are listed after it.
            successFilteredInterviews = casesToFreeze.length;
            for (String req : casesToFreeze)
            {
                String[] credentials = req.split(" ");
                if (credentials.length == 2)
                {
                    String studyname = credentials[0];
                    String lfd = credentials[1];
                    HTMLMainFrame fr = SurveysManager.findByLfd(studyname, lfd);
                    if (fr != null)
                    {
                        try
                        {
                            // Calling timeout on a running frame is what freezes the interview;
                            // frames that are no longer present are skipped silently.
                            fr.timeout();
                        }
                        catch (Exception e)
                        {
                            doubles.add(", failed: " + studyname + " " + lfd);
                            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // A collection is forced after freezing so that memory from the closed frames is released
        // right away.
        Runtime.getRuntime().gc();
        String messageAllFrozen = successFilteredInterviews + " " + Resources.getResourceString("SA_INTERVIEWS_FROZEN") + " ";
        adminInfoPage(messageAllFrozen + doubles, out, PAGE.CONTENTFRAME, MSG_TYPE.INFO);
    }

    /**
     * render the current (or last shown) screen of a running interview for observation
     *
     * @param request    http request
     * @param out        printwriter
     * @param id         id of user
     * @param surveyname survey parameter
     */
    private void adminGetObserverdata(HttpServletRequest request, PrintWriter out, String surveyname, LoginID id)
    {
        // Reached from handleGet without the login check, so access is decided here: admins, or
        // users assigned to the survey through the database accessor when one exists and the file
        // accessor otherwise.
        final IResourceAccess resAccess = getDatabaseAccess() != null ? getDatabaseAccess() : getFileAccess();
        if (id == null || (!id.isAdmin() && !resAccess.getAssignedUsers(surveyname).contains(id)))
        {
            out.write("ACCESS DENIED");
            return;
        }
        String lfd = request.getParameter(LFD);
        String respid = request.getParameter(RESPID);
        //allow to search for data via resp id (then, the lfd will be found via frame query)
        if (StringTools.nullOrEmpty(lfd) && StringTools.notNullOrEmpty(respid))
        {
            final HTMLMainFrame frame = SurveysManager.findByRespId(surveyname, respid);
            if (frame != null)
                lfd = frame.getLfd();
        }
        String priorityParam = request.getParameter("pre");
        boolean time = priorityParam != null;
        // With the "pre" parameter only the time of the frame's last action in milliseconds is
        // returned, or "0" when there is no running case.
        if (time)
        {
            if (StringTools.nullOrEmpty(lfd))
            {
                out.write("0");
            }
            else
            {
                HTMLMainFrame frame = SurveysManager.findByLfd(surveyname, lfd);
                if (frame == null)
                    out.write("0");
                else
                    out.write("" + frame.getLastActionDate().getMillis());
            }
        }
        else
        {
            if (StringTools.nullOrEmpty(lfd))
            {
                if (StringTools.notNullOrEmpty(respid))
                    out.write("CASE DOESN'T EXIST");
                else
                    out.write("ERROR NO CASEID");
            }
            else
            {
                final HTMLMainFrame frame = SurveysManager.findByLfd(surveyname, lfd);
                // Cases in post-edit mode are reported as not existing and not rendered.
                if (frame == null || frame.getInterviewDocument().isInPostEditMode())
                    out.write("CASE DOESN'T EXIST");
                else
                {
                    boolean last = request.getParameter("last") != null;
                    final InterviewDocument iDoc = frame.getInterviewDocument();
                    // The "last" parameter switches from the current screen to the last shown one;
                    // an empty screen name writes an empty answer.
                    final String screenName = last ? iDoc.getLastShownScreen() : iDoc.getCurrentScreen();
                    if (StringTools.nullOrEmpty(screenName))
                        out.write("");
                    else
                    {
                        try
                        {
                            // The screen is rendered with the co-browse reason into the response.
                            iDoc.getScreen(screenName).showQ(out, null, SCREENRENDERREASON.cobrowse, null);
                        }
                        catch (Exception e)
                        {
                            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * stream a file from the text or gtc folder of a survey
     *
     * @param request    http request
     * @param response   http response
     * @param surveyname survey parameter
     */
    private void adminGetFile(HttpServletRequest request, HttpServletResponse response, String surveyname)
    {
        String filename = request.getParameter("filename");
        LOCATION location = null;
        try
        {
            // An unknown or missing location falls back to text, so only the text and gtc folders
            // can be requested.
            location = LOCATION.valueOf(request.getParameter("location"));
        }
        catch (Exception ex)
        {
        }
        if (location != LOCATION.gtc)
            location = LOCATION.text;

        IResourceAccess resAccess = getFileAccess();
        File file = FileAccess.getFileObject(
                resAccess.getSurveyRoot(),
                surveyname,
                location.name(),
                filename
        );
        // only files inside the text or gtc folder of the survey may be served
        try
        {
            File dir = new File(resAccess.getSurveyRoot() + "/" + surveyname + "/" + location.name());
            // The canonical-path test keeps the requested file inside the survey's chosen folder,
            // for example rejecting "../config.json"; such requests get no response body.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                return;
        }
        catch (IOException e)
        {
            return;
        }
        File data;

        // The file is copied to a temporary download file first; the copy is streamed and then
        // deleted, and a failed delete is written to the survey log.
        if (location == LOCATION.text)
            data = resAccess.copyText2DownloadTmpFile(file);
        else
            data = resAccess.copyGtc2DownloadTmpFile(file);

        if (!data.exists())
            return;

        try
        {
            RequestUtils.streamFileTo(response, data, data.getName());
        }
        catch (IOException e)
        {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
        }
        finally
        {
            if (!data.delete())
                resAccess.addSurveyLog(LOGLEVEL.ERROR, surveyname, "Couldn't delete " + data.getAbsolutePath());
        }
    }

    private void adminGetLogfile(HttpServletResponse response, LoginID loginID, String surveyname)
    {
        StringList log = fileAccess.getLog(surveyname);
        // The case history is written to a temporary file under documentRoot named after the user
        // and current milliseconds, streamed as casehistory.log and deleted in finally.
        File logFile = new File(documentRoot + "/" + loginID.getName() + System.currentTimeMillis() + "_casehistory.log");

        try
        {
            log.writeToFile(logFile.getAbsolutePath(), "UTF-8");
            RequestUtils.streamFileTo(response, logFile, "casehistory.log");
        }
        catch (IOException e)
        {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
        }
        finally
        {
            if (logFile.exists() && !logFile.delete())
                getFileAccess().addSurveyLog(LOGLEVEL.ERROR, surveyname, "Couldn't delete " + logFile.getAbsolutePath());
        }
    }

    /**
     * create gtc tables and send them to the client
     *
     * @param request    http request
     * @param response   http response
     * @param surveyname survey parameter
     */
    private void adminGtcTables(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String surveyname) throws IOException
    {
        List<String> errors = new LinkedList<String>();
        final String tableType = request.getParameter("tabletype");
        GTC_RESULT resultType;
        try
        {
            // The tabletype parameter must be an exact GTC_RESULT name; anything else adds an
            // error and skips the table run.
            resultType = GTC_RESULT.valueOf(tableType);
        }
        catch (Exception ex)
        {
            errors.add(Resources.getResourceString("ERR_UNKNOWN_GTC_TABLE_TYPE"));
            resultType = null;
        }
        // The tab file assigned to this user decides which tables are produced.
        final File data = getFileAccess().getAssignedTabFile(surveyname, loginID.getId());
        File result = null;
        if (resultType != null)
            result = getFileAccess().runGTCforTables(surveyname, data, resultType, errors);

        // Any error, whether from the type check or from the table run, shows all messages in
        // gui/emptyqpage.html and no table.
        if (!errors.isEmpty())
        {
            StringList errorList = new StringList();
            errorList.add(HTMLTools.foreGrpBegin());
            errorList.addStrings(errors);
            errorList.add(HTMLTools.foreGrpEnd());

            String tmplName = "gui/emptyqpage.html";
            HTMLTemplate template = new HTMLTemplate(fileAccess.getTextResource(null,tmplName));
            HashMap<String, DataEntity> tempVals = new HashMap<String, DataEntity>();
            tempVals.put("@content", new DataEntity("@content", errorList.toString()));
            tempVals.put("@dummy", new DataEntity("@dummy", ""));
            StringList pageContent = template.getStringList(tempVals);
            pageContent.print(response.getWriter());
            return;
        }
        else if (result != null && result.exists())
        {
            // HTML results are printed inline, PDF is streamed with its content type, and office
            // or Excel-as-HTML results are sent as downloads.
            switch (resultType)
            {
                case html:
                    StringList page = new StringList();
                    page.loadFromFile(result.getAbsolutePath(), "UTF-8");
                    page.print(response.getWriter());
                    break;

                case printfilepdf:
                    streamPDFTo(response, result);
                    break;

                case officeexport:
                case exceloutashtml:
                    RequestUtils.streamFileTo(response, result, result.getName());
                    break;
            }

            // The result file is deleted after sending; when no error occurred but no result file
            // exists, nothing is written.
            if (!result.delete())
                getFileAccess().addSurveyLog(LOGLEVEL.ERROR, surveyname, "Couldn't delete " + result.getAbsolutePath());
        }
    }

    /**
     * show a login page
     *
     * @param request  the http request instance
     * @param out      the printwriter to write the answer data
     */
    private void adminLogin(HttpServletRequest request, PrintWriter out)
    {

        // The form posts action initiallogin with the login fields produced by LoginID.
        String content = HTMLTools.foreGrpBegin() +
                "<form action=\"" + servletPath + "\" method=\"POST\" name=\"gess\">" +
                "  <input type=\"hidden\" name=\"action\" value=\"initiallogin\">" +
                "  <h1>" + Resources.getResourceString("TITLE_LOGIN") + "</h1>" +
                LoginID.getHTMLForm() +
                "  <input type=\"submit\" style=\"visibility:hidden; height:0px;\" value=\"...\" name=\"login\">" +
                "  <a class=\"" + Resources.getCssString(CSS_CLASS.MENU_BUTTON) + "\" onclick=\"getForm('gess').submit()\">" +
                Resources.surroundWith(DOM_ELEMENT.SPAN, Resources.getResourceString("BUTTON_LOGIN"), CSS_CLASS.NONE) +
                "</a>" +
                "</form>" +
                HTMLTools.foreGrpEnd();

        // An existing session login, if any, lets the template show login status and the logout
        // link.
        LoginID loginID = (LoginID) request.getSession().getAttribute("qlogin");
        adminSend(loginID, content, "", "", out, false);
    }

    public void adminSend(LoginID loginID, StringList content, StringList header, StringList body, PrintWriter out, boolean capi)
    {
        // Null StringLists become empty strings before the template is filled.
        adminSend(
            loginID,
            content != null ? content.toString() : "",
            header != null ? header.toString() : "",
            body != null ? body.toString() : "",
            out,
            capi
        );
    }

    private void adminSend(LoginID loginID, String content, String header, String body, PrintWriter out, boolean capi)
    {
        String tmplName = "admintempl.html";
        // On a CAPI server the capitempl.html template is used unless the caller passes capi =
        // true.
        if (ConfigStuff.isCapi() && !capi)
            tmplName = "capitempl.html";

        HTMLTemplate template = new HTMLTemplate(fileAccess.getTextResource(null, tmplName), false);
        HashMap<String, DataEntity> tempVals = new HashMap<String, DataEntity>();
        tempVals.put("@content", new DataEntity("@content", content));

        String loginStatus = Resources.getResourceString("TXT_LOGGED_OUT");
        // The logout link and the "logged in (company/name)" status are added only for a known
        // login.
        if (loginID != null)
        {
            DataEntity logout = new DataEntity("@logout", "<a href=\"" + getServletPath() + "?action=logout\">" + Resources.getResourceString("TXT_LOGOUT") + "</a>");
            tempVals.put(logout.getName(), logout);
            loginStatus = Resources.getResourceString("TXT_LOGGED_IN") + " (" + loginID.getCompany() + "/" + loginID.getName() + ")";
        }

        tempVals.put("@login", new DataEntity("@login", loginStatus));
        tempVals.put("@dummy", new DataEntity("@dummy", ""));
        tempVals.put("@header", new DataEntity("@header", header));
        tempVals.put("@body", new DataEntity("@body", body));
        StringList result = template.getStringList(tempVals);
        result.print(out);
    }

    public String getServletPath()
    {
        return servletPath;
    }

    private void adminLogout(HttpServletRequest request, PrintWriter out)
    {
        // Removing the qlogin attribute logs the user out of the admin interface; the login page
        // follows immediately.
        request.getSession().removeAttribute("qlogin");
        adminLogin(request, out);
    }

    /**
     * start administrator page for a study
     *
     * @param request  the http request instance
     * @param loginID  user login handle
     * @param response the http response
     */
    private void adminMenu(HttpServletRequest request, LoginID loginID, HttpServletResponse response) throws Exception {

        String survey = request.getParameter(SURVEY);
        // The chosen survey is kept in the session for later requests.
        request.getSession().setAttribute(SURVEY, survey);

        //VIEW_REPORTING
        if (loginID.hasRight(USERRIGHT.viewreporting))
        {
            if (request.getParameter("summary") != null)
            {
                // Commands are created, initialised with this server and asked for permission
                // before processing, as handleGet does; here the permission result is not used to
                // branch.
                ServletCommand command = new AdminQuota();
                command.init(this);
                command.checkPermission(loginID);
                command.process(request, response);
                return;
            }
            if (request.getParameter("surveyoverview") != null) {
                adminSurveyOverview(request, loginID, response.getWriter(), survey);
                return;
            }
        }

        //EDIT_SURVEY
        if (loginID.hasRight(USERRIGHT.editsurvey))
        {
            if (request.getParameter("start") != null)
            {
                jsonHandler.startInterview(response, survey);
                return;
            }

            if (request.getParameter("edit") != null)
            {
                this.jsonHandler.editSurvey(response, loginID, survey, null);
                return;
            }

            if (request.getParameter("overview") != null)
            {
                adminOverview(loginID, response.getWriter());
                return;
            }

            if (request.getParameter("androidmenu") != null)
            {
                adminAndroidMenu(response.getWriter(), "");
                return;
            }

            if (request.getParameter("sendsurvey") != null)
            {
                ServletCommand command = new SendSurvey();
                command.init(this);
                command.checkPermission(loginID);
                command.process(request, response);
                return;
            }
        }

        //TRANSLATE
        if (loginID.hasRight(USERRIGHT.translate))
        {
            if (request.getParameter("translation") != null)
            {
                this.jsonHandler.translation(response, survey, loginID);
                return;
            }
        }

        //EXPORTDATA
        //EDITDATASETS
        if (loginID.hasARight(USERRIGHT.exportdata, USERRIGHT.editdatasets))
        {
            if (request.getParameter("exportdata") != null)
            {
                this.jsonHandler.export_data(request, response, loginID, survey, false, false);
                return;
            }
        }

        //VIEWSERVERSTATUS
        if (loginID.hasRight(USERRIGHT.viewserverstatus))
        {
            if (request.getParameter("status") != null)
            {
                this.jsonHandler.serverStatus(response, loginID);
                return;
            }
        }

        //CREATESURVEY
        if (loginID.hasRight(USERRIGHT.createsurvey))
        {
            if (request.getParameter("new") != null)
            {
                this.jsonHandler.newSurvey(request, response, loginID, false);
                return;
            }
        }

        //EDITUSERS
        if (loginID.hasRight(USERRIGHT.editusers))
        {
            if (request.getParameter("userconfig") != null)
            {
                adminUserConfig(request, response.getWriter(), "");
                return;
            }
        }

        //ALL
        if (request.getParameter("doc") != null)
        {
            this.jsonHandler.doc(request, response);
            return;
        }
    }

    /**
     * actually, this delivers a "heartbeat" and some data regarding the current user and memory load.
     */
    private void adminMonitorStatus(PrintWriter out)
    {
        // The time taken to build this line is reported as response_millis.
        long ct = System.currentTimeMillis();
        DecimalFormat df = new DecimalFormat("0.00");
        String status = "OK ";
        status += " release=" + ConfigStuff.releaseVersion;
        status += " | interviews_total=" + SurveysManager.getGlobalCount();
        status += " interviews_current=" + SurveysManager.countActiveInterviews();
        // memory load in megabytes
        Runtime rt = Runtime.getRuntime();
        double home = rt.totalMemory();
        double free = rt.freeMemory();
        double divisor = 1024.0 * 1024.0;

        status += " mem_total=" + df.format(home / divisor) + "M";
        status += " mem_free=" + df.format(free / divisor) + "M";
        status += " mem_used=" + df.format((home - free) / divisor) + "M";
        status += " response_millis=" + (System.currentTimeMillis() - ct);
        // Commas are replaced with dots because DecimalFormat may use a locale comma; for example
        // "mem_total=512,00M" becomes "512.00M". The replacement applies to the whole line.
        status = status.replaceAll(",", ".");
        out.println(status);
    }

    /**
     * show administrator overview with the log charts of the active surveys.
     */
    private void adminOverview(LoginID loginID, PrintWriter out)
    {
        if (loginID == null)
            return;

        // Only surveys visible to this login are listed, and only active ones get a log chart.
        List surveys = fileAccess.getSurveyList(loginID);

        StringList sb = new StringList();

        // With no surveys only an info message is written, without the surrounding group markup.
        if (surveys.size() == 0) {
            sb.add("  " + Resources.surroundWith(DOM_ELEMENT.DIV, Resources.getResourceString("OV_NO_ACTIVE_SURVEYS"), CSS_CLASS.INFO_MSG));
            sb.print(out);
            return;
        }

        sb.add(HTMLTools.foreGrpBegin());
        sb.add("<h1>" + Resources.getResourceString("TITLE_OVERVIEW") + "</h1>");

        for (Object aSurveys : surveys) {
            String surveyname = (String) aSurveys;
            SurveySettings ps = fileAccess.getSurveySettings(surveyname);

            if (ps != null && ps.getActive()) {
               GraphicalFunctions.printJqplotSurveyLogChartToList(sb, fileAccess.getSurveyLogList(surveyname), surveyname);
            }
        }

        sb.add(HTMLTools.foreGrpEnd());
        sb.print(out);
    }

    private void adminSaveUser(HttpServletRequest request, HttpServletResponse response, LoginID loginID) throws IOException
    {
        IResourceAccess resAccess = getFileAccess();
        String oldId = request.getParameter("uidtoedit");
        // A non-empty uidtoedit marks an edit of an existing user; otherwise a new user is added.
        boolean userExists = StringTools.notNullOrEmpty(oldId);
        final String company = request.getParameter("ucompany");
        final String uname = request.getParameter("uname");
        String uid = request.getParameter("uid");
        String pwd = request.getParameter("upassword");
        final String uaccess = request.getParameter("uaccess");
        final String uapikey = request.getParameter("uapikey");
        // An unknown role name leaves the role null instead of failing.
        USERROLE ur = null;
        try
        {
            ur = USERROLE.valueOf(uaccess);
        }
        catch (Exception ex)
        {
        }
        LoginID newId = new LoginID(company, uname, pwd, uid, uapikey, ur);
        // do we have everything?
        if (StringTools.anyNullOrEmpty(company, uname, pwd))
        {
            jsonHandler.editUser(request, response, newId, Resources.getResourceString("MSG_USER_PROPS_MISSING"));
            return;
        }
        // keep the stored password if it was left unchanged
        else if (userExists && pwd.equals("*****"))
        {
            pwd = resAccess.getLoginID(oldId).getPasswd();
            newId.setPasswd(pwd);
        }
        LoginID editedUser = userExists ? resAccess.getLoginID(oldId) : null;
        // Only an admin may create an admin or edit a user who is an admin.
        if ((newId.isAdmin() || (editedUser != null && editedUser.isAdmin())) && !loginID.isAdmin())
        {
            jsonHandler.editUser(request, response, newId, Resources.getResourceString("ERR_NO_PERMISSION"));
            return;
        }
        // Company, name and id may contain only letters, digits and underscores; the pattern also
        // accepts an empty string.
        Pattern p = Pattern.compile("^[\\w]*$");
        if (!p.matcher(company).matches())
        {
            jsonHandler.editUser(request, response, newId, String.format("%s (%s)", Resources.getResourceString("MSG_CHAR_RESTRICTION"), company));
            return;
        }
        if (!p.matcher(uname).matches())
        {
            jsonHandler.editUser(request, response, newId, String.format("%s (%s)", Resources.getResourceString("MSG_CHAR_RESTRICTION"), uname));
            return;
        }
        // A missing id is derived from company and name; for example company "acme" and name "jo"
        // give "acme_jo".
        if (uid == null || uid.length() == 0)
        {
            uid = company + "_" + uname;
            newId.setId(uid);
        }
        if (!p.matcher(uid).matches())
        {
            jsonHandler.editUser(request, response, newId, String.format("%s (%s)", Resources.getResourceString("MSG_CHAR_RESTRICTION"), uid));
            return;
        }
        LoginID oldUser = userExists ? resAccess.getLoginID(oldId) : null;
        // The old entry is removed before adding, so a changed id replaces the user instead of
        // creating a second one.
        if (userExists)
            resAccess.deleteUser(oldId);

        // Passwords are stored as "sha:" plus the SHA-1 hash; a value already carrying the prefix,
        // as a kept stored password does, is not hashed again.
        if (pwd != null && !pwd.startsWith("sha:"))
            newId.setPasswd("sha:" + ParserTools.convertSHA1(pwd));
        String errorMessage = getFileAccess().addUser(newId);
        // a refused change puts the old entry back (one without API key stays without)
        if (oldUser != null && !errorMessage.equals(Resources.getResourceString("USER_ADDED")))
        {
            oldUser.setApikey(Objects.toString(oldUser.getApikey(), ""));
            getFileAccess().addUser(oldUser);
        }
        adminUserConfig(request, response.getWriter(), errorMessage);
    }

    private void adminSaveUserAssign(HttpServletRequest request, HttpServletResponse response, LoginID loginID, String surveyname) throws IOException
    {
        // Values of the checked access boxes are user ids.
        String[] userids = request.getParameterValues("access");

        SurveySettings ss = getFileAccess().getSurveySettings(surveyname);

        // Without readable settings the edit page reports that config.json could not be read.
        if (ss == null)
        {
            jsonHandler.editSurvey(response, loginID, surveyname, String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), "config.json"));
            return;
        }

        // no box ticked: no parameter, and no user assigned
        ss.setAccess(userids == null ? new String[0] : userids);
        getFileAccess().setSurveySettings(surveyname, ss);
        jsonHandler.editSurvey(response, loginID, surveyname, Resources.getResourceString("UA_SAVED"));
    }

    /**
     * change a study property
     *
     * @param request http request
     * @param response  HTTP output writer
     * @param idLogin administrator login handle
     * @param surveyname study parameter
     */
    private void adminSetSurveySettings(HttpServletRequest request, HttpServletResponse response, LoginID idLogin, String surveyname)
    {
        IResourceAccess resAccess = getFileAccess();
        SurveySettings ss = resAccess.getSurveySettings(surveyname);

        if (ss == null)
        {
            jsonHandler.editSurvey(response, idLogin, surveyname, String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), "config.json"));
            return;
        }

        //handle inc version button
        if (request.getParameter("incversion") != null)
        {
            // The increment-version button bumps the version by one and saves immediately.
            ss.setVersion(ss.getVersion() + 1);
            resAccess.setSurveySettings(surveyname, ss);
            jsonHandler.editSurvey(response, idLogin, surveyname, Resources.getResourceString("EDIT_STATE_SAVED"));
            return;
        }

        //handle all other possibilities
        if (request.getParameter("setsettings") != null)
        {
            // Only parameters present in the request are applied; for checkbox keys such as
            // idtestmode, idunknown and usecookies, presence means true.
            Enumeration<String> iter = request.getParameterNames();
            String paramName;
            long version;
            while (iter.hasMoreElements())
            {
                paramName = iter.nextElement();
                switch (paramName)
                {
                    case "status":
                        // Status "1" activates the survey; any other number deactivates it.
                        ss.setActive(ParserTools.parseInt(request.getParameter(paramName)) == 1);
                        break;

                    case "title":
                        ss.setTitle(request.getParameter(paramName));
                        break;

                    case "idurlname":
                        ss.setUrlParameter(request.getParameter(paramName));
                        break;

                    case "idtestmode":
                        ss.setTestmode(request.getParameter(paramName) != null);
                        break;

                    case "idunknown":
                        ss.setAcceptUnknownIDs(request.getParameter(paramName) != null);
                        break;

                    case "version":
                        // A version of 0 leaves the stored version unchanged.
                        version = Long.parseLong(request.getParameter(paramName));
                        if (version != 0)
                            ss.setVersion(version);
                        break;

                    case "server":
                        // Only admins may change the server assignment; for others the parameter
                        // is ignored.
                        if (idLogin.isAdmin())
                            ss.setServer(request.getParameter(paramName));
                        break;

                    case "capimode":
                        ss.setCapiMode(request.getParameter(paramName));
                        break;

                    case "capisyncmode":
                        ss.setCapiSyncMode(request.getParameter(paramName));
                        break;

                    case "capisyncapikey":
                        ss.setCapiSyncApiKey(request.getParameter(paramName));
                        break;

                    case "tags":
                        ss.setTags(request.getParameter(paramName));
                        break;

                    case "usecookies":
                        ss.setUsesCookies(request.getParameter(paramName) != null);
                        break;
                }
            }

            resAccess.setSurveySettings(surveyname, ss);
            jsonHandler.editSurvey(response, idLogin, surveyname, Resources.getResourceString("EDIT_STATE_SAVED"));
            return;
        }

        // A reset runs only when both reset and sure are sent; reset alone returns to the edit
        // page with an empty message.
        boolean reset = request.getParameter("reset") != null;
        boolean sure = request.getParameter("sure") != null;

        if (reset)
        {
            String msg = "";

            if (sure)
            {
                boolean backup = request.getParameter("backup") != null;
                // The survey is deactivated during the reset so no new interviews start, and its
                // earlier active state is restored at the end.
                boolean restore = ss.getActive();
                ss.setActive(false);

                resAccess.setSurveySettings(surveyname, ss);

                // All running interviews of the survey are timed out first; failures are collected
                // with their case numbers and reported.
                for (HTMLMainFrame frame : SurveysManager.getInterviews(surveyname))
                {
                    try
                    {
                        frame.timeout();
                    }
                    catch (Exception e)
                    {
                        msg += String.format("<br>%s [%s]", Resources.getResourceString("ERR_STOP_INTERVIEW"), frame.getLfd());
                        System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                        e.printStackTrace();
                    }
                }

                // Non-admins always get a backup before a reset; admins only when they ask for
                // one.
                if (!idLogin.isAdmin() || backup)
                {
                    try
                    {
                        resAccess.backupSurvey(surveyname);
                    }
                    catch (Exception e)
                    {
                        System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
                        e.printStackTrace();
                        // A failed backup restores the active state and stops before anything is
                        // reset.
                        ss.setActive(restore);
                        resAccess.setSurveySettings(surveyname, ss);
                        jsonHandler.editSurvey(response, idLogin, surveyname, e.toString() + msg);
                        return;
                    }
                }

                // The reset goes through the id accessor chosen by the survey settings, so
                // database-backed ids are reset in the database.
                getIdAccess(surveyname).resetSurvey(idLogin, surveyname);

                ss.setActive(restore);
                resAccess.setSurveySettings(surveyname, ss);
                msg = Resources.getResourceString("EDIT_SURVEY_RESET") + msg;
            }

            jsonHandler.editSurvey(response, idLogin, surveyname, msg);
        }
    }

    private void adminSetSurveyStatus(HttpServletRequest request, HttpServletResponse response, String surveyname)
    {
        // Answers JSON in all cases: an error frame for a missing survey, unreadable settings or a
        // bad status value, and a success frame otherwise.
        IResourceAccess resAccess = getFileAccess();

        if (!resAccess.surveyExists(surveyname))
        {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame("This survey doesn't exist."));
            return;
        }

        SurveySettings ss = resAccess.getSurveySettings(surveyname);

        if (ss == null)
        {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame("Couldn't read survey configuration."));
            return;
        }

        String status = request.getParameter("status");

        // Only "0" and "1" are accepted; for example "true" or "2" are rejected.
        if (status == null || !(status.equals("0") || status.equals("1")))
        {
            JsonRequestHandler.writeAsJson(response, new ResponseFrame("Missing parameter 'status' or invalid value."));
            return;
        }

        ss.setActive(status.equals("1"));
        resAccess.setSurveySettings(surveyname, ss);
        JsonRequestHandler.writeAsJson(response, new ResponseFrame(true));
    }

    private static String escapeHtml(String s) {
        // String.valueOf turns null into the text "null"; "&" is replaced first so the entities
        // produced by later replacements are not escaped again; for example a<b becomes a&lt;b.
        return String.valueOf(s)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private String generateOptions(List<Integer> listItems) {
        // For example [1, 2] gives "<option>1</option><option>2</option>".
        return listItems.stream().map(i -> "<option>" + String.valueOf(i) + "</option>")
                .collect(Collectors.joining(""));
    }

    private void adminSurveyOverview(HttpServletRequest request, LoginID id, PrintWriter out, String surveyname)
    {
        if (id == null || surveyname == null)
            return;
        // Defaults are 6 hours per step and 12 steps, so the chart covers 72 hours unless the
        // request picks other values.
        int stepSize = ParserTools.parseInt(request.getParameter("stepsize"), 6);
        int steps = ParserTools.parseInt(request.getParameter("steps"), 12);
        StringList sb = new StringList();
        sb.add(HTMLTools.foreGrpBegin());
        sb.add("<h1>" + Resources.getResourceString("TITLE_SURVEY_OVERVIEW") + " (" + escapeHtml(surveyname) + ")</h1>");
        SurveySettings ss = getFileAccess().getSurveySettings(surveyname);

        // Inactive surveys, or surveys whose settings cannot be read, are marked as deactivated
        // but still charted.
        if (ss == null || !ss.getActive())
            sb.add("  " + Resources.surroundWith(DOM_ELEMENT.SPAN, Resources.getResourceString("SOV_DEACTIVATED"), CSS_CLASS.TITLE_INFO));

        GraphicalFunctions.printJqplotSurveyLogChartToList(sb, fileAccess.getSurveyLogList(surveyname), stepSize, steps, surveyname);
        sb.add("  <form action=\"" + servletPath + "\" method=\"GET\" name=\"surveyoverview\">");
        sb.add("    <input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(surveyname) + "\">");
        sb.add("    <input type=\"hidden\" name=\"action\" value=\"surveyoverview\">");
        sb.add("    <table>");
        sb.add("      <tr>");
        sb.add("        <td>");
        sb.add("          " + Resources.getResourceString("TXT_HOURS") + ": ");
        sb.add("          <select name=\"stepsize\">");
        sb.add(generateOptions(Arrays.asList(1, 2, 4, 6, 8, 12, 24, 48)));
        sb.add("          </select>");
        sb.add("        </td>");
        sb.add("        <td>");
        sb.add("          " + Resources.getResourceString("TXT_STEPS") + ": ");
        sb.add("          <select name=\"steps\">");
        sb.add(generateOptions(Arrays.asList(2, 3, 4, 5, 6, 8, 10, 12, 14, 21, 24)));
        sb.add("          </select>");
        sb.add("        </td>");
        sb.add("        <td><a class=\"" + Resources.getCssString(CSS_CLASS.REFRESHABLE) + "\" onclick=\"showInFrame('surveyoverview');\"></a></td>");
        sb.add("      </tr>");
        sb.add("    </table>");
        sb.add("  </form>");
        // The script selects the option matching the values used, so the form shows the current
        // choice.
        sb.add("  <script type=\"text/javascript\">");
        sb.add("    $(\"select[name='stepsize']\").val(" + stepSize + ")");
        sb.add("    $(\"select[name='steps']\").val(" + steps + ")");
        sb.add("  </script>");
        sb.add(HTMLTools.foreGrpEnd());
        out.write(String.join("\n", sb));
    }

    /**
     * show a (sub)page for user administration
     *
     * @param request the http request
     * @param out     printer for response body
     */
    private void adminUserConfig(HttpServletRequest request, PrintWriter out, String errorMessage)
    {
        StringList lst = new StringList();
        LinkedList users = getFileAccess().getUserList();
        lst.add(HTMLTools.foreGrpBegin());
        lst.add("<h1>" + Resources.getResourceString("TITLE_USER_ASSIGN") + "</h1>");

        // A non-empty message is shown above the table, for example the result of a save or
        // delete.
        if (errorMessage != null && errorMessage.length() > 0)
            lst.add("  " + Resources.surroundWith(DOM_ELEMENT.SPAN, errorMessage, CSS_CLASS.TITLE_INFO));

        lst.add("<form action=\"" + servletPath + "\" method=\"GET\" name=\"edituserconfig\">");
        //action buttons
        lst.add("    <div>");
        lst.add("      <input type=\"button\" onclick=\"showInFrame('edituserconfig', 'add');\" value=\"" + Resources.getResourceString("USER_NEW") + "\">");
        lst.add("      <input type=\"button\" onclick=\"GUI.setHttpPost('edituserconfig'); showInFrame('edituserconfig', 'delete');\" value=\"" + Resources.getResourceString("USER_REMOVE") + "\">");
        lst.add("      <input type=\"button\" onclick=\"showInFrame('edituserconfig', 'edit');\" value=\"" + Resources.getResourceString("USER_EDIT") + "\">");
        lst.add("    </div>");
        // table #########################################
        lst.add("  <input type=\"hidden\" name=\"action\" value=\"edituserconfig\">");
        lst.add("  <table class=\"display compact nativedatatable" + Resources.getCssStrings(CSS_CLASS.DEFAULT_TABLE, CSS_CLASS.USER_TABLE) + "\">");
        lst.add("    <thead><tr>");
        lst.add("      <th></th>");
        lst.add("      <th>" + Resources.getResourceString("TXT_COMPANY") + "</th>");
        lst.add("      <th>" + Resources.getResourceString("TXT_NAME") + "</th>");
        lst.add("      <th>" + Resources.getResourceString("TXT_ID") + "</th>");
        lst.add("      <th>" + Resources.getResourceString("TXT_USERROLE") + "</th>");
        lst.add("      <th>" + Resources.getResourceString("TXT_API_KEY") + "</th>");
        lst.add("    </tr></thead>");

        LoginID current;
        for (Object user : users)
        {
            current = (LoginID) user;
            lst.add("    <tr>");
            // The radio value is the user id, which adminEditUserconfig reads back as selectuser.
            lst.add("      <td><input type=\"radio\" name=\"selectuser\" id=\"" + current.getId() + "\" value=\"" + current.getId() + "\"></td>");
            lst.add("      <td>" + current.getCompany() + "</td>");
            lst.add("      <td>" + current.getName() + "</td>");
            lst.add("      <td>" + current.getId() + "</td>");
            // Users without a role show "unknown" and users without an API key an empty cell.
            lst.add("      <td>" + (current.getRole() == null? "unknown" : current.getRole().getDescription()) + "</td>");
            lst.add("      <td>" + (current.getApikey() == null? "" : current.getApikey()) + "</td>");
            lst.add("    </tr>");
        }
        lst.add("  </table>");
        //end of form:
        lst.add("</form>");
        lst.add("<script>GUI.initUserTable();</script>");
        lst.add(HTMLTools.foreGrpEnd());
        lst.print(out);
    }


    /**
     * download serialized data objects in JSON format
     *
     * @param request    httpRequest
     * @param out        remote answer
     * @param usr        user login handle
     */
    private void adminJson(HttpServletRequest request, PrintWriter out, LoginID usr)
    {
        String surveyname = request.getParameter(SURVEY);
        String doctype = request.getParameter("document");
        String filename = request.getParameter("datafile");
        String language = request.getParameter("cnd");
        String langfile = request.getParameter("languagefile");
        String params = request.getParameter("additionalvars");
        // Nothing is written unless both survey and document are given; a null document from the
        // creator writes "invalid".
        if (surveyname != null && doctype != null)
        {
            StringList result = jsonCreator.getDocument(surveyname, doctype, filename, language, params, langfile, usr);
            if (result != null)
                result.print(out);
            else
                out.println("invalid");
        }
    }

    private void adminDeleteUser(HttpServletRequest request, HttpServletResponse response, LoginID loginID) throws IOException
    {
        // The id passed in is the user being removed, which adminEditUserconfig takes from the
        // selection.
        getFileAccess().deleteUser(loginID.getId());
        adminUserConfig(request, response.getWriter(), Resources.getResourceString("USER_REMOVED"));
    }

    private void adminEditUserconfig(HttpServletRequest request, HttpServletResponse response, LoginID loginID) throws IOException
    {
        // Adding starts from an empty LoginID, so the edit form opens blank.
        if (request.getParameter("add") != null)
        {
            jsonHandler.editUser(request, response, new LoginID(), null);
            return;
        }

        String selectuser = request.getParameter("selectuser");
        if (selectuser == null || selectuser.length() == 0)
            adminUserConfig(request, response.getWriter(), Resources.getResourceString("ERR_NO_SELECTION"));
        else
        {
            LoginID adminuser = getFileAccess().getLoginID(selectuser);
            if (adminuser == null)
            {
                adminUserConfig(request, response.getWriter(), Resources.getResourceString("ERR_UNKNOWN_USER"));
                return;
            }
            // Non-admins may not edit or delete admin users.
            if (adminuser.isAdmin() && !loginID.isAdmin())
            {
                adminUserConfig(request, response.getWriter(), Resources.getResourceString("ERR_NO_PERMISSION"));
                return;
            }

            else if (request.getParameter("edit") != null)
            {
                jsonHandler.editUser(request, response, adminuser, null);
                return;
            }

            else if (request.getParameter("delete") != null)
                adminDeleteUser(request, response, adminuser);
        }
    }


    /**
     * delete a survey after checking the login name and password again
     *
     * @param request    http request
     * @param loginID    the prefilled loginID object (check for proper user)
     * @param out        for response
     * @param surveyname study parameter
     */
    private void adminDeleteSurvey(HttpServletRequest request, LoginID loginID, PrintWriter out, String surveyname)
    {

        // can't delete active surveys
        if (getFileAccess().getSurveySettings(surveyname).getActive())
        {
            // Only inactive surveys may be deleted.
            adminInfoPage(Resources.getResourceString("DEACTIVATE_SURVEY_FIRST"), out, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
            return;
        }

        String user = request.getParameter("name");
        String comp = request.getParameter("company");
        String pass = request.getParameter("password");
        // The user re-enters company, name and password, and they must equal the current login
        // before anything is deleted.
        LoginID id = new LoginID(comp, user, pass);

        // credentials don't match the logged in user
        if (!loginID.equals(id))
        {
            adminInfoPage(Resources.getResourceString("ERR_LOGIN_INCORRECT"), out, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
            return;
        }
        if (surveyname == null || surveyname.isEmpty())
        {
            //form with erroneous inputs
            adminInfoPage(Resources.getResourceString("ERR_SURVEY_MISSING"), out, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
            return;
        }

        // backup survey
        try
        {
            // A backup through the survey's id accessor must succeed first; a false result or an
            // exception keeps the survey.
            if (!getIdAccess(surveyname).backupSurvey(surveyname))
                throw new Exception();
        }
        catch (Exception e)
        {
            // backup failed: don't delete the survey
            adminInfoPage(Resources.getResourceString("ERR_SURVEY_MISSING"), out, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
            return;
        }

        // Deletion goes through the file accessor after a successful backup.
        getFileAccess().deleteSurvey(surveyname);

        adminInfoPage(Resources.getResourceString("MSG_SURVEY_DELETED"), out, PAGE.CONTENTFRAME, MSG_TYPE.INFO);
    }

    public Progress getProgress(final HttpServletRequest request, final String surveyId) {
        // The progress is registered only when the request carries a uuid, so clients that poll by
        // uuid find it through getProgress(String); without one the object is returned
        // unregistered.
        final String guid = request.getParameter("uuid");
        Progress result = new Progress(surveyId);
        if (StringTools.notNullOrEmpty(guid)) {
            result.setId(guid);
            addProgress(result);
        }
        return result;
    }

    /**
     * Entries are keyed by progress id, so a second progress with the same id replaces the first.
     */
    public void addProgress(final Progress progress) {
        synchronized (progressLock) {
            this.progresses.put(progress.getId(), progress);
        }
    }

    public void handleGet(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // While the server is marked inactive every request gets the maintenance page.
        if (!isActive.get()) {
            showMaintenance(response.getWriter());
            return;
        }

        // The email dispatcher client is handled before the login is read, so its requests do no
        // login lookup here.
        String client = request.getParameter("client");
        if((client != null) && (client.equals("emaildispatcher"))) {
            emailDispatcher.handleRequest(request, response);
            return;
        }

        // The login comes from the session through the file accessor and may be null; later steps
        // decide whether null is allowed.
        LoginID loginId = LoginID.getLogin(request, fileAccess);
        if((client != null) && (client.equals("webcati"))) {
            webcatiHandler.handleRequest(request, response, loginId);
            return;
        }

        final String requestType = request.getParameter("action");
        // Actions found in the command map are handled by their command objects, and their
        // permission check decides between processing and the "function disabled" page.
        final ServletCommand command = ServletCommand.getCommand(requestType);

        if (!(command instanceof UnknownCommand)) {
            command.init(this);
            if (command.checkPermission(loginId)) {
                command.process(request, response);
            } else {
                jsonHandler.errorpage(response, Resources.getResourceString("MSG_FUNCTION_DISABLED"));
            }
            return;
        }

        // Remaining action names are mapped to SERVLET_ACTION; on a CAPI server the CAPI handler
        // gets the first chance and a true result ends the request, and in the JSON version
        // changelang, next and startsurvey answer with a JSON content type.
        final SERVLET_ACTION action = SERVLET_ACTION.find(requestType);

        //capi
        if(ConfigStuff.isCapi())
            if((capiHandler.handleRequest(action, request, response)))
                return;

        // Set header for JSON
        if(ConfigStuff.isJsonVersion() && (action == SERVLET_ACTION.changelang || action == SERVLET_ACTION.next || action == SERVLET_ACTION.startsurvey))
            response.setContentType("application/json");

        // Datalist reads and livetabs data are served before the HTTPS check and without login.
        switch (action) {

            case readfromdatalist:
                readFromDatalist(request, response);
                return;

            case livetabsdata:
                jsonHandler.livetabsData(request, response);
                return;

        }

        // enforce secure connection for admin interface
        final boolean allowed = !adminHTTPS || request.isSecure();

        // With adminSecureOnly set, all later actions require a secure connection.
        if (!allowed) {
            jsonHandler.errorpage(response, Resources.getResourceString("ERR_SSL"));
            return;
        }

        final String surveyName = request.getParameter(SURVEY);

        //no login needed
        switch (action) {

            // These actions need no login here; adminGetObserverdata and the client request
            // handler check the login they receive themselves.
            case downloadfile:
                adminDownloadFile(request, response);
                return;

            case getobserverdata:
                adminGetObserverdata(request, response.getWriter(), surveyName, loginId);
                return;

            case getstatus:
                adminMonitorStatus(response.getWriter());
                return;

            case login:
                adminLogin(request, response.getWriter());
                return;

            case clientrequest:
                qDataServ.handleRequest(request, response, loginId);
                return;

            case serverinfo:
                jsonHandler.serverInfo(response);
                return;
        }

        // no login from the session: try the login data in the request body
        if (loginId == null) {
            // Without a session login the request body is parsed as JSON login data; any parse or
            // check failure is ignored and leaves the login null.
            try {
                PayloadLogin payloadLogin;
                payloadLogin = StringTools.fromJson(request.getReader(), PayloadLogin.class);
                loginId = LoginID.checkLogin(payloadLogin.getCompany(), payloadLogin.getName(), payloadLogin.getPassword(), fileAccess);
            } catch (Exception ignored) {}
        }

        // if there's no valid loginId at this point we won't get any monkeys
        if (loginId == null) {
            // Still no login ends the request with the session-timeout message, which also
            // redirects to the login action after three seconds.
            adminInfoPage(Resources.getResourceString("ERR_SESSION_TIMEOUT"), response.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.INFO);
            return;
        }

        switch (action) {

            // Logout, admin menu and progress need a login but no particular right.
            case logout:
                adminLogout(request, response.getWriter());
                return;

            case adminmenu:
                adminMenu(request, loginId, response);
                return;

            case progress:
                jsonHandler.progress(request, response);
                return;
        }

        //USECAPI
        if (loginId.hasRight(USERRIGHT.usecapi))
        {
            // Each block below tests one right and returns on a matching action; an action whose
            // block the user lacks falls through and ends at the "function disabled" page.
            if (action == SERVLET_ACTION.getsurveyversion)
            {
                jsonHandler.getSurveyVersion(request, response, surveyName);
                return;
            }
        }

        //VIEW_REPORTING
        if (loginId.hasRight(USERRIGHT.viewreporting))
        {
            // Reporting actions, including the GTC tables, live tabs and info mail, need the
            // viewreporting right.
            switch (action)
            {
                case surveyoverview:
                    adminSurveyOverview(request, loginId, response.getWriter(), surveyName);
                    return;

                case gtctables:
                    jsonHandler.gtcTables(request, response, loginId, surveyName, null);
                    return;

                case showgtctable:
                    adminGtcTables(request, response, loginId, surveyName);
                    return;

                case editdeletednative:
                    jsonHandler.editDeletedData(response, surveyName);
                    return;

                case editnative:
                    jsonHandler.editnativedata(response, surveyName);
                    return;

                case editcase:
                    jsonHandler.editCase(request, response, loginId, surveyName);
                    return;

                case getjson:
                    adminJson(request, response.getWriter(), loginId);
                    return;

                case livetabs:
                    jsonHandler.liveTabs(request, response, loginId, surveyName);
                    return;

                case sendinfomail:
                    jsonHandler.infoMail(request, response, surveyName, true);
                    return;

                case showinfomail:
                    jsonHandler.infoMail(request, response, surveyName, false);
                    return;
            }
        }

        //CREATESURVEY
        if (loginId.hasRight(USERRIGHT.createsurvey))
        {
            switch (action)
            {
                case createsurvey:
                    jsonHandler.newSurvey(request, response, loginId, true);
                    return;

                case importsurvey:
                    jsonHandler.importsurvey(request, response, loginId);
                    return;
            }
        }

        //EDITDATASETS
        if (loginId.hasRight(USERRIGHT.editdatasets))
        {
            switch (action)
            {
                case savevariable:
                    jsonHandler.saveVariable(request, response, loginId, surveyName);
                    return;

                case deletecase:
                    jsonHandler.deleteCase(request, response, loginId, surveyName);
                    return;

                case deletecases:
                    jsonHandler.deleteCases(request, response, loginId, surveyName);
                    return;

                case recovercase:
                    jsonHandler.recoverCase(request, response, loginId, surveyName);
                    return;

                case removefromcapicache:
                    jsonHandler.removeFromCapiCache(request, response, loginId, surveyName);
                    return;
            }
        }

        //EXPORTDATA
        if (loginId.hasRight(USERRIGHT.exportdata))
        {
            switch (action)
            {
                // The boolean and extra arguments of export_data select the export variant: plain
                // data and open-media export share one call, while DB table and log file exports
                // add a flag each.
                case downloaddata:
                case exportopenmedia:
                    jsonHandler.export_data(request, response, loginId, surveyName, true, false);
                    return;

                case exportdbtable:
                    jsonHandler.export_data(request, response, loginId, surveyName, true, false, true, false);
                    return;

                case exportlogfile:
                    jsonHandler.export_data(request, response, loginId, surveyName, true, false, false, true);
                    return;

                case exportiaddresses:
                    readIAddresses(request, response);
                    return;

                case getcaseid:
                    jsonHandler.getCaseid(request, response, surveyName);
                    return;
            }
        }

        //VIEWSERVERSTATUS
        if (loginId.hasRight(USERRIGHT.viewserverstatus))
        {
            switch (action)
            {
                case freezeinterviews:
                    adminFreezeInterviews(request, response.getWriter());
                    return;

                case serverstatusdata:
                    jsonHandler.serverStatusData(response, loginId);
                    return;
            }
        }

        //EDITUSERS
        if (loginId.hasRight(USERRIGHT.editusers))
        {
            switch (action)
            {
                case saveuser:
                    adminSaveUser(request, response, loginId);
                    return;

                case edituserconfig:
                    adminEditUserconfig(request, response, loginId);
                    return;
            }
        }

        //TRANSLATE
        if (loginId.hasRight(USERRIGHT.translate))
        {
            switch (action)
            {
                case dotranslation:
                    jsonHandler.doTranslation(request, response, surveyName);
                    return;

                case savetranslation:
                    jsonHandler.saveTranslation(request, response, surveyName);
                    return;
            }
        }


        //EDITSURVEY
        if (loginId.hasRight(USERRIGHT.editsurvey))
        {
            switch (action)
            {
                case addquota:
                    adminAddQuota(response.getWriter(), surveyName);
                    return;

                // Quotas are counted first so that the quota view command shows current numbers.
                case countquota:
                    fileAccess.countQuota(loginId, surveyName);
                    ServletCommand showQuota = new ShowQuota();
                    showQuota.init(this);
                    showQuota.checkPermission(loginId);
                    showQuota.process(request, response);
                    return;

                case downloadquota:
                    jsonHandler.downloadQuota(request, response, surveyName);
                    return;

                case downloadarchive:
                    adminDownloadArchive(response, surveyName);
                    return;

                case downloadbackup:
                    adminDownloadBackup(request, response, surveyName);
                    return;

                case deletebackup:
                    adminDeleteBackup(request, response, surveyName);
                    return;

                case downloadsurveylog:
                    downloadSurveyLog(response, surveyName);
                    return;

                case getsurveylog:
                    jsonHandler.getSurveyLog(request, response, surveyName);
                    return;

                case editfeedback:
                    jsonHandler.editFeedback(request, response, surveyName);
                    return;

                case printfeedback:
                    printFeedback(response, surveyName);
                    return;

                case editreporting:
                    jsonHandler.editReporting(response, surveyName);
                    return;

                case getfeedbackscreenshot:
                    adminGetFeedbackScreenshot(request, response, surveyName);
                    return;

                case savereporting:
                    jsonHandler.saveReporting(request, response, surveyName);
                    return;

                case savereportingvisibility:
                    jsonHandler.saveReportingVisibility(request, response, surveyName);
                    return;

                case getfile:
                    adminGetFile(request, response, surveyName);
                    return;

                // All id-management actions go to one handler method, which receives the action to
                // tell them apart.
                case clearid:
                case changerespid:
                case downloadmultis:
                case downloadsingles:
                case generateids:
                case idspagedatatable:
                case removerespid:
                case showid:
                case uploadids:
                case uploadpreloads:
                case validateids:
                case downloadlinks:
                    jsonHandler.handleIds(action, request, response, surveyName, loginId);
                    return;

                case getlogfile:
                    adminGetLogfile(response, loginId, surveyName);
                    return;

                case archivesurvey:
                    adminArchiveSurvey(response, loginId, surveyName);
                    return;

                case createlrs:
                    adminCreateLrs(request, response, loginId, surveyName);
                    return;

                case exportsurvey:
                    jsonHandler.exportSurvey(response, loginId, surveyName);
                    return;

                case downloadcolmap:
                    jsonHandler.editcolmap(request, response, surveyName, true);
                    return;

                case downloadvarinc:
                    jsonHandler.editVarInc(response, surveyName, true);
                    return;

                case editcolmap:
                    jsonHandler.editcolmap(request, response, surveyName, false);
                    return;

                case editvarinc:
                    jsonHandler.editVarInc(response, surveyName, false);
                    return;

                case expandskript:
                    adminExpandScript(response, surveyName);
                    return;

                case exportjson:
                    jsonHandler.exportJson(request, response, surveyName);
                    return;

                case getmetanames:
                    jsonHandler.getMetanames(request, response, surveyName);
                    return;

                case gtcfileupload:
                    jsonHandler.gtcFileUpload(request, response, surveyName);
                    return;

                case rebuildcolmap:
                    jsonHandler.rebuildColmap(request, response, surveyName);
                    return;

                // Rebuilding data uses the export path with the rebuild flag set and the download
                // flag cleared.
                case rebuilddata:
                    jsonHandler.export_data(request, response, loginId, surveyName, false, true);
                    return;

                case rebuildvarinc:
                    jsonHandler.rebuildvarinc(request, response, surveyName);
                    return;

                case deletesurvey:
                    adminDeleteSurvey(request, loginId, response.getWriter(), surveyName);
                    return;

                case saveuserassign:
                    adminSaveUserAssign(request, response, loginId, surveyName);
                    return;

                case updatesurveysettings:
                    adminSetSurveySettings(request, response, loginId, surveyName);
                    return;

                case setsurveystatus:
                    adminSetSurveyStatus(request, response, surveyName);
                    return;

                case uploadcolmap:
                    jsonHandler.uploadcolmap(request, response, surveyName);
                    return;

                case userassign:
                    jsonHandler.userAssign(response, surveyName);
                    return;

                case ANDROIDADBIMPORT:
                    adminAndroidAdbImport(request, response.getWriter(), surveyName);
                    return;

                case ANDROIDAPPRESET:
                    adminAndroidAppReset(response.getWriter());
                    return;

                case androiddeletesurvey:
                    adminAndroidDeleteSurvey(response.getWriter(), surveyName);
                    return;

                case androidlicensing:
                    adminAndroidLicensing(request, response.getWriter());
                    return;

                case clearowner:
                    jsonHandler.androidClearOwner(response);
                    return;

                case makeowner:
                    jsonHandler.androidMakeOwner(response);
                    return;

                case autostartappblockoff:
                    jsonHandler.androidAutostartAppblock(response, false);
                    return;

                case autostartappblockon:
                    jsonHandler.androidAutostartAppblock(response, true);
                    return;

                case startappblock:
                    jsonHandler.androidStartAppblock(response);
                    return;

                case stopappblock:
                    jsonHandler.androidStopAppblock(response);
                    return;

                case autostartnetblockoff:
                    jsonHandler.androidAutostartNetblock(response, false);
                    return;

                case autostartnetblockon:
                    jsonHandler.androidAutostartNetblock(response, true);
                    return;

                case startnetblock:
                    jsonHandler.androidStartNetblock(response);
                    return;

                case stopnetblock:
                    jsonHandler.androidStopNetblock(response);
                    return;

                case printquestionnaire:
                    printQuestionnaire(request, response, surveyName);
                    return;

                case deletetranslation:
                    jsonHandler.deleteTranslation(request, response, surveyName, loginId);
                    return;

                case editnativelang:
                    jsonHandler.editNativeLang(response, loginId, surveyName, false);
                    return;

                case lang2lrs:
                    jsonHandler.lang2lrs(request, response, surveyName, loginId);
                    return;

                case importtranslation:
                    jsonHandler.importTranslation(request, response, surveyName, loginId);
                    return;

                case rebuildnativelang:
                    jsonHandler.rebuildNativeLang(request, response, loginId, surveyName);
                    return;

                case downloadnativelang:
                    jsonHandler.editNativeLang(response, loginId, surveyName, true);
                    return;

                case translation:
                    jsonHandler.translation(response, surveyName, loginId);
                    return;

                case addlanguage:
                    jsonHandler.addLanguage(request, response, surveyName, loginId);
                    return;

                case setlanguageswitches:
                    jsonHandler.setLanguageSwitches(request, response, surveyName, loginId);
                    return;

                case settranslators:
                    jsonHandler.setTranslators(request, response, surveyName, loginId);
                    return;

                case translation2lrs:
                    jsonHandler.translation2lrs(request, response, surveyName, loginId);
                    return;
            }
        }

        // LICENSE
        if (loginId.hasRight(USERRIGHT.license) && action == SERVLET_ACTION.dolicense){
                // The license action needs its own right and is checked on its own.
                jsonHandler.doLicense(request, response);
            return;
        }

        //ADMIN
        if (loginId.isAdmin())
        {
            // Log downloads and the server log view are limited to admins.
            switch (action)
            {
                case downloadrequestlog:
                    downloadRequestLog(response);
                    return;

                case downloadserverlog:
                    downloadServerLog(response);
                    return;

                case getserverlog:
                    jsonHandler.getServerLog(request, response);
                    return;
            }
        }

        // Reached by every action that no earlier step handled for this login.
        jsonHandler.errorpage(response, Resources.getResourceString("MSG_FUNCTION_DISABLED"));
    }

    private void showMaintenance(PrintWriter out) {
        // A maintenance.html resource is printed as it is; without it a localized message is
        // wrapped in the admin template.
        final StringList content = fileAccess.getTextResource(null, "maintenance.html");
        if (content == null) {
            String s = Resources.surroundWith(DOM_ELEMENT.DIV, Resources.getResourceString("MSG_MAINTENANCE"), CSS_CLASS.ERROR_MSG);
            SurveyServer.this.adminInfoPage(s, out, PAGE.ADMINTEMPL, MSG_TYPE.INFO);
            return;
        }
        content.print(out);
    }

    public void addCapiLogs(String survey, String loginid, InterviewDataObject iDo) {
        // Logs go through the accessor chosen by the survey's id source, and the id state is
        // updated there too.
        IResourceAccess accessor = getIdAccess(survey);

        // A missing case after upload is only logged in the survey log with the login id.
        if (iDo == null) {
            accessor.addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Missing case after CAPI upload to add metadata [%s]", loginid));
            return;
        }

        String respId = iDo.getRespID();

        // A fresh id counts as a new start; any other state counts as resuming.
        if (accessor.getIdState(survey, respId) == IDSTATE.fresh)
            logStart(survey, loginid, respId);
        else
            logResume(survey, loginid, respId);

        int countFinished = 0;
        try {
            // The _finished variable is parsed as the count of finished passes; a missing or
            // non-numeric value leaves 0.
            countFinished = Integer.parseInt(iDo.getVariable("_finished").getValue());
        } catch (Exception e) {
            System.out.println(Resources.DF_YYYYMMDDHHMMSS.format(new Date()));
            e.printStackTrace();
        }
        final String lastscreen = iDo.getCurrentQuestion();
        // Completed cases get a finish entry and the finished state, others a cancel entry and the
        // cancelled state; an upload entry is written in every case.
        if (iDo.completed()){
            logFinished(survey, loginid, respId, countFinished, lastscreen);
            accessor.changeIDState(survey, respId, IDSTATE.finished);
        }
        else {
            logCancelled(survey, loginid, respId, countFinished, lastscreen);
            accessor.changeIDState(survey, respId, IDSTATE.cancelled);
        }
        logUpload(survey, loginid, respId, countFinished, lastscreen);
    }

    public IResourceAccess getIdAccess(String surveyName) {
        // Settings are read through the file accessor; missing settings make getIdAccess fall back
        // to the file accessor.
        return getIdAccess(getFileAccess().getSurveySettings(surveyName));
    }

    /**
     * Start and resume entries carry no finished count and no screen; finish, cancel and upload
     * entries carry both.
     */
    public void logStart(String surveyName, String user, String caseId) {
        SurveyLogAction log = new SurveyLogAction(caseId, user, SurveyLogAction.START, 0, null);
        getFileAccess().addLog(surveyName, log);
    }

    public void logResume(String surveyName, String user, String caseId) {
        SurveyLogAction log = new SurveyLogAction(caseId, user, SurveyLogAction.RESUME, 0, null);
        getFileAccess().addLog(surveyName, log);
    }

    public void logFinished(String surveyName, String user, String caseId, int countFinished, String lastscreen) {
        SurveyLogAction log = new SurveyLogAction(caseId, user, SurveyLogAction.FINISH, countFinished, lastscreen);
        getFileAccess().addLog(surveyName, log);
    }

    public void logCancelled(String surveyName, String user, String caseId, int countFinished, String lastscreen) {
        SurveyLogAction log = new SurveyLogAction(caseId, user, SurveyLogAction.CANCEL, countFinished, lastscreen);
        getFileAccess().addLog(surveyName, log);
    }

    public void logUpload(String surveyName, String user, String caseId, int countFinished, String lastscreen) {
        SurveyLogAction log = new SurveyLogAction(caseId, user, SurveyLogAction.UPLOAD, countFinished, lastscreen);
        getFileAccess().addLog(surveyName, log);
    }


    public IResourceAccess getIdAccess(SurveySettings ss) {
        // database access only if the survey uses database ids and a database is configured
        boolean databaseID = (ss != null && ss.getIdSource() == ID_SOURCE.database && dbAccess != null);
        return databaseID ? dbAccess : fileAccess;
    }

    /*
     ************************ usage log service ********************************
     */
    private Company usage;

    /**
     * Does nothing until startUsageService has created the usage company.
     */
    public void addUsage(String surveyId, String id, String caseNumber, double timeSpentSeconds, boolean completed) {

        if (usage == null)
            return;

        try {

            // A non-numeric case number is logged and the case is not counted.
            final long parsedCase = Long.parseLong(caseNumber);
            final Date date = new Date();
            // The time is divided by 1000 and by 60 and rounded; for example 120000 gives 2.
            final long duration = Math.round(timeSpentSeconds / 1000 / 60);

            final QCase qc = new QCase(parsedCase, completed, date, duration);

            // The case is recorded for the server given by surveyId and the survey given by id.
            usage.addCase(new QServer(surveyId), new de.jalvivan.q.usage.model.Survey(id), qc);

        } catch (NumberFormatException e) {
            getFileAccess().addServerLog(LOGLEVEL.ERROR, String.format("addUsage() invalid casenumber: %s in %s", caseNumber, id));
        }
    }

    /**
     * Null unless presetDataPath is configured.
     */
    public String getPresetDataDir() {
        return this.presetDataPath;
    }

    /**
     * Returns null for an unknown id; callers that poll must handle that.
     */
    public Progress getProgress(String id) {
        synchronized (progressLock) {
            return progresses.get(id);
        }
    }

    /**
     * Removal is by id, so any progress object carrying the same id is removed.
     */
    public void removeProgress(final Progress progress) {
        synchronized (progressLock) {
            progresses.remove(progress.getId());
        }
    }

    public String getStorageDbUrl(String surveyName) {
        final String baseUrl = getDbUrl() + "/" + surveyName;
        final JDBC_DRIVER storage = getJdbcStorageDriver();

        // default to DB based storage if no storage path is provided
        if (storage == JDBC_DRIVER.PostgreSQL || StringTools.notNullOrEmpty(storagePath)) {
            // A missing storagePath is set to "storage" and stays set for later calls, since the
            // field is changed here.
            storagePath = storagePath != null ? storagePath : "storage";
            String location = storagePath + storage.name().toLowerCase() + "/" + surveyName;

            switch (storage) {
                case SQLite:
                    createStorageDirectories(location);
                    return storage.getBaseURL() + location + "/" + surveyName;
                case HSQLDB:
                    // For example storagePath "/data/" and survey "s1" give a URL ending in
                    // /data/hsqldb/s1/s1;sql.syntax_pgs=true;shutdown=true, and the directory
                    // /data/hsqldb/s1 is created first.
                    createStorageDirectories(location);
                    return storage.getBaseURL() + storagePath + storage.name().toLowerCase() + "/" + surveyName + "/" + surveyName +";sql.syntax_pgs=true;shutdown=true";
                case PostgreSQL:
                default:
                    return baseUrl;
            }
        }

        // A file-based storage driver without a storagePath logs a warning and uses the server
        // database URL.
        getFileAccess().addServerLog(LOGLEVEL.WARNING, "Missing storagePath. Using default PostgreSQL driver.");
        return baseUrl;
    }

    public static String getDbUrl() {
        // Combines the driver's base URL with host and port, so jdbcDriver must be configured
        // before this is called.
        return jdbcDriver.getBaseURL() + dbHost + ":" + dbPort;
    }

    public JDBC_DRIVER getJdbcStorageDriver() {
        return storageDb;
    }

    private void createStorageDirectories(String path) {
        // Creates all missing parent directories; a failure is only logged and the URL is still
        // returned by the caller.
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs())
                getFileAccess().addServerLog(LOGLEVEL.ERROR, "Could not create storage directories.");
        }
    }

    public JDBC_DRIVER getJdbcDriver() {
        return jdbcDriver;
    }

    public String getJdbcUser() {
        return jdbcUser;
    }

    public String getJdbcPassword() {
        return jdbcPassword;
    }

    public TranslationDB getTranslationDatabaseAccess() {
        return translationTranslationDB;
    }

    public IResourceAccess getDatabaseAccess(){
        return dbAccess;
    }

    public IResourceAccess getIdAccess(InterviewDocument iDoc) {
        // Uses the settings carried by the interview document instead of reading them from file.
        return getIdAccess(iDoc.getSettings());
    }
    /************************ Session handling START ********************************/
    /**
     * cookies of the running cases
     */
    public final Set<CaseCookie> caseCookies;

    public HTMLMainFrame getHtmlMainFrameByLfdAndTouch(String surveyname, String lfd, JavaSession session) {
        // Lookup and last-access update are left to SurveysManager, with the session given here.
        return SurveysManager.findByLfdAndTouch(surveyname, lfd, session);
    }

    public void deleteInterviewData(String surveyName, String respId, String oldLfd)
    {
        // A running frame for this case is removed from memory before its stored data is deleted.
        final HTMLMainFrame htmlMainFrame = SurveysManager.findByLfdAndRespId(surveyName, respId, oldLfd);
        if (htmlMainFrame != null)
            removeFromMemory(htmlMainFrame);
        getIdAccess(surveyName).deleteData(surveyName, respId, oldLfd);
    }

    public void removeFromMemory(final HTMLMainFrame htmlMainFrame) {
        // The frame is removed from SurveysManager and its case cookie dropped; the case number
        // must be numeric because it is parsed as a long.
        SurveysManager.remove(htmlMainFrame);
        removeCaseCookie(
                htmlMainFrame.getSurveyName(),
                htmlMainFrame.getRespID(),
                Long.parseLong(htmlMainFrame.getLfd())
        );
    }

    public void removeCaseCookie(String surveyName, String respId, long lfd){
        // Removal builds a new cookie from survey, respondent id and case number and relies on
        // equality with the stored one.
        final CaseCookie cookie = new CaseCookie(surveyName, respId, lfd);
        caseCookies.remove(cookie);
    }

    public void timeoutInterviewByRespId(final String survey, final String respId){
        SurveysManager.timeoutByRespId(survey, respId);
    }

    public Set<String> getActiveSingleIds(String surveyId) {
        return SurveysManager.getActiveSingleRespIds(surveyId);
    }

    public HTMLMainFrame getHtmlMainFrameByRespId(String surveyId, String respId){
        return SurveysManager.findByRespId(surveyId, respId);
    }

    public int getGlobalStudiesCount() {
        return SurveysManager.getGlobalCount();
    }

    public List<HTMLMainFrame> getAllHtmlMainFrames() {
        return SurveysManager.getInterviews();
    }

    public HTMLMainFrame getHtmlMainFrameByLfd(String survey, String lfd){
        return SurveysManager.findByLfd(survey, lfd);
    }

    public List<HTMLMainFrame> getAllHtmlMainFrames(List<String> surveys) {
        return SurveysManager.getInterviews(surveys);
    }

    /************************ Session handling END ********************************/
    public LoginObserver getLoginObserver() {
        return loginObserver;
    }

    public QDataServer getQDataServ() {
        return qDataServ;
    }

    public CachedScriptReader getCachedScriptReader(String surveyName, String[] preloadLanguages)
    {
        return cachedScriptReaders.getReader(surveyName, preloadLanguages);
    }

    public void addCachedScriptReader(CachedScriptReader reader)
    {
        cachedScriptReaders.add(reader);
    }

    /**
     * The id must be a valid UUID string, since UUID.fromString throws on malformed input.
     */
    public HTMLMainFrame findByUuid(String uuid) {
        return SurveysManager.findByUuid(UUID.fromString(uuid));
    }
}
