package quabedex.base.filesystem;

import de.jalvivan.q.capi.model.CapiSettings;
import de.jalvivan.q.capi.model.UploadEntry;
import de.jalvivan.q.gesstabs.VarIncSettings;
import de.jalvivan.q.livetabs.LiveTabsMetadata;
import de.jalvivan.q.usage.LicenseInformation;
import de.jalvivan.q.usage.model.Company;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import kotlin.Pair;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import quabedex.base.ApplicationContext;
import quabedex.base.IDRequest;
import quabedex.base.OpenMediaExportTag;
import quabedex.base.ParserTools;
import quabedex.base.QDataInfo;
import quabedex.base.QPrintStream;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.SurveyLogAction;
import quabedex.base.SurveyStatusProperties;
import quabedex.base.colmap.Colmap;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.COUNT_DIRECTION;
import quabedex.base.enums.DATAFILEFORMAT;
import quabedex.base.enums.DATAFILETYPE;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.SYSVARS;
import quabedex.base.enums.USERROLE;
import quabedex.base.filesystem.filefilter.AllFileFilter;
import quabedex.base.filesystem.logging.ActionLogPrinter;
import quabedex.base.filesystem.logging.FileLog;
import quabedex.base.filesystem.logging.LogManager;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.CatiSettings;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.DatafileDescriptor;
import quabedex.base.json.model.DefaultResponse;
import quabedex.base.json.model.DeleteCasesPage;
import quabedex.base.json.model.EntryChangeResult;
import quabedex.base.json.model.Feedback;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.IDUploadResult;
import quabedex.base.json.model.Language;
import quabedex.base.json.model.LogRequest;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.linesources.StringListLineSource;
import quabedex.base.log.LogEntry;
import quabedex.base.log.ServerLogEntry;
import quabedex.base.log.SurveyLogEntry;
import quabedex.base.misc.ElementList;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.FolderSnapshot;
import quabedex.base.misc.PlatformSpecTools;
import quabedex.base.misc.StreamGobbler;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.Datalist;
import quabedex.html.server.Datalists;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.LoginID;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.helpers.DatabaseConnection;
import quabedex.interview.helpers.QDate;
import quabedex.interview.quotas.QuotaEntity;
import quabedex.interview.variables.named.SingleValueVariable;
import quabedex.tokenizer.QScriptTokenizer;

public class FileAccess implements IResourceAccess {
  private final Lock dataRefreshLock = new ReentrantLock();
  private final Object externalFileLock = new Object();
  protected SurveyServer server;
  /**
   * The GTC application, handed to the export manager.
   */
  private final File gtcApp;
  private final quabedex.base.ApplicationContext appContext;
  private final QPrintStream log;
  private final String surveyRoot;
  /**
   * The folder holding server configuration files such as key.lic and gessqid.sys.
   */
  private final String cfgPath;
  /**
   * The folder holding the screen capturer (robot.jar) and its log.
   */
  private final String binRoot;
  private final String rootDir;
  private final FileLog logger;
  private final FileQuotaManager myQuotaManager;
  private final MediaFileManager mediaFileManager;
  private final FileDataManager myDataManager;
  private final PredefManager myPredefManager;
  private final TextFileManager myTextFileManager;
  private final FeedbackManager myFeedbackManager;
  private final ActionLogPrinter actionLogPrinter;
  private final UserManager myUserManager;
  private final DBManager myDbManager;
  private final UsageManager myUsageManager;
  private final ExportDataManager exportDataManager;
  private final CountVarManager myCountVarManager;
  protected FileAccessSurveys fileAccessSurveys;
  private final ArchiveManager myArchiveManager;
  private final BackupManager myBackupManager;
  private final LiveTabsDataManager myLiveTabsDataManager;
  public final LogManager logManager;
  private final ConfigManager myCfgManager;
  private final SurveyModelManager modelManager;
  private final SurveySettingsManager surveySettingsManager;
  private final CapiManager capiManager;
  public final IDManager fileIdManager;
  private final ReportingManager reportingManager;


  /**
   * <p>Constructor for FileAccess.</p>
   *
   * @param server      a {@link SurveyServer} object.
   * @param surveyRoot  a {@link java.lang.String} object.
   * @param mediaRoot   a {@link java.lang.String} object.
   * @param cfgPath     a {@link java.lang.String} object.
   * @param rootdir
   * @param appContext
   * @param gtcApp      a {@link java.io.File} object.
   * @param binRoot     a {@link java.lang.String} object.
   */
  public FileAccess(SurveyServer server, String surveyRoot, String mediaRoot, String cfgPath, String rootdir,
                    ApplicationContext appContext, File gtcApp, String binRoot) {
    this.server = server;
    this.gtcApp = gtcApp;
    this.appContext = appContext;
    this.log = appContext.qout();
    this.surveyRoot = surveyRoot;
    this.cfgPath = cfgPath;
    this.binRoot = binRoot;
    this.rootDir = rootdir;
    logger = new FileLog(surveyRoot);
    myQuotaManager = new FileQuotaManager(surveyRoot, this, appContext);
    mediaFileManager = new MediaFileManager(mediaRoot);
    myDataManager = new FileDataManager(server, this);
    myPredefManager = new PredefManager(surveyRoot, this, log);
    myTextFileManager = new TextFileManager(surveyRoot, this, cfgPath, log);
    myFeedbackManager = new FeedbackManager(surveyRoot);
    actionLogPrinter = new ActionLogPrinter(surveyRoot, this);
    myUserManager = new UserManager(cfgPath, this);
    myDbManager = new DBManager(server, this);
    myUsageManager = new UsageManager(cfgPath);
    exportDataManager = new ExportDataManager(surveyRoot, rootdir, this, gtcApp);
    myCountVarManager = new CountVarManager(surveyRoot);
    fileAccessSurveys = new FileAccessSurveys(server, this);
    myArchiveManager = new ArchiveManager(server);
    myBackupManager = new BackupManager(server);
    myLiveTabsDataManager = new LiveTabsDataManager(this, cfgPath);
    logManager = new LogManager(surveyRoot, cfgPath, exportDataManager);
    myCfgManager = new ConfigManager(cfgPath, logManager);
    modelManager = new SurveyModelManager(server);
    surveySettingsManager = new SurveySettingsManager(server, this);
    capiManager = new CapiManager(server, logManager);
    fileIdManager = IDManager.getInstance(server, this);
    reportingManager = new ReportingManager(server, this);
  }

  /**
   * Builds a {@link File} by joining all non-null parts with a slash. Returns null if no parts are given.
   *
   * @param parts A {@link java.lang.String} object.
   * @return A {@link java.io.File} object.
   */
  public static File getFileObject(String... parts) {
    if (parts == null || parts.length == 0) return null;

    return new File(Arrays.stream(parts).filter(Objects::nonNull).collect(Collectors.joining("/")));
  }

  public ApplicationContext getApplicationContext() {
    return appContext;
  }

  /** {@inheritDoc} */
  @Override
  public void clearSettingsCache(String survey) {
    surveySettingsManager.clearCache(survey);
  }

  /** {@inheritDoc} */
  @Override
  public boolean archiveSurvey(String project, List<String> errors) {
    return myArchiveManager.archiveSurvey(project, errors);
  }

  /** {@inheritDoc} */
  @Override
  public List<SurveySettings> getArchives() {
    return myArchiveManager.getArchives();
  }

  /** {@inheritDoc} */
  @Override
  public File getArchiveDownload(String archive) {
    return myArchiveManager.getDownload(archive);
  }

  /** {@inheritDoc} */
  @Override
  public boolean surveyExistsInArchive(String name) {
    return myArchiveManager.surveyExistsInArchive(name);
  }

  @Override
  public boolean setReportingConfig(String project, ReportingConfig rCfg) {
    return reportingManager.setReportingConfig(project, rCfg);
  }

  @Override
  public ReportingConfig getReportingConfig(String project) {
    return reportingManager.getReportingConfig(project);
  }

  @Override
  public ReportingUserFilter getReportingUserFilter(String project, String loginid) {
    return reportingManager.getReportingUserFilter(project, loginid);
  }

  @Override
  public boolean setReportingUserFilter(String project, String loginID,
                                        ReportingUserFilter reportingUserFilter) {
    return reportingManager.setReportingUserFilter(project, loginID, reportingUserFilter);
  }

  /** {@inheritDoc} */
  @Override
  public boolean setSurveySettings(String survey, SurveySettings sSet) {
    return surveySettingsManager.setSurveySettings(survey, sSet);
  }

  /** {@inheritDoc} */
  @Override
  public SurveySettings getSurveySettings(String survey) {
    return surveySettingsManager.getSurveySettings(survey);
  }

  /** {@inheritDoc} */
  @Override
  public void cancelSettingsCacheTimer() {
    surveySettingsManager.cancelCacheTimer();
  }

  /** {@inheritDoc} */
  @Override
  public boolean add2SurveyOrder(String loginId, String survey) {
    return fileAccessSurveys.add2SurveyOrder(loginId, survey);
  }

  /** {@inheritDoc} */
  @Override
  public SurveyOrder getSurveyOrder() {
    return fileAccessSurveys.getSurveyOrder();
  }

  /**
   * Build a list of all surveys located in root folder.
   *
   * @param user a {@link quabedex.html.server.login.LoginID} object from the performing user.
   * @return a {@link StringList} object.
   */
  @Override
  public StringList getSurveyList(LoginID user) {
    return getSurveyList(user, false);
  }

  /**
   * Build a list of all surveys located in root folder.
   *
   * @param user          a {@link quabedex.html.server.login.LoginID} object from the performing user.
   * @param filterSurveys a boolean.
   * @return a {@link StringList} object.
   */
  @Override
  public StringList getSurveyList(LoginID user, boolean filterSurveys) {
    return fileAccessSurveys.getSurveyList(user, filterSurveys);
  }

  private File getProjectRoot(String project) {
    return getFileObject(surveyRoot, project);
  }

  private File getDeletedDataRoot(String project) {
    return getFileObject(surveyRoot, project, "deleted");
  }

  private File getNoDataRoot(String project) {
    return getFileObject(surveyRoot, project, "nodata");
  }

  private boolean isInSurveyFolder(String survey, File file) {
    try {
      Path base = new File(surveyRoot).toPath().toAbsolutePath().normalize();
      Path project = getProjectRoot(survey).toPath().toAbsolutePath().normalize();
      Path target = file.toPath().toAbsolutePath().normalize();
      return project.startsWith(base) && !project.equals(base) && target.startsWith(project);
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * <p>surveyExists.</p>
   *
   * @param project a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean surveyExists(String project) {
    if (StringTools.nullOrEmpty(project)) return false;

    return getProjectRoot(project).exists();
  }

  /**
   * <p>getCurrentLfd.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a long.
   * @throws java.io.IOException if any.
   * @throws java.lang.NumberFormatException if any.
   */
  @Override
  public long getCurrentLfd(String survey) throws IOException, NumberFormatException {
    return fileIdManager.getCurrentLfd(survey);
  }

  /**
   * <p>setCurrentLfd.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param value  a long.
   * @throws java.io.IOException if any.
   */
  @Override
  public void setCurrentLfd(String survey, long value) throws IOException {
    fileIdManager.setCurrentLfd(survey, value);
  }


  /**
   * <p>getScriptReader.</p>
   *
   * @param survey  a {@link java.lang.String} object.
   * @param context a {@link quabedex.base.ApplicationContext} object.
   * @param definedMacros    an array of {@link java.lang.String} objects handed to the character stream.
   * @return a {@link quabedex.base.interfaces.IQdotScriptReader} object.
   */
  @Override
  public IQdotScriptReader getScriptReader(String survey, ApplicationContext context, String[] definedMacros) {
    File scFile = getFileObject(surveyRoot, survey, "text", "skript.q");

    if (!scFile.exists()) {
      context.syntaxErrorOnDebug(scFile.getName() + " not found!");
      return null;
    }

    IQdotScriptReader scanner;
    try {
      StringList sl = getTextResource(survey, scFile.getName());
      LineSourceCharacterStream inputStream =
              new LineSourceCharacterStream(scFile.getName(), sl, survey, this, context, definedMacros);
      scanner = new QScriptTokenizer(inputStream, null);
    } catch (Exception e) {
      e.printStackTrace();
      context.printlnOnDebug(e);
      if (!context.debug()) addSurveyLog(LOGLEVEL.ERROR, survey, "Fatal skript parsing error");
      return null;
    }
    return scanner;
  }


  /**
   * <p>getSkriptLineSource.</p>
   *
   * @param survey  a {@link java.lang.String} object.
   * @param context a {@link quabedex.base.ApplicationContext} object.
   * @return a {@link quabedex.base.linesources.StringListLineSource} object.
   */
  @Override
  public StringListLineSource getSkriptLineSource(String survey, ApplicationContext context) {
    File scFile = getFileObject(surveyRoot, survey, "text", "skript.q");

    StringListLineSource ls = null;
    try {
      String encoding = myTextFileManager.getEncoding(survey, "skript.q").encoding;
      StringList sl = new StringList();
      sl.loadFromFile(scFile.getAbsolutePath(), encoding);
      ls = new StringListLineSource("skript.q", sl, survey, this, context);
    } catch (Exception e) {
      e.printStackTrace();
      context.printlnOnDebug(e);
      if (!context.debug()) addSurveyLog(LOGLEVEL.ERROR, survey, "Fatal skript parsing error");
    }
    return ls;
  }

  /** {@inheritDoc} */
  @Override
  public void writeInterview(InterviewDataObject idobj, boolean deleted) {
    myDataManager.writeInterview(idobj, deleted);
  }

  /**
   * <p>dataExists.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param caseid a {@link java.lang.String} object.
   * @param respid a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean dataExists(String survey, String caseid, String respid, boolean search) {
    return myDataManager.exists(survey, caseid, respid, search);
  }

  /**
   * <p>setColmap.</p>
   *
   * @param names          a {@link quabedex.base.StringList} object.
   * @param survey         a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean setColmap(StringList names, String survey) {
    return exportDataManager.setColmap(names, survey);
  }

  /**
   * <p>setColmap.</p>
   *
   * @param survey       a {@link java.lang.String} object.
   * @param inputColmap  data from col.map
   * @return a boolean.
   */
  @Override
  public boolean setColmap(String survey, InputStream inputColmap) {
    return exportDataManager.setColmap(survey, inputColmap);
  }

  /**
   * <p>setVarInc.</p>
   *
   * @param names          a {@link quabedex.base.StringList} object.
   * @param survey         a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean setVarInc(StringList names, String survey, Map<String, String> quotas) {
    return exportDataManager.setVarInc(names, survey, quotas);
  }

  /**
   * <p>getLanguageRessource.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param name   a {@link java.lang.String} object.
   * @return a {@link quabedex.base.StringList} object.
   */
  @Override
  public StringList getLanguageRessource(String survey, String name) {
    return getTextResource(survey, name);
  }

  /** {@inheritDoc} */
  @Override
  public CapiSettings getCapiSettings() {
    return myCfgManager.getCapiSettings();
  }

  /** {@inheritDoc} */
  @Override
  public boolean setCapiSettings(CapiSettings capiSettings) {
    return myCfgManager.setCapiServerSettings(capiSettings);
  }

  /**
   * <p>setCatiSettings.</p>
   *
   * @param survey       a {@link java.lang.String} object.
   * @param catiSettings a {@link quabedex.base.json.model.CatiSettings} object.
   * @return a boolean.
   */
  @Override
  public boolean setCatiSettings(String survey, CatiSettings catiSettings) {
    return surveySettingsManager.setCatiSettings(survey, catiSettings);
  }

  /**
   * <p>addLog.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param log    a {@link quabedex.base.SurveyLogAction} object.
   */
  @Override
  public void addLog(String survey, SurveyLogAction log) {
    logger.addLog(survey, log);
  }

  /** {@inheritDoc} */
  @Override
  public void addServerLog(LOGLEVEL level, String msg) {
    if (StringTools.nullOrEmpty(msg)) return;

    logManager.addServerLog(new LogEntry(level, msg));
  }

  /**
   * <p>add2Logfile.</p>
   *
   * @param data a {@link LogRequest} object.
   */
  @Override
  public void add2Logfile(LogRequest data) {
    if (data == null) return;

    List<String> logdata = StringTools.getCsvLogBase(data.getRespid(), data.getCaseid().toString(), data.getScreen(),
            data.getMode(), data.getInterviewer());
    logdata.addAll(Arrays.asList(data.getColumns()));

    add2Logfile(data.getSurvey(), data.getFilename(), logdata);
  }

  /**
   * <p>add2Logfile.</p>
   *
   * @param survey   a {@link java.lang.String} object.
   * @param filename a {@link java.lang.String} object.
   * @param data     a {@link java.util.List} object.
   */
  @Override
  public void add2Logfile(String survey, String filename, List<String> data) {
    logManager.add2Logfile(survey, filename, data);
  }

  /**
   * <p>getLogfiles.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<String> getLogfiles(String survey) {
    return logManager.getLogfiles(survey);
  }

  /**
   * <p>removeFromLogfile.</p>
   *
   * @param survey   a {@link java.lang.String} object.
   * @param filename a {@link java.lang.String} object.
   * @param caseid   a {@link java.lang.String} object.
   */
  @Override
  public void removeFromLogfile(String survey, String filename, String caseid) {
    logManager.removeFromLogfile(survey, filename, caseid);
  }

  /**
   * <p>removeFromLogfiles.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param respid a {@link java.lang.String} object.
   */
  @Override
  public void removeFromLogfiles(String survey, String respid) {
    removeFromLogfiles(survey, respid, null);
  }

  /**
   * <p>removeFromLogfiles.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param respid a {@link java.lang.String} object.
   */
  @Override
  public void removeFromLogfiles(String survey, String respid, String caseid) {
    logManager.removeFromLogfiles(survey, respid, caseid);
  }

  /**
   * <p>getLogfile.</p>
   *
   * @param survey   a {@link java.lang.String} object.
   * @param filename a {@link java.lang.String} object.
   * @return a {@link java.io.File} object.
   */
  @Override
  public File getLogfile(String survey, String filename, List<String> errorOrLog) {
    return getLogfile(survey, filename, null, errorOrLog);
  }

  /**
   * <p>getLogfile.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param logname a {@link java.lang.String} object.
   * @param caseid a {@link java.lang.String} object.
   * @return a {@link java.io.File} object.
   */
  @Override
  public File getLogfile(String survey, String logname, String caseid, List<String> errorOrLog) {
    return logManager.getLogfile(survey, logname, caseid, errorOrLog);
  }

  /**
   * <p>copyServerLog.</p>
   *
   * @return a {@link java.io.File} object.
   */
  @Override
  public File copyServerLog() {
    return myCfgManager.copyServerLog();
  }

  /**
   * <p>getServerLogs.</p>
   *
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<ServerLogEntry> getServerLogs() {
    return myCfgManager.getServerLogs();
  }

  /**
   * <p>addSurveyLog.</p>
   *
   * @param level   a {@link LOGLEVEL} object.
   * @param ido     a {@link quabedex.interview.InterviewDocument} object.
   * @param message a {@link java.lang.String} object.
   */
  @Override
  public void addSurveyLog(LOGLEVEL level, quabedex.interview.InterviewDocument ido, String message) {
    logManager.addSurveyLog(level, ido, message);
  }

  /**
   * <p>addSurveyLog.</p>
   *
   * @param level   a {@link LOGLEVEL} object.
   * @param project a {@link java.lang.String} object.
   * @param message a {@link java.lang.String} object.
   */
  @Override
  public void addSurveyLog(LOGLEVEL level, String project, String message) {
    logManager.addSurveyLog(level, project, message);
  }

  /**
   * <p>copySurveyLog.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.io.File} object.
   */
  @Override
  public File copySurveyLog(String survey) {
    return logManager.copyLog(survey);
  }

  /**
   * <p>getSurveyLogs.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<SurveyLogEntry> getSurveyLogs(String survey) {
    return logManager.getSurveyLogs(survey);
  }

  /**
   * <p>getSurveyLogList.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.LinkedList} object.
   */
  @Override
  public LinkedList<SurveyLogAction> getSurveyLogList(String survey) {
    return logger.getList(survey);
  }

  /** {@inheritDoc} */
  @Override
  public List<String> getSurveyModels() {
    return modelManager.getModels();
  }

  /**
   * <p>getLog.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link quabedex.base.StringList} object.
   */
  @Override
  public StringList getLog(String survey) {
    return logger.getLogFile(survey);
  }

  /**
   * <p>getTextResource.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param name   a {@link java.lang.String} object.
   * @return a {@link quabedex.base.StringList} object.
   */
  @Override
  public StringList getTextResource(String survey, String name) {
    return myTextFileManager.getTextResource(survey, name);
  }

  /**
   * Wrapper for {@link #getTextResource(String, String)} with specified encoding
   *
   * @param survey   name of the survey
   * @param filename name of the file in survey dir
   * @param encoding the file's encoding
   * @return an instance of {@link StringList} with the content of the file
   * @see #getTextResource(String, String)
   */
  @Override
  public StringList getTextResource(String survey, String filename, String encoding) {
    return myTextFileManager.getTextResource(survey, filename, encoding);
  }

  /**
   * <p>gtcFileExists.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param filename    a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean gtcFileExists(String survey, String filename) {
    return exportDataManager.gtcFileExists(survey, filename);
  }

  /**
   * <p>textFileExists.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param name   a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean textFileExists(String survey, String name) {
    return myTextFileManager.textFileExists(survey, name);
  }

  @Override
  public Date textFileLastModified(String survey, String name) {
    return myTextFileManager.lastModified(survey, name);
  }

  @Override
  public InterviewDataObject getData(String survey, DataIdentifier identifier) {
    return myDataManager.getData(survey, identifier);
  }

  /**
   * <p>getData.</p>
   *
   * @param survey                a {@link java.lang.String} object.
   * @param respid                a {@link java.lang.String} object.
   * @param caseid                a {@link java.lang.String} object.
   * @param completed
   * @param keepFile
   * @param filename              a {@link java.lang.String} object.
   * @return a {@link quabedex.interview.InterviewDataObject} object.
   */
  @Override
  public InterviewDataObject getData(String survey, String respid, String caseid, boolean completed,
                                     boolean keepFile, String filename) {
    return getData(survey, respid, caseid, completed, keepFile, new LinkedList<>(), filename);
  }

  /**
   * @param survey                a {@link java.lang.String} object.
   * @param respid                a {@link java.lang.String} object.
   * @param caseid                a {@link java.lang.String} object.
   * @param completed
   * @param keepFile
   * @param messages             a {@link java.util.List} object.
   * @param filename                  a {@link java.lang.String} object.
   * @return a {@link quabedex.interview.InterviewDataObject} object.
   */
  @Override
  public InterviewDataObject getData(String survey, String respid, String caseid, boolean completed,
                                     boolean keepFile, List<String> messages, String filename) {
    return myDataManager.getData(survey, respid, caseid, completed, keepFile, messages, filename);
  }

  /**
   * <p>getData.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param caseid a {@link java.lang.String} object.
   * @return a {@link quabedex.interview.InterviewDataObject} object.
   */
  @Override
  public InterviewDataObject getData(String survey, String caseid) {
    return myDataManager.getData(survey, caseid);
  }

  /**
   * <p>getData.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param caseid a {@link java.lang.String} object.
   * @param completed  a boolean.
   * @return a {@link quabedex.interview.InterviewDataObject} object.
   */
  @Override
  public InterviewDataObject getData(String survey, String caseid, boolean completed) {
    return myDataManager.getData(survey, caseid, completed);
  }

  /** {@inheritDoc} */
  @Override
  public Pair<String, String> getCancelledList(String project, String respID) {
    return myDataManager.getFileList(project, respID, false);
  }

  /** {@inheritDoc} */
  @Override
  public LinkedList<QDataInfo> getCancelledList(String project) {
    return myDataManager.getCancelledList(project);
  }

  /** {@inheritDoc} */
  @Override
  public List<DataIdentifier> getCmplDIList(String project) {
    return myDataManager.getDIList(project, true);
  }

  /** {@inheritDoc} */
  @Override
  public List<DataIdentifier> getCnclDIList(String project) {
    return myDataManager.getDIList(project, false);
  }

  /** {@inheritDoc} */
  @Override
  public List<DataIdentifier> getDIList(String project) {
    return myDataManager.getDIList(project);
  }

  /** {@inheritDoc} */
  @Override
  public List<DataIdentifier> getDIList(String project, String respid) {
    return myDataManager.getDIList(project, new String[]{respid});
  }

  /** {@inheritDoc} */
  @Override
  public List<DataIdentifier> getDeletedDIList(String project) {
    return myDataManager.getDeletedDIList(project);
  }

  /** {@inheritDoc} */
  @Override
  public Map<String, DataIdentifier> getCmplDIMap(String project) {
    Map<String, DataIdentifier> result = new HashMap<>();

    List<DataIdentifier> dlist = myDataManager.getDIList(project, true);

    if (dlist != null && !dlist.isEmpty()) {
      for (DataIdentifier id : dlist) {
        result.put(id.lfd, id);
      }
    }

    return result;
  }

  /** {@inheritDoc} */
  @Override
  public Map<String, DataIdentifier> getCnclDIMap(String survey) {
    Map<String, DataIdentifier> result = new HashMap<>();

    List<DataIdentifier> dlist = myDataManager.getDIList(survey, false);

    if (dlist != null && !dlist.isEmpty()) {
      for (DataIdentifier id : dlist) {
        result.put(id.lfd, id);
      }
    }

    return result;
  }

  /**
   * <p>getDIMap.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.Map} object.
   */
  @Override
  public Map<String, DataIdentifier> getDIMap(String survey) {
    return getDIMap(survey, true);
  }

  /**
   * <p>getDIMap.</p>
   *
   * @param survey     a {@link java.lang.String} object.
   * @param useRespIds a boolean.
   * @return a {@link java.util.Map} object.
   */
  @Override
  public Map<String, DataIdentifier> getDIMap(String survey, boolean useRespIds) {
    Map<String, DataIdentifier> result = new HashMap<>();

    List<DataIdentifier> dlist = myDataManager.getDIList(survey);

    if (dlist != null && !dlist.isEmpty()) {
      for (DataIdentifier id : dlist) {
        if (useRespIds) result.put(id.respid, id);
        else result.put(id.lfd, id);
      }
    }

    return result;
  }

  /** {@inheritDoc} */
  @Override
  public void quotaDec(String survey, String... keys) {
    myQuotaManager.countQuota(survey, COUNT_DIRECTION.DEC, keys);
  }

  /** {@inheritDoc} */
  @Override
  public void quotaInc(String survey, String... keys) {
    myQuotaManager.countQuota(survey, COUNT_DIRECTION.INC, keys);
  }

  /**
   * <p>quotaValue.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param quota
   * @return a int.
   */
  @Override
  public int quotaValue(String survey, String quota) {
    return myQuotaManager.getValue(survey, quota);
  }

  /**
   * <p>quotaTarget.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param quota
   * @return a int.
   */
  @Override
  public int quotaTarget(String survey, String quota) {
    return myQuotaManager.getTarget(survey, quota);
  }

  private void toQuotaLog(String survey, Map<String, QuotaEntity> values, LoginID user, String prefix) {
    if (values == null || values.isEmpty()) return;

    StringBuilder sb = new StringBuilder();

    for (QuotaEntity entry : values.values()) {
      sb.append(String.format("[%s;%d;%d;%s]", entry.name, entry.current, entry.target, entry.desc));
    }

    addSurveyLog(LOGLEVEL.INFO, survey, String.format("%s by user %s: %s", prefix, user.getId(), sb));
  }

  /**
   * <p>changeQuota.</p>
   *
   * @param user   a {@link quabedex.html.server.login.LoginID} object.
   * @param survey a {@link java.lang.String} object.
   * @param quota  a {@link java.util.Map} object.
   */
  @Override
  public void changeQuota(LoginID user, String survey, Map<String, QuotaEntity> quota) {
    if (quota == null || quota.isEmpty()) return;

    myQuotaManager.changeQuota(survey, quota);

    toQuotaLog(survey, quota, user, "Quota changed");
  }

  /**
   * <p>addQuota.</p>
   *
   * @param user   a {@link quabedex.html.server.login.LoginID} object.
   * @param survey a {@link java.lang.String} object.
   * @param quota  a {@link java.util.Map} object.
   */
  @Override
  public void addQuota(LoginID user, String survey, Map<String, QuotaEntity> quota) {
    if (quota == null || quota.isEmpty()) return;
    myQuotaManager.addQuota(survey, quota);

    toQuotaLog(survey, quota, user, "Quota added");
  }

  /**
   * <p>deleteQuota.</p>
   *
   * @param user   a {@link quabedex.html.server.login.LoginID} object.
   * @param survey a {@link java.lang.String} object.
   * @param quota  a {@link quabedex.base.StringList} object.
   */
  @Override
  public void deleteQuota(LoginID user, String survey, StringList quota) {
    if (quota == null || quota.isEmpty()) return;

    myQuotaManager.deleteQuota(survey, quota);
    String[] qa = quota.getStrings();
    String nList = "";
    for (String s : qa) {
      if (!nList.isEmpty()) nList = nList.concat(";");
      nList = nList.concat(s);
    }
    addSurveyLog(LOGLEVEL.INFO, survey, String.format("Quota deleted by user %s: [%s]", user.getId(), nList));
  }

  /** {@inheritDoc} */
  @Override
  public LoginID checkLogin(String apiKey) {
    return myUserManager.checkLogin(apiKey);
  }

  /** {@inheritDoc} */
  @Override
  public LoginID checkLogin(String company, String username, String password) {
    return myUserManager.checkLogin(company, username, password);
  }

  /**
   * <p>getSurveyStatusProperties.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link quabedex.base.SurveyStatusProperties} object.
   */
  @Override
  public SurveyStatusProperties getSurveyStatusProperties(String survey) {
    SurveyStatusProperties sSP = myDataManager.getSurveyStatusProperties(survey);

    SurveySettings sSet = getSurveySettings(survey);

    if (sSet != null) sSP.status = sSet.getActive();

    return sSP;
  }

  /**
   * <p>writeText.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param name   a {@link java.lang.String} object.
   * @param data   a {@link quabedex.base.StringList} object.
   */
  @Override
  public void writeText(String survey, String name, StringList data) {
    myTextFileManager.writeText(survey, name, data);
  }

  /**
   * <p>getQuotaList.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.LinkedList} object.
   */
  @Override
  public LinkedList<QuotaEntity> getQuotaList(String survey) {
    return myQuotaManager.getQuotaList(survey, null);
  }

  /**
   * <p>getQuotaList.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param username
   * @return a {@link java.util.LinkedList} object.
   */
  @Override
  public LinkedList<QuotaEntity> getQuotaList(String survey, String username) {
    return myQuotaManager.getQuotaList(survey, username);
  }

  /**
   * <p>getTextFileList.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link quabedex.base.StringList} object.
   */
  @Override
  public StringList getTextFileList(String survey) {
    return myTextFileManager.getTextFileList(survey);
  }

  /**
   * <p>getLanguages.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<Language> getLanguages(String survey) {
    return myTextFileManager.getLanguages(survey);
  }

  /** {@inheritDoc} */
  @Override
  public boolean writeTextFile(String survey, String fileName, byte[] data) {
    return myTextFileManager.writeTextFile(survey, fileName, data);
  }

  /** {@inheritDoc} */
  @Override
  public boolean writeTextFile(String survey, String fileName, StringList data, String encoding) {
    return myTextFileManager.writeTextFile(survey, fileName, data, encoding);
  }

  /** {@inheritDoc} */
  @Override
  public boolean writeTextFile(String survey, String fileName, InputStream data) {
    return myTextFileManager.writeTextFile(survey, fileName, data);
  }

  /** {@inheritDoc} */
  @Override
  public List<Feedback> getAllFeedback(String survey) {
    return myFeedbackManager.getAll(survey);
  }

  /** {@inheritDoc} */
  @Override
  public boolean editFeedback(String survey, long id, boolean read, String remark) {
    return myFeedbackManager.editFeedback(survey, id, read, remark);
  }

  /**
   * <p>streamFeedbackScreenshot.</p>
   *
   * @param survey   a {@link java.lang.String} object.
   * @param filename a {@link java.lang.String} object.
   * @param out      a {@link OutputStream} object.
   * @return a boolean.
   */
  @Override
  public boolean streamFeedbackScreenshot(String survey, String filename, OutputStream out) {
    return myFeedbackManager.getScreenshot(survey, filename, out);
  }


  /**
   * <p>writeFeedback.</p>
   *
   * @param feedback a {@link Feedback} object.
   * @param in       a {@link InputStream} object.
   * @return a boolean.
   */
  @Override
  public boolean writeFeedback(Feedback feedback, InputStream in) {
    return myFeedbackManager.writeFeedback(feedback, in);
  }

  /**
   * <p>writeUsageToConfig.</p>
   *
   * @param usage a {@link de.jalvivan.q.usage.model.Company} object.
   * @return a boolean.
   */
  @Override
  public boolean writeUsageToConfig(Company usage) {
    return myUsageManager.writeUsageToCfg(usage);
  }

  /**
   * <p>sendUsageFromConfig.</p>
   *
   * @param url a {@link java.lang.String} object.
   */
  @Override
  public void sendUsageFromConfig(String url) {
    myUsageManager.sendUsageFromConfig(url);
  }

  /**
   * <p>getMediaRoot.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.lang.String} object.
   */
  @Override
  public String getMediaRoot(String survey) {
    return mediaFileManager.getMediaRoot(survey);
  }

  /**
   * <p>getMediaFileList.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link quabedex.base.StringList} object.
   */
  @Override
  public StringList getMediaFileList(String survey) {
    return mediaFileManager.getMediaFileList(survey);
  }

  /**
   * <p>writeMediaFile.</p>
   *
   * @param survey   a {@link java.lang.String} object.
   * @param filename a {@link java.lang.String} object.
   * @param content  an array of bytes.
   */
  @Override
  public void writeMediaFile(String survey, String filename, byte[] content) throws IOException {
    mediaFileManager.writeMediaFile(survey, filename, content);
  }

  /** {@inheritDoc} */
  @Override
  public boolean createSurvey(String survey, String label, String sample, LoginID user) {
    boolean created = modelManager.createSurvey(survey, sample);

    if (created) {
      SurveySettings surveySettings = getSurveySettings(survey);
      if (surveySettings != null) {
        surveySettings.setTitle(label);
        surveySettings.getAccess()
                      .add(user.getId());
        setSurveySettings(survey, surveySettings);
      }
    }

    return created;
  }

  /**
   * <p>addPreloads.</p>
   *
   * @param input    Input stream of the file.
   * @param survey   a {@link java.lang.String} object.
   * @param overridePasswords    a boolean.
   * @param overrideModes   a boolean.
   * @return a {@link IDUploadResult} object.
   */
  @Override
  public IDUploadResult addPreloads(InputStream input, String survey, boolean overridePasswords, boolean overrideModes) {
    return fileIdManager.addPreloads(input, survey, overridePasswords, overrideModes);
  }

  /**
   * <p>addPreloads.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param header an array of {@link java.lang.String} objects.
   * @param preloads  a {@link java.util.Map} object.
   * @param preloadStart  a int.
   * @return a {@link IDUploadResult} object.
   */
  @Override
  public IDUploadResult addPreloads(String survey, String[] header, Map<String, String[]> preloads, int preloadStart) {
    return myPredefManager.addPreloads(survey, header, preloads, preloadStart);
  }

  /** {@inheritDoc} */
  @Override
  public boolean changePreload(String survey, String respid, Map<String, String> updateData) {
    Map<String, Map<String, String>> bulkUpdate = new HashMap<>();
    bulkUpdate.put(respid, updateData);
    return myPredefManager.changePreloads(survey, bulkUpdate);
  }

  /** {@inheritDoc} */
  @Override
  public boolean changePreloads(String survey, Map<String, Map<String, String>> updateData) {
    return myPredefManager.changePreloads(survey, updateData);
  }

  /**
   * <p>clearPreloads.</p>
   *
   * @param survey a {@link java.lang.String} object.
   */
  @Override
  public void clearPreloads(String survey) {
    myPredefManager.clearPreloads(survey);
  }

  /** {@inheritDoc} */
  @Override
  public boolean removePreloads(String survey, Set<String> respidsToRemove) {
    return myPredefManager.removePreloads(survey, respidsToRemove);
  }

  /**
   * <p>addRespID.</p>
   *
   * @param idList a {@link java.util.List} object.
   * @param survey a {@link java.lang.String} object.
   * @param multi a boolean.
   * @return a {@link IDUploadResult} object.
   */
  @Override
  public IDUploadResult addRespID(List<IDEntry> idList, String survey, boolean multi) {
    return addRespID(idList, survey, multi, false, false);
  }

  @Override
  public IDUploadResult addRespID(List<IDEntry> idList, String survey, boolean multi,
                                  boolean overridePasswords, boolean overrideModes) {
    return fileIdManager.addIDList(idList, survey, multi, overridePasswords, overrideModes);
  }

  /**
   * <p>clearRespID.</p>
   *
   * @param survey a {@link java.lang.String} object.
   */
  @Override
  public void clearRespID(String survey) {
    fileIdManager.clearIDList(survey);
  }

  /** {@inheritDoc} */
  @Override
  public boolean removeID(String survey, String respID, boolean multi) {
    return fileIdManager.remove(survey, respID, multi);
  }

  /**
   * <p>changeIDInterviewer.</p>
   *
   * @param survey   a {@link java.lang.String} object.
   * @param respid   a {@link java.lang.String} object.
   * @param interviewer a {@link java.lang.String} object.
   * @return a boolean.
   */
  public boolean changeIDInterviewer(String survey, String respid, String interviewer) {
    return fileIdManager.changeInterviewer(survey, respid, interviewer);
  }

  /**
   * <p>changeIDInterviewers.</p>
   *
   * @param survey      a {@link java.lang.String} object.
   * @param respId2Interviewer a {@link java.util.Map} object.
   * @return a boolean.
   */
  @Override
  public boolean changeIDInterviewers(String survey, Map<String, String> respId2Interviewer) {
    return fileIdManager.changeInterviewers(survey, respId2Interviewer);
  }

  /**
   * <p>changeIDMixedMode.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param respid a {@link java.lang.String} object.
   * @param mode   a {@link MIXEDMODE} object.
   * @return a boolean.
   */
  @Override
  public boolean changeIDMixedMode(String survey, String respid, MIXEDMODE mode) {
    return fileIdManager.changeMixedMode(survey, respid, mode);
  }

  /** {@inheritDoc} */
  @Override
  public boolean changeIDMixedModes(String survey, Map<String, MIXEDMODE> tuples) {
    return fileIdManager.changeMixedModes(survey, tuples);
  }

  /**
   * <p>changeIDPassword.</p>
   *
   * @param survey   a {@link java.lang.String} object.
   * @param respid   a {@link java.lang.String} object.
   * @param password a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean changeIDPassword(String survey, String respid, String password) {
    return fileIdManager.changePassword(survey, respid, password);
  }

  /**
   * <p>changeIDState.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param respid a {@link java.lang.String} object.
   * @param state  a {@link IDSTATE} object.
   * @return a boolean.
   */
  @Override
  public boolean changeIDState(String survey, String respid, IDSTATE state) {
    return fileIdManager.changeState(survey, respid, state);
  }

  /** {@inheritDoc} */
  @Override
  public EntryChangeResult changeID(String survey, String respid, IDSTATE state, String password,
                                    MIXEDMODE mixedMode, String interviewer) {
    return fileIdManager.change(survey, respid, state, password, mixedMode, interviewer);
  }

  /** {@inheritDoc} */
  @Override
  public boolean checkIDPassword(String project, String respId, String password) {
    return fileIdManager.checkIDPassword(project, respId, password);
  }

  /**
   * <p>zipSurvey.</p>
   *
   * @param project a {@link java.lang.String} object.
   * @param folder  a {@link java.lang.String} object.
   * @param media   a boolean.
   * @return a {@link File} object.
   */
  @Override
  public File zipSurvey(String project, String folder, boolean media) {
    return zipSurvey(project, folder, true, ".zip", media);
  }

  /**
   * <p>Method zipSurvey.</p>
   *
   * @param survey       a {@link java.lang.String} object.
   * @param folder       a {@link java.lang.String} object.
   * @param addTimestamp whether the zip name gets a timestamp.
   * @param zipExt       a {@link java.lang.String} object.
   * @param media        whether the media folder is added.
   * @return a {@link java.io.File} object.
   */
  @Override
  public File zipSurvey(String survey, String folder, boolean addTimestamp, String zipExt, boolean media) {
    if (folder == null) return null;

    File folderObj = new File(folder);

    if (!folderObj.exists() && !folderObj.mkdirs()) return null;

    File zip;
    if (addTimestamp) {
      QDate d2 = new QDate();
      zip = new File(folder + "/" + survey + "_" + d2.filenameString() + zipExt);
    } else {
      zip = new File(folder + "/" + survey + zipExt);
    }

    return createSurveyZip(zip, survey, new AllFileFilter(), media);
  }

  /**
   * <p>removeLog.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param file   a {@link java.lang.String} object.
   */
  @Override
  public void removeLog(String survey, String file) {
    List<String> list = new LinkedList<>();
    list.add(file);
    logger.setDeleted(survey, list, true);
  }

  /**
   * <p>recoverLog.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param file   a {@link java.lang.String} object.
   */
  @Override
  public void recoverLog(String survey, String file) {
    List<String> list = new LinkedList<>();
    list.add(file);
    logger.setDeleted(survey, list, false);
  }

  /**
   * <p>copyText2DownloadTmpFile.</p>
   *
   * @param text a {@link java.io.File} object.
   * @return a {@link java.io.File} object.
   */
  @Override
  public File copyText2DownloadTmpFile(File text) {
    return myTextFileManager.copy2DownloadTmpFile(text);
  }

  /**
   * <p>copyGtc2DownloadTmpFile.</p>
   *
   * @param gtc a {@link java.io.File} object.
   * @return a {@link java.io.File} object.
   */
  @Override
  public File copyGtc2DownloadTmpFile(File gtc) {
    return exportDataManager.copy2DownloadTmpFile(gtc);
  }

  /**
   * <p>countQuota.</p>
   *
   * @param user    a {@link quabedex.html.server.login.LoginID} object.
   * @param project a {@link java.lang.String} object.
   */
  @Override
  public void countQuota(LoginID user, String project) {
    myQuotaManager.recountAll(project);
    addSurveyLog(LOGLEVEL.INFO, project, String.format("Quota recounted by user %s", user.getId()));
  }

  /**
   * <p>resetQuota.</p>
   *
   * @param user    a {@link quabedex.html.server.login.LoginID} object.
   * @param project a {@link java.lang.String} object.
   */
  @Override
  public void resetQuota(LoginID user, String project) {
    myQuotaManager.resetSurvey(project);
    addSurveyLog(LOGLEVEL.INFO, project, String.format("Quota reset by user %s", user.getId()));
  }

  /**
   * <p>moveLogs2sentdata.</p>
   *
   * @param project a {@link java.lang.String} object.
   */
  @Override
  public void moveLogs2sentdata(String project, String lfd, String logname) {
    logManager.moveLogs2sentdata(project, lfd, logname);
  }

  /**
   * <p>resetLogfiles.</p>
   *
   * @param project a {@link java.lang.String} object.
   */
  @Override
  public void resetLogfiles(String project) {
    logManager.resetLogfiles(project);
  }

  /**
   * <p>resetSurvey.</p>
   *
   * @param user    a {@link quabedex.html.server.login.LoginID} object.
   * @param project a {@link java.lang.String} object.
   */
  @Override
  public void resetSurvey(LoginID user, String project) {
    addSurveyLog(LOGLEVEL.INFO, project, String.format("Survey reset by user %s", user.getId()));
    myQuotaManager.resetSurvey(project);
    myDataManager.resetSurvey(project);
    logger.resetSurvey(project);
    fileIdManager.reset(project);
    exportDataManager.reset(project, new LinkedList<>());
    exportDataManager.deleteOpenMediaExportTags(project);

    FileTools.deleteRecursively(getDeletedDataRoot(project));
    FileTools.deleteRecursively(getNoDataRoot(project));
    FileTools.deleteRecursively(getCapturedMediaRoot(project, MEDIA_TYPE.all).getParentFile());

    if (ConfigStuff.isServerVersion()) server.getDatabaseAccess()
                                             .resetLogfiles(project);
    else resetLogfiles(project);
  }

  /** {@inheritDoc} */
  @Override
  public void deleteSurvey(String project) {
    fileIdManager.deleteSurvey(project);
    mediaFileManager.deleteSurvey(project);
  }

  @Override
  public List<String> getCasesByRespid(String project, String respid) {
    List<String> retval = new LinkedList<>();
    if (StringTools.anyNullOrEmpty(project, respid)) return retval;

    List<String> rlist = new LinkedList<>();
    rlist.add(respid);

    Map<String, List<String>> caseIds = myDataManager.findCaseidsByRespid(project, rlist);

    if (caseIds.containsKey(respid)) retval = caseIds.get(respid);

    return retval;
  }

  @Override
  public DeleteCasesPage deleteCasesByRespid(LoginID user, String project, List<String> query) {
    DeleteCasesPage dcPage = new DeleteCasesPage();
    if (StringTools.nullOrEmpty(project) || query == null || query.isEmpty()) {
      dcPage.setMsg(Resources.getResourceString("ERR_BAD_REQUEST"));
      return dcPage;
    }

    if (!surveyExists(project)) {
      dcPage.setMsg(Resources.getResourceString("ERR_SURVEY_NEXISTS"));
      return dcPage;
    }

    Set<String> currentIDs = server.getActiveSingleIds(project);

    if (currentIDs == null) currentIDs = new HashSet<>();

    dcPage.setSuccess(true);

    List<String> queryLabels = new LinkedList<>();

    for (String respID : query) {
      if (currentIDs.contains(respID)) dcPage.addFailed(respID);
      else queryLabels.add(respID);
    }

    Map<String, List<String>> caseIds = myDataManager.findCaseidsByRespid(project, queryLabels);

    for (String respid : queryLabels) {
      if (!caseIds.containsKey(respid)) {
        dcPage.addUnknown(respid);
      }
    }

    for (String respid : caseIds.keySet()) {
      for (String cid : caseIds.get(respid)) {
        if (deleteData(project, cid, respid)) {
          dcPage.addDeleted(respid);
          addSurveyLog(LOGLEVEL.INFO, project, String.format("Case %s deleted by %s", cid, user.getId()));
        }
        else dcPage.addFailed(respid);
      }
    }

    if (!dcPage.getFailed().isEmpty()) dcPage.setMsg(Resources.getResourceString("ERR_DELETE_CASE"));

    return dcPage;
  }

  private boolean deleteData(String project, String caseid, String respid, boolean backup) {
    InterviewDataObject ido = getData(project, caseid);

    boolean fRenamed = myDataManager.deleteData(ido, backup);

    if (!fRenamed && server.getLicense()
                           .isLicensed()) return false;

    IResourceAccess iobj = server.getIdAccess(project);

    if (ido != null) quotaDec(project, ido.getCQuota()
                                        .toArray(new String[0]));

    removeLog(project, caseid);
    if (!backup) {
      if (ConfigStuff.isServerVersion()) server.getDatabaseAccess()
                                               .removeFromLogfiles(project, respid, caseid);
      else removeFromLogfiles(project, respid, caseid);
    }

    deleteCapturedMediaFiles(project, MEDIA_TYPE.all, caseid, true);
    iobj.changeIDState(project, respid, IDSTATE.fresh);

    removeCapiUpload(new UploadEntry(project, caseid));

    String iv = getIdInterviewer(project, respid);
    if (StringTools.notNullOrEmpty(iv)) removeFromCapiDataAtClient(null, project, iv, caseid);

    return true;
  }

  /** {@inheritDoc} */
  @Override
  public boolean deleteData(String survey, String caseid, String respid) {
    return deleteData(survey, caseid, respid, true);
  }

  /** {@inheritDoc} */
  @Override
  public boolean recoverData(String survey, String caseid) {
    return myDataManager.recoverData(survey, caseid);
  }

  /**
   * <p>resetData.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param caseid a {@link java.lang.String} object.
   * @param respid a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean resetData(String survey, String caseid, String respid) {
    return deleteData(survey, caseid, respid, false);
  }

  /** {@inheritDoc} */
  @Override
  public boolean updateData(InterviewDataObject data) {
    return myDataManager.updateData(data);
  }

  /**
   * <p>checkListFile.</p>
   *
   * @param project a {@link java.lang.String} object.
   * @param name    a {@link java.lang.String} object.
   * @param id      a int.
   * @return a boolean.
   */
  @Override
  public boolean checkListFile(String project, String name, int id) {
    boolean result = false;

    try {
      String s2 = surveyRoot + "/" + project + "/text/" + name;
      File dict = new File(s2);
      if (isInSurveyFolder(project, dict) && dict.exists()) {
        try (BufferedReader dictReader = new BufferedReader(new FileReader(s2))) {
          String zeile;
          while ((zeile = dictReader.readLine()) != null) {
            if (id == ParserTools.parseInt(zeile)) {
              result = true;
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      log.println(e);
    }
    return result;
  }

  /**
   * <p>deleteText.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param name   a {@link java.lang.String} object.
   */
  @Override
  public void deleteText(String survey, String name) {
    myTextFileManager.deleteText(survey, name);
  }

  /**
   * <p>getPreload.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param id     a {@link java.lang.String} object.
   * @return a {@link Map} object.
   */
  @Override
  public Map<String, String> getPreload(String survey, String id) {
    return myPredefManager.getPreload(survey, id);
  }

  /** {@inheritDoc} */
  @Override
  public Map<String, Map<String, String>> getPreloads(String survey, Set<String> respids) {
    return myPredefManager.getPreloads(survey, respids);
  }

  /**
   * <p>getPreloadHeader.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return an array of {@link java.lang.String} objects.
   */
  @Override
  public String[] getPreloadHeader(String survey) {
    return myPredefManager.getPreloadHeader(survey);
  }

  /**
   * <p>checkPredefData.</p>
   *
   * @param ido    a {@link quabedex.interview.InterviewDocument} object.
   * @param survey a {@link java.lang.String} object.
   * @param filename  a {@link java.lang.String} object.
   */
  @Override
  public void checkPredefData(quabedex.interview.InterviewDocument ido, String survey, String filename) {
    myPredefManager.checkFile(ido, survey, filename);
  }

  /**
   * <p>getPredefData.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param filename a {@link java.lang.String} object.
   * @param subfolder a {@link java.lang.String} object.
   * @param idValue  a {@link java.lang.String} object.
   * @return a {@link java.util.Map} object.
   */
  @Override
  public Map<String, String> getPredefData(String survey, String filename, String subfolder, String idValue) {
    return myPredefManager.getEntry(survey, idValue, filename, subfolder);
  }

  /**
   * <p>getDictVarValue.</p>
   *
   * @param project a {@link java.lang.String} object.
   * @param dict    a {@link java.lang.String} object.
   * @param dVal    a double.
   * @return a {@link java.lang.String} object.
   */
  @Override
  public String getDictVarValue(String project, String dict, double dVal) {
    String result = "";
    String s2 = surveyRoot + "/" + project + "/text/" + dict;
    File dicti = new File(s2);
    if (isInSurveyFolder(project, dicti) && dicti.exists()) {
      try (BufferedReader dictReader = new BufferedReader(new FileReader(s2))) {
        String zeile;
        while ((zeile = dictReader.readLine()) != null) {
          String[] part = StringUtils.split(zeile, " ");
          if (part.length == 2) {
            if (ParserTools.isValidFloat(part[0])) {

              if (ConditionNode.equals(Double.parseDouble(part[0]), dVal)) {
                result = part[1];
                break;
              }
            }
          }
        }
      } catch (Exception e) {
        log.println(e);
      }
    }
    return result;
  }

  /**
   * <p>getAssignedTabFile.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param id     a {@link java.lang.String} object.
   * @return a {@link java.io.File} object.
   */
  @Override
  public File getAssignedTabFile(String survey, String id) {
    String name = reportingManager.getReportingUserFilter(survey, id).getTabfile();
    return getFileObject(surveyRoot, survey, "gtc", name);
  }

  @Override
  public List<LoginID> getAssignedUsers(String survey) {
    return getAssignedUsers(survey, null);
  }

  @Override
  public List<LoginID> getAssignedUsers(String survey, USERROLE role) {
    SurveySettings sSet = getSurveySettings(survey);
    if (sSet == null) return new LinkedList<>();

    List<String> access = sSet.getAccess();

    return getUserList().stream()
                        .filter(o -> {
                          boolean retval = access.contains(o.getId());

                          if (role != null) {
                            if (retval && o.getRole() == role) retval = true;
                            else retval = false;
                          }

                          return retval;
                        })
                        .collect(Collectors.toList());
  }

  /**
   * <p>addGtcFile.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param source     a {@link InputStream} object.
   * @param name
   * @return a boolean.
   */
  @Override
  public boolean addGtcFile(String survey, InputStream source, String name) {
    return exportDataManager.addGtcFile(survey, source, name);
  }

  /**
   * <p>getGtcFiles.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<File> getGtcFiles(String survey) {
    return getGtcFiles(survey, null);
  }

  /**
   * <p>getGtcFiles.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param filter a {@link java.io.FilenameFilter} object.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<File> getGtcFiles(String survey, FilenameFilter filter) {
    return exportDataManager.getFiles(survey, filter);
  }

  /**
   * <p>getNoDataCount.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a int.
   */
  @Override
  public int getNoDataCount(String survey) {
    return myDataManager.getNoDataFileNames(survey)
                        .size();
  }

  /**
   * <p>getScriptFileNames.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<String> getScriptFileNames(String survey) {
    Path textPath = Paths.get(surveyRoot + "/" + survey + "/text");

    if (Files.exists(textPath)) {
      try (Stream<Path> textFiles = Files.list(textPath)) {
        return textFiles.filter(e -> FilenameUtils.isExtension(e.getFileName()
                                                                .toString(), "q", "qp", "lrs", "lrsp"))
                        .map(e -> e.getFileName()
                                   .toString())
                        .collect(Collectors.toList());
      } catch (IOException e) {
        addServerLog(LOGLEVEL.ERROR, e.getMessage());
      }
    }

    return Collections.emptyList();
  }

  /** {@inheritDoc} */
  @Override
  public void addCapiUpload(UploadEntry upload) {
    myCfgManager.addCapiUpload(upload);
  }

  /**
   * <p>removeCapiUpload.</p>
   *
   * @param upload a {@link de.jalvivan.q.capi.model.UploadEntry} object.
   */
  @Override
  public void removeCapiUpload(UploadEntry upload) {
    myCfgManager.removeCapiUpload(upload);
  }

  /**
   * <p>getCapiUploads.</p>
   *
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<UploadEntry> getCapiUploads() {
    return myCfgManager.getCapiUploads();
  }

  /**
   * <p>getCapiUploads.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<UploadEntry> getCapiUploads(String survey) {
    return myCfgManager.getCapiUploads(survey);
  }

  /** {@inheritDoc} */
  @Override
  public Set<String> getCapiDataAtClient(String survey, String user) {
    return capiManager.getCapiDataAtClient(survey, user);
  }

  @Override
  public void addToCapiDataAtClient(String survey, String user, String... ids) {
    capiManager.addToCapiDataAtClient(survey, user, ids);
  }

  /** {@inheritDoc} */
  @Override
  public void removeFromCapiDataAtClient(LoginID operator, String survey, String user, String... caseids) {
    capiManager.removeFromCapiDataAtClient(operator, survey, user, caseids);
  }

  /**
   * <p>printActionLog.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param outstr a {@link java.lang.String} object.
   */
  @Override
  public void printActionLog(String survey, String outstr) {
    actionLogPrinter.print(survey, outstr);
  }

  /**
   * <p>getUserList.</p>
   *
   * @return a {@link java.util.LinkedList} object.
   */
  @Override
  public LinkedList<LoginID> getUserList() {
    return myUserManager.getUserList();
  }

  /**
   * <p>deleteUser.</p>
   *
   * @param login a {@link java.lang.String} object.
   */
  @Override
  public void deleteUser(String login) {
    myUserManager.deleteUser(login);
  }

  /**
   * <p>addUser.</p>
   *
   * @param lid a {@link quabedex.html.server.login.LoginID} object.
   * @return a {@link java.lang.String} object.
   */
  @Override
  public String addUser(LoginID lid) {
    return myUserManager.addUser(lid);
  }

  /**
   * <p>getLoginID.</p>
   *
   * @param login a {@link java.lang.String} object.
   * @return a {@link quabedex.html.server.login.LoginID} object.
   */
  @Override
  public LoginID getLoginID(String login) {
    return myUserManager.getLoginID(login);
  }

  /** {@inheritDoc} */
  @Override
  public String getTestLfd(String survey) {
    return fileIdManager.getTestLfd(survey);
  }

  /**
   * <p>getTestLfd.</p>
   *
   * @param survey       a {@link java.lang.String} object.
   * @param surveySettings
   * @return a {@link java.lang.String} object.
   */
  @Override
  public String getTestLfd(String survey, SurveySettings surveySettings) {
    return fileIdManager.getTestLfd(survey, surveySettings);
  }

  /**
   * <p>startSurvey.</p>
   *
   * @param survey     a {@link java.lang.String} object.
   * @param idRequest
   */
  @Override
  public void startSurvey(String survey, IDRequest idRequest) {
    fileIdManager.startSurvey(survey, idRequest);
  }

  /**
   * <p>finished.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param respID a {@link java.lang.String} object.
   * @param finished   a boolean.
   */
  @Override
  public void idFinished(String survey, String respID, boolean finished) {
    fileIdManager.idFinished(survey, respID, finished);
  }

  /**
   * <p>resume.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param respID a {@link java.lang.String} object.
   */
  @Override
  public void idResume(String survey, String respID) {
    fileIdManager.idResume(survey, respID);
  }

  /**
   * <p>getId.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param respID a {@link java.lang.String} object.
   * @param multi a boolean.
   */
  @Override
  public IDEntry getId(String survey, String respID, boolean multi) {
    return fileIdManager.getId(survey, respID, multi);
  }

  /** {@inheritDoc} */
  @Override
  public List<IDEntry> getIds(String survey, DataTablesRequest request) {
    return fileIdManager.getIds(survey, request);
  }

  /** {@inheritDoc} */
  @Override
  public IDSTATE getIdState(String survey, String respID) {
    IDEntry id = fileIdManager.getId(survey, respID, false);
    return id == null ? IDSTATE.undef : id.getState();
  }

  /** {@inheritDoc} */
  @Override
  public MIXEDMODE getIdMixedMode(String survey, String respID) {
    IDEntry id = fileIdManager.getId(survey, respID, false);
    return id == null ? MIXEDMODE.undef : id.getMode();
  }

  /** {@inheritDoc} */
  @Override
  public String getIdInterviewer(String survey, String respID) {
    IDEntry id = fileIdManager.getId(survey, respID, false);
    return id == null ? null : id.getInterviewer();
  }

  /**
   * <p>getIdPassword.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param rid    a {@link java.lang.String} object.
   * @return a {@link java.lang.String} object.
   */
  @Override
  public String getIdPassword(String survey, String rid) {
    IDEntry id = fileIdManager.getId(survey, rid, false);
    return id == null ? null : id.getPassword();
  }

  /** {@inheritDoc} */
  @Override
  public List<IDEntry> getIdList(String survey, boolean multi) {
    return fileIdManager.getIdsAsList(survey, multi);
  }

  /**
   * <p>getFullIdList.</p>
   *
   * @param survey    a {@link java.lang.String} object.
   * @param multi a boolean.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<IDEntry> getFullIdList(String survey, boolean multi) {
    return fileIdManager.getFullIdList(survey);
  }

  /**
   * <p>genAlphaRespID.</p>
   *
   * @param survey     a {@link java.lang.String} object.
   * @param countToGen a int.
   * @param length     a int.
   * @param distance   a int.
   * @return a {@link IDUploadResult} object.
   */
  @Override
  public IDUploadResult genAlphaRespID(String survey, int countToGen, int length, int distance) {
    return fileIdManager.genAlphaRespID(survey, countToGen, length, distance);
  }

  /** {@inheritDoc} */
  @Override
  public IDUploadResult genNumericRespID(String survey, int countToGen, long from, long to, int distance) {
    return fileIdManager.genNumericRespID(survey, countToGen, from, to, distance);
  }

  /**
   * <p>getQuotaRestrict.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link quabedex.base.StringList} object.
   */
  @Override
  public StringList getQuotaRestrict(String survey) throws IOException {
    String qsrFileName = surveyRoot + "/" + survey + "/" + "qsr.lst";
    File qsrFile = new File(qsrFileName);
    StringList qsr = null;
    if (qsrFile.exists()) {
      qsr = new StringList();
      qsr.loadFromFile(qsrFileName, null);
    }
    return qsr;
  }

  /**
   * <p>getDataFileList.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param withBrk
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<DataFile> getDataFileList(String survey, boolean withBrk) throws IOException {
    return myDataManager.getDataFileList(survey, withBrk);
  }

  /**
   * <p>getDataZip.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param caseid a {@link java.lang.String} object.
   * @param filesToDelete
   * @return a {@link java.io.File} object.
   */
  @Override
  public File getDataZip(String survey, String caseid, List<File> filesToDelete) {
    return myDataManager.getDataZip(survey, caseid, filesToDelete);
  }

  /**
   * <p>unzipCapiData.</p>
   *
   * @param survey        a {@link java.lang.String} object.
   * @param respid
   * @param caseid
   * @param zip           the zipped up file
   * @return a {@link quabedex.base.json.model.DefaultResponse} object.
   */
  @Override
  public DefaultResponse unzipCapiData(String survey, String respid, String caseid, File zip) {
    CAPI_INTERVIEW_MODE capimode = getSurveySettings(survey).getCapiMode();

    boolean sampleOnline = capimode == CAPI_INTERVIEW_MODE.sample;

    MIXEDMODE mixedmode = MIXEDMODE.undef;
    if (StringTools.notNullOrEmpty(respid)) {
      mixedmode = getIdMixedMode(survey, respid);
    }
    String icn = getIdInterviewer(survey, respid);


    DefaultResponse unzipResult =
            myDataManager.unzipCapiData(survey, respid, caseid, zip, sampleOnline && mixedmode == MIXEDMODE.CAPI);
    if (unzipResult.isSuccess()) {
      addSurveyLog(LOGLEVEL.INFO, survey, String.format("Data extraction successful: %s", zip.getAbsolutePath()));

      if (sampleOnline && StringTools.notNullOrEmpty(icn)) {
        addSurveyLog(LOGLEVEL.INFO, survey, String.format("Removed from clients cache: %s-%s", icn, caseid));
        removeFromCapiDataAtClient(null, survey, icn, caseid);
      }

      InterviewDataObject ido = getData(survey, caseid);

      server.addCapiLogs(survey, caseid, ido);

      if (sampleOnline && ido != null) {
        addSurveyLog(LOGLEVEL.INFO, survey, String.format("Changing MixedMode to CAWI: %s", caseid));
        if (!changeIDMixedMode(survey, ido.getRespID(), MIXEDMODE.CAWI)) {
          addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Couldn't set MixedMode to CAWI (respid:%s)", respid));
        }
      }

      if (ido != null && ido.sendInfomailOnUpload()) {
        String[] defs = ido.getDefines() == null ? new String[0] : ido.getDefines()
                                                                      .trim()
                                                                      .split("\\s+");
        String wl = ido.getWhitelist();

        HTMLMainFrame hmf = server.getDummyInterview(null, survey, caseid, defs, wl, false);

        if (hmf != null && hmf.getInterviewDocument() != null) {
          InterviewDocument ivd = hmf.getInterviewDocument();
          try {
            ivd.loadData(ido, null);
            addSurveyLog(LOGLEVEL.INFO, survey, String.format("Sending infomail: %s", caseid));
            ivd.sendInfomail();
            ido.setInfomailSentTs(((SingleValueVariable) ivd.getVariableWithoutCheck(SYSVARS._infomailsentts.name())).getValueString());
          } catch (Exception e) {
            ivd.writeErrorLog("Couldn't load received CAPI dataset to send infomail");
          }

        } else {
          addSurveyLog(LOGLEVEL.ERROR, survey, "Couldn't create dummy interview to send " +
                                                               "infomail on upload");
        }

        addSurveyLog(LOGLEVEL.INFO, survey, "Removing infomail flag");
        ido.sendInfomailOnUpload(false);

        addUploadDateVar(ido);

        updateData(ido);
      }
      return new DefaultResponse.Success();
    }
    addSurveyLog(LOGLEVEL.INFO, survey, String.format("Unzipping failed: %s", zip.getAbsolutePath()));
    return unzipResult;
  }

  private void addUploadDateVar(InterviewDataObject ido) {
    ido.addVariable(new DataEntity("uploadDate", String.valueOf(new Date().getTime())));
  }

  /** {@inheritDoc} */
  @Override
  public File getFileByDataFile(String project, DataFile dataFile) {
    return getFileByDataFilename(project, dataFile.name);
  }

  /** {@inheritDoc} */
  @Override
  public File getFileByDataFilename(String project, String filename) {
    return new File(getProjectRoot(project).getAbsolutePath() + "/" + filename);
  }

  /** {@inheritDoc} */
  @Override
  public File getFileByCapturedMediaFilename(String project, String filename) {
    return getFileObject(getProjectRoot(project).getAbsolutePath(), "captured_media", filename);
  }

  /**
   * <p>writeDataFile.</p>
   *
   * @param survey   a {@link java.lang.String} object.
   * @param filename a {@link java.lang.String} object.
   * @param content  a {@link java.lang.String} object.
   * @throws java.lang.Exception if any.
   */
  @Override
  public void writeDataFile(String survey, String filename, String content) throws Exception {
    String outfile = surveyRoot + "/" + survey + "/" + filename;

    File ziparchive = new File(outfile);
    if (!isInSurveyFolder(survey, ziparchive)) throw new IOException("Invalid file name: " + filename);
    if (ziparchive.exists()) ziparchive.delete();

    try (OutputStream output = Files.newOutputStream(Paths.get(outfile))) {
      output.write(content.getBytes());
    }
  }


  /** {@inheritDoc} */
  @Override
  public File dbTable2CsvInFile(InterviewDocument document, Integer dbId, String tablename, List<String> errorOrLog) {
    if (dbId == null) {
      errorOrLog.add("Invalid request.");
      return null;
    }

    String dbcSystemName = document.getDbNameById(dbId);
    if (StringTools.anyNullOrEmpty(dbcSystemName, tablename)) {
      errorOrLog.add("Invalid request.");
      return null;
    }

    if (!document.getDbTables()
            .get(dbId)
            .contains(tablename)) {
      errorOrLog.add("DB table not found.");
      return null;
    }

    return myDbManager.dbTable2CsvInFile(document, dbcSystemName, tablename, errorOrLog);
  }


  /**
   * <p>getIAddresses.</p>
   *
   * @param survey   a {@link java.lang.String} object.
   * @param document      a {@link quabedex.interview.InterviewDocument} object.
   * @param errorOrLog
   * @return a {@link java.io.File} object.
   */
  @Override
  public File getIAddresses(String survey, InterviewDocument document, List<String> errorOrLog) {
    if (document == null) {
      errorOrLog.add("Unknown interview: " + survey);
      return null;
    }

    if (StringTools.nullOrEmpty(survey)) {
      errorOrLog.add("Request missing paramerter: survey");
      return null;
    }

    DatabaseConnection iaDBC = document.getDatabaseConnection("DBC_IA");

    if (iaDBC == null) {
      errorOrLog.add("Survey " + survey + " missing DatabaseConnection");
      return null;
    }

    String tableName = iaDBC.getTableName();

    return myDbManager.getIAddresses(survey, tableName, document, errorOrLog);
  }

  /** {@inheritDoc} */
  @Override
  public void deleteCapturedMediaFiles(String survey, MEDIA_TYPE type) {
    deleteCapturedMediaFiles(survey, type, null);
  }

  /** {@inheritDoc} */
  @Override
  public void deleteCapturedMediaFiles(String survey, MEDIA_TYPE type, String caseid) {
    deleteCapturedMediaFiles(survey, type, caseid, false);
  }

  /** {@inheritDoc} */
  @Override
  public void deleteCapturedMediaFiles(String survey, MEDIA_TYPE type, String caseid, boolean backup) {
    myDataManager.deleteCapturedMediaFiles(survey, type, caseid, backup);
  }

  @Override
  public void capturedMediaFiles2NoData(String survey, MEDIA_TYPE type) {
    capturedMediaFiles2NoData(survey, type, null);
  }

  @Override
  public void capturedMediaFiles2NoData(String survey, MEDIA_TYPE type, String caseid) {
    if (type == MEDIA_TYPE.all) {
      for (MEDIA_TYPE t : MEDIA_TYPE.values()) {
        if (t != MEDIA_TYPE.all) capturedMediaFiles2NoData(survey, t, caseid);
      }
      return;
    }

    List<File> mediaFiles = getCapturedMediaFileList(survey, type, caseid);

    for (File mf : mediaFiles) {
      File newMediaFile = getFileObject(getCapturedMediaNoDataRoot(survey, type).getAbsolutePath(), mf.getName());
      if (!newMediaFile.getParentFile()
                       .exists()) newMediaFile.getParentFile()
                                              .mkdirs();
      mf.renameTo(newMediaFile);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean captureMediaUpload(InputStream input, String survey, String caseid, String fileId, String filename,
                                    int maxFilesize) {
    if (input == null) {
    }
    else {
      return myDataManager.captureMediaUpload(input, survey, caseid, fileId, filename, maxFilesize);
    }

    return false;
  }

  /** {@inheritDoc} */
  @Override
  public boolean deleteMediaUpload(String survey, String caseid, String filename) {
    return myDataManager.deleteMediaUpload(survey, caseid, filename);
  }

  /** {@inheritDoc} */
  @Override
  public boolean hasMediaUpload(String survey, String caseid, String filename) {
    return myDataManager.hasMediaUpload(survey, caseid, filename);
  }

  @Override
  public File getDeletedCapturedMediaRoot(String survey, MEDIA_TYPE type) {
    return getFileObject(surveyRoot, survey, "deleted", "captured_media", type.name());
  }

  @Override
  public File getCapturedMediaRoot(String survey, MEDIA_TYPE type) {
    return getFileObject(surveyRoot, survey, "captured_media", type.name());
  }

  @Override
  public File getCapturedMediaNoDataRoot(String survey, MEDIA_TYPE type) {
    return getFileObject(surveyRoot, survey, "nodata", "captured_media", type.name());
  }

  private File getSentMediaRoot(String survey, String respid, MEDIA_TYPE type, boolean synced) {
    String mediaRoot = synced ? "sentmedia" : "captured_media";
    return getFileObject(surveyRoot, survey, mediaRoot, type.name(), respid);
  }

  /**
   * <p>getCapturedMediaFileList.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param type   a {@link MEDIA_TYPE} object.
   * @param cmpl   a boolean.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<File> getCapturedMediaFileList(String survey, MEDIA_TYPE type, boolean cmpl) {
    List<File> av = new LinkedList<>();

    List<DataIdentifier> ids;

    if (cmpl) ids = getCmplDIList(survey);
    else ids = getCnclDIList(survey);

    if (ids != null && !ids.isEmpty()) {
      for (DataIdentifier id : ids) {
        av.addAll(getCapturedMediaFileList(survey, type, id.lfd));
      }
    }

    return av;
  }

  @Override
  public List<File> getCapturedMediaFileList(String survey, MEDIA_TYPE type, String caseid) {
    return myDataManager.getCapturedMediaFileList(survey, type, caseid);
  }

  @Override
  public void moveFileToDataFolder(String survey, String respid, DatafileDescriptor descriptor,
                                   boolean synced) {
    if (descriptor.getType() == null) {
      moveFileToDataFolder(survey, descriptor.getFile(), synced);

      return;
    }

    moveCaseidFileToMediaFolder(survey, respid, descriptor, synced);
  }

  private void moveFileToDataFolder(String survey, File file, boolean synced) {
    String mediaRoot = synced ? "sentdata" : null;

    File folder = getFileObject(surveyRoot, survey, mediaRoot);

    moveFileToSurveySubfolder(survey, file, folder);
  }

  private void moveCaseidFileToMediaFolder(String survey, String respid, DatafileDescriptor descriptor, boolean synced) {
    File mediaRoot = getSentMediaRoot(survey, respid, descriptor.getType(), synced);
    moveFileToSurveySubfolder(survey, descriptor.getFile(), mediaRoot);
  }

  private void moveFileToSurveySubfolder(String survey, File file, File mediaRoot) {
    if (file == null || !file.exists()) return;

    if (!mediaRoot.exists() && !mediaRoot.mkdirs())
      addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Couldn't create %s", mediaRoot.getAbsolutePath()));

    File mediaTarget = getFileObject(mediaRoot.getAbsolutePath(), file.getName());

    // if a target exists we delete it
    if (mediaTarget.exists()) {
      if (!mediaTarget.delete())
        addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Couldn't delete %s", mediaTarget.getAbsolutePath()));
    }

    boolean success = file.renameTo(mediaTarget);
    if (!success) addSurveyLog(LOGLEVEL.ERROR, survey,
                               String.format("Couldn't move %s to %s", file.getAbsolutePath(),
                                             mediaTarget.getAbsolutePath()));
  }

  /**
   * <p>getSurveyZip.</p>
   *
   * @param zip    a {@link java.io.File} object.
   * @param survey a {@link java.lang.String} object.
   * @param ff     a {@link java.io.FilenameFilter} object.
   * @param media
   * @return a boolean.
   */
  @Override
  public boolean getSurveyZip(File zip, String survey, FilenameFilter ff, boolean media) {
    boolean dirCreated = false;
    File targetDir = null;

    if (zip != null) {
      targetDir = zip.getParentFile();
      if (!targetDir.exists()) {
        if (!targetDir.mkdirs()) return false;

        dirCreated = true;
      }
    }

    File zipped = createSurveyZip(zip, survey, ff, media);

    if (zipped == null || !zipped.exists()) {
      if (dirCreated) {
        targetDir.delete();
      }
      return false;
    }

    return true;
  }

  /**
   * <p>createSurveyZip.</p>
   *
   * @param zip    a {@link java.io.File} object.
   * @param survey a {@link java.lang.String} object.
   * @param ff     a {@link java.io.FilenameFilter} object.
   * @param media
   * @return a {@link java.io.File} object.
   */
  private File createSurveyZip(File zip, String survey, FilenameFilter ff, boolean media) {
    File surveyDirectory = new File(surveyRoot + "/" + survey);

    if (!surveyDirectory.exists() || !surveyDirectory.isDirectory()) return null;

    if (zip == null) zip = new File(cfgPath + "/" + survey + ".zip");

    if (zip.exists()) zip.delete();

    FileOutputStream fos = null;
    ZipOutputStream zos = null;
    boolean failed = false;

    try {
      fos = new FileOutputStream(zip);
      zos = new ZipOutputStream(fos);

      FileTools.addFolderToZip("", surveyDirectory.getAbsolutePath(), zos, ff);

      if (media && new File(getMediaRoot(survey))
                                    .exists()) {
        FileTools.addFolderToZip("media", getMediaRoot(survey), zos, new AllFileFilter());
      }

    } catch (Exception e) {
      e.printStackTrace();
      failed = true;
    } finally {
      try {
        if (zos != null) {
          zos.flush();
          zos.close();
        }

        if (fos != null) fos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

    }

    if (failed) {
      zip.delete();
      return null;
    }

    return zip;
  }

  /**
   * <p>checkCapiInterviewerName.</p>
   *
   * @param name a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean checkCapiInterviewerName(String name) {
    boolean valid = false;
    try {
      StringList sl = new StringList();
      sl.loadFromFile(rootDir + "/iv.lst", null);
      sl.reset();
      while (sl.hasNext()) {
        if (name.equals(sl.next())) {
          valid = true;
          break;
        }
      }
    } catch (Exception ignored) {
    }
    return valid;
  }

  /**
   * <p>getFileEncoding.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param path   a {@link java.lang.String} object.
   * @return a {@link EncodingResult} object.
   */
  @Override
  public EncodingResult getFileEncoding(String survey, String path) {
    return myTextFileManager.getEncoding(survey, path);
  }

  @Override
  public String getSurveyRoot() {
    return surveyRoot;
  }

  @Override
  public int getCountValue(String varname, String survey) {
    return myCountVarManager.getCountValue(varname, survey);
  }

  @Override
  public int checkCountValue(String varname, String survey) {
    return myCountVarManager.checkCountValue(varname, survey);
  }

  /**
   * <p>getServerList.</p>
   *
   * @return a {@link java.util.LinkedList} object.
   */
  @Override
  public LinkedList<URL> getServerList() {
    return myCfgManager.getServerList();
  }

  /**
   * <p>hasServer.</p>
   *
   * @param server a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean hasServer(String server) {
    return myCfgManager.hasServer(server);
  }

  /**
   * <p>backupSurvey.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean backupSurvey(String survey) {
    return myBackupManager.backupSurvey(survey);
  }

  /**
   * <p>deleteBackup.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param name   a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean deleteBackup(String survey, String name) {
    return myBackupManager.deleteBackup(survey, name);
  }

  /**
   * <p>getBackups.</p>
   *
   * @return a {@link java.util.Map} object.
   */
  @Override
  public Map<String, List<BackupDescriptor>> getBackups() {
    return myBackupManager.getBackups();
  }

  /**
   * <p>getBackups.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<BackupDescriptor> getBackups(String survey) {
    return myBackupManager.getBackups(survey);
  }

  /**
   * <p>backupData.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param caseid a {@link java.lang.String} object.
   * @param target a {@link java.io.File} object.
   */
  @Override
  public void backupData(String survey, String caseid, File target) {
    myDataManager.backupData(survey, caseid, target);
  }

  /**
   * <p>getBackupDownload.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param name   a {@link java.lang.String} object.
   * @return a {@link java.io.File} object.
   */
  @Override
  public File getBackupDownload(String survey, String name) {
    return myBackupManager.getDownload(survey, name + ".zip");
  }

  /** {@inheritDoc} */
  @Override
  public boolean unzipSurvey(Progress progress, File zip, String name) {
    return unzipSurvey(progress, zip, name, false);
  }

  /**
   * Imports a zipped survey into the survey root. If backup is set and the survey exists, it is backed up first.
   * A media folder contained in the zip replaces the survey's media root.
   *
   * @param progress The progressbar awaiting feedback
   * @param zip      the actual path to the zipped survey
   * @param name     the surveyname
   * @param backup   a boolean.
   * @return Extraction successful or not
   */
  @Override
  public boolean unzipSurvey(Progress progress, File zip, String name, boolean backup) {
    if (!zip.exists()) return false;

    if (backup) {
      if (new File(surveyRoot + "/" + name).exists() && !backupSurvey(name)) {
          addServerLog(LOGLEVEL.WARNING, "Couldn't create backup " + zip.getAbsolutePath());
          return false;
      }
    }

    try {

      File target = new File(surveyRoot);

      if (!ZipTools.unzip(zip.getAbsolutePath(), target.getAbsolutePath(), progress)) {
        addServerLog(LOGLEVEL.WARNING, "Couldn't unzip " + zip.getAbsolutePath());
        if (!zip.delete()) addServerLog(LOGLEVEL.WARNING, "Couldn't delete " + zip.getAbsolutePath());
        return false;
      }

      if (!zip.delete()) addServerLog(LOGLEVEL.WARNING, "Couldn't delete " + zip.getAbsolutePath());

      File media = new File(target.getAbsolutePath() + "/media/" + name);
      if (media.exists()) {
        File mediaTarget = new File(mediaFileManager.getMediaRoot(name));

        File mediabak = mediaTarget;
        while (mediabak.exists()) {
          mediabak = new File(mediabak.getAbsolutePath() + "_" + new Date().getTime());
        }

        mediaTarget.renameTo(mediabak);
        FileTools.deleteRecursively(mediabak);

        FileTools.copyDir(media, mediaTarget, new StringList());
        FileTools.deleteRecursively(new File(target.getAbsolutePath() + "/media"));
      }

    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * <p>writeFileToSurvey.</p>
   *
   * @param survey   a {@link java.lang.String} object.
   * @param filename a {@link java.lang.String} object.
   * @param content
   * @param encoding a {@link java.lang.String} object.
   */
  @Override
  public void writeFileToSurvey(String survey, String filename, StringList content, String encoding) {
    try {
      String konserve = surveyRoot + "/" + survey + "/" + filename;
      if (!isInSurveyFolder(survey, new File(konserve))) return;
      content.writeToFile(konserve, encoding);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * <p>getFile.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param file   a {@link java.lang.String} object.
   * @param enc    a {@link java.lang.String} object.
   * @return a {@link quabedex.base.StringList} object.
   */
  @Override
  public StringList getFile(String survey, String file, String enc) throws IOException {
    StringList sl = new StringList();
    String path = surveyRoot + "/" + survey + "/" + file;
    if (!isInSurveyFolder(survey, new File(path))) throw new IOException("Invalid file name: " + file);
    sl.loadFromFile(path, enc);

    return sl;
  }

  /**
   * <p>hasLicenseFile.</p>
   *
   * @return a boolean.
   */
  @Override
  public boolean hasLicenseFile() {
    String src = cfgPath + "/key.lic";
    return new File(src).exists();
  }

  /**
   * <p>getKeyFromLicenseFile.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  @Override
  public String getKeyFromLicenseFile() {
    String src = cfgPath + "/key.lic";
    File keyfile = new File(src);
    String key = null;

    try (BufferedReader keyReader = new BufferedReader(new FileReader(keyfile))) {
      key = keyReader.readLine();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return key;
  }

  /** {@inheritDoc} */
  @Override
  public File getDownloadTmpFile(String name) {
    return exportDataManager.getDownloadTmpFile(name);
  }

  /**
   * <p>getDownloadTmpFile.</p>
   *
   * @param document           The {@link InterviewDocument} context
   * @param df            The {@link quabedex.base.enums.DATAFILEFORMAT} output format
   * @param completed      a boolean.
   * @param openMedia    a boolean.
   * @param exportTag  a {@link java.lang.String} object.
   * @param excludeIds          an array of {@link java.lang.String} objects.
   * @param preload          an array of {@link java.lang.String} objects.
   * @param separator     a {@link java.lang.String} object.
   * @param respID a boolean.
   * @param messages     a {@link java.util.List} object.
   * @return a {@link java.io.File} object.
   */
  @Override
  public File getDownloadTmpFile(InterviewDocument document, DATAFILEFORMAT df, boolean completed, boolean openMedia,
                                 String exportTag, String[] excludeIds, String[] preload, String separator, boolean respID,
                                 List<String> messages) {
    return exportDataManager.getDownloadTmpFile(document, df, completed, openMedia, exportTag, excludeIds, preload, separator,
            respID, messages);
  }

  /**
   * <p>getDownloadTmpFolder.</p>
   *
   * @return a {@link java.io.File} object.
   */
  @Override
  public File getDownloadTmpFolder() {
    return getFileObject(rootDir, "tmp_download");
  }

  /**
   * <p>getExportTags.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<OpenMediaExportTag> getExportTags(String survey) {
    return exportDataManager.getOpenMediaExportTags(survey);
  }

  /**
   * <p>getColmap.</p>
   *
   * @param survey The name of the survey
   * @return a {@link quabedex.base.colmap.Colmap} object, or null if no colmap exists.
   */
  @Override
  public Colmap getColmap(String survey) {
    StringList file = exportDataManager.getColmap(survey);
    return file == null || file.isEmpty() ? null : new Colmap(file);
  }

  /**
   * <p>setVarIncSettings.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @param set a {@link de.jalvivan.q.gesstabs.VarIncSettings} object.
   */
  @Override
  public void setVarIncSettings(String survey, VarIncSettings set) {
    exportDataManager.setVarIncSettings(survey, set);
  }

  /**
   * <p>getVarIncSettings.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link de.jalvivan.q.gesstabs.VarIncSettings} object.
   */
  @Override
  public VarIncSettings getVarIncSettings(String survey) {
    VarIncSettings vis = exportDataManager.getVarIncSettings(survey);
    vis.setVarIncExists(varIncExists(survey));
    vis.setVarIncLastModified(varIncLastModified(survey));

    vis.clearLrsFiles();

    vis.addLrsFile(Resources.getResourceString("LABEL_ORIGINALSCRIPT"));

    StringList sl = getTextFileList(survey);
    sl.reset();
    while (sl.hasNext()) {
      String s = sl.next();
      if (s.toLowerCase(Locale.GERMANY)
           .endsWith(".lrs")) vis.addLrsFile(s);
    }

    return vis;
  }

  /**
   * <p>colmapExists.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean colmapExists(String survey) {
    return exportDataManager.colmapExists(survey);
  }

  /**
   * <p>colmapLastModified.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.Date} object.
   */
  @Override
  public Date colmapLastModified(String survey) {
    return exportDataManager.colmapLastModified(survey);
  }

  /**
   * <p>varIncExists.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a boolean.
   */
  @Override
  public boolean varIncExists(String survey) {
    return exportDataManager.varIncExists(survey);
  }

  /**
   * <p>varIncLastModified.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link java.util.Date} object.
   */
  @Override
  public Date varIncLastModified(String survey) {
    return exportDataManager.varIncLastModified(survey);
  }

  /** {@inheritDoc} */
  @Override
  public StringList getVarInc(String survey) {
    return exportDataManager.getVarInc(survey);
  }

  /**
   * <p>validateDatalist.</p>
   *
   * @param survey    a {@link java.lang.String} object.
   * @param filename  a {@link java.lang.String} object.
   */
  @Override
  public void validateDatalist(ApplicationContext appContext, String survey, String filename) {
    myTextFileManager.readAndAddDatalist(appContext, null, survey, filename);
  }

  /**
   * <p>readAndAddDatalist.</p>
   *
   * @param datalists the datalists object to add the data to
   * @param survey    name of the survey
   * @param filename  name of the datalist file
   * @return a {@link Datalist} object.
   */
  @Override
  public Datalist readAndAddDatalist(Datalists datalists, String survey, String filename) {
    return myTextFileManager.readAndAddDatalist(null, datalists, survey, filename);
  }

  /**
   * <p>readExternal.</p>
   *
   * @param ref      a {@link java.io.File} object.
   * @param pattern   a {@link java.lang.String} object.
   * @param encoding a {@link java.lang.String} object.
   * @return a {@link java.util.List} object.
   */
  @Override
  public List<String> readExternal(File ref, String pattern, String encoding) {
    List<String> values = null;

    if (ref != null && ref.exists()) {
      StringList temp = new StringList();

      if (StringTools.nullOrEmpty(encoding)) encoding = FileTools.guessFileEncoding(ref);

      synchronized (externalFileLock) {
        try {
          temp.loadFromFile(ref.getAbsolutePath(), encoding, pattern);
        } catch (IOException e) {
          temp = null;
        }
      }

      values = temp != null ? temp.getList() : values;
    }

    return values;
  }

  /**
   * <p>readWhitelist.</p>
   *
   * @param survey   a {@link java.lang.String} object.
   * @param filename a {@link java.lang.String} object.
   * @return a {@link ElementList} object.
   */
  @Override
  public ElementList readWhitelist(String survey, String filename) {
    File whitelistSrc = getFileObject(surveyRoot, survey, "text", filename);
    if (!whitelistSrc.exists()) return null;

    ElementList whitelist = null;

    try {
      whitelist = FileTools.readFromJsonFile(whitelistSrc, ElementList.class, "ISO8859_1");
    } catch (IOException e) {
      e.printStackTrace();
    }
    return whitelist;
  }

  /**
   * <p>rebuildExportData.</p>
   *
   */
  @Override
  public void rebuildExportData(String survey, Progress progress, List<String> log) {
    exportDataManager.reset(survey, log);
    refreshExportData(survey, progress, log);
  }

  /**
   * <p>refreshCompletes.</p>
   *
   * @param log
   */
  public void refreshCompletes(String survey, Map<String, String> mapTypes, Colmap colmap, Progress progress,
                               List<String> log, HashMap<Long, Long> fileInventory) {
    List<DataIdentifier> ids = new ArrayList<>();
    Set<DataIdentifier> updateIds = new HashSet<>();

    // Step 1: gather all relevant entries of current cmpl list
    for (DataIdentifier id : getCmplDIList(survey)) {
      long caseid = Long.parseLong(id.lfd);

      if (!fileInventory.containsKey(caseid)) {
        if (myDataManager.exists(survey, id)) {
          ids.add(id);
          // add previously unknown case...
          fileInventory.put(caseid, id.getLastModified());
        }
      }
      else if (fileInventory.get(caseid) < id.getLastModified()) {
        updateIds.add(id);
        fileInventory.put(caseid, id.getLastModified());
      }
    }

    progress.setMessage(Resources.getResourceString("DATAEXPORT_REFRESH_1"));
    progress.setPercent(0);

    exportDataManager.addToDataset(survey, mapTypes, ids, colmap, DATAFILETYPE.CMPL, progress, log);
    ids.clear();

    // Step 2: replace the updated cases in the export dataset
    Set<Long> invalidCases =
            updateIds.stream().map(e -> Long.parseLong(e.lfd)).collect(Collectors.toSet());

    try {
      // step 2-2: delete all updated records from result set
      exportDataManager.removeFromDataset(survey, invalidCases, DATAFILETYPE.CMPL, colmap);

      // step 2-3: gather all records from updated ids that are still valid
      for (DataIdentifier id : updateIds) {
        if (myDataManager.exists(survey, id)) ids.add(id);
      }

      progress.setMessage(Resources.getResourceString("DATAEXPORT_REFRESH_2"));
      progress.setPercent(0);

      // step 2-4: add all entries that were updated
      exportDataManager.addToDataset(survey, mapTypes, ids, colmap, DATAFILETYPE.CMPL, progress, log);

      // Step 3: remove the cases that are no longer in the complete list and not in an active session
      Map<String, DataIdentifier> currentReference = getCmplDIMap(survey);

      invalidCases.clear();
      for (long caseid : fileInventory.keySet()) {
        if (!currentReference.containsKey(caseid + "") &&
            server.getHtmlMainFrameByLfdAndTouch(survey, caseid + "", null) == null)
          invalidCases.add(caseid);
      }

      progress.setMessage(Resources.getResourceString("DATAEXPORT_REFRESH_3"));
      progress.setPercent(null);

      exportDataManager.removeFromDataset(survey, invalidCases, DATAFILETYPE.CMPL, colmap);

      for (long caseid : invalidCases) fileInventory.remove(caseid);

      exportDataManager.setCasesProcessed(survey, DATAFILETYPE.CMPL, fileInventory);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * <p>refreshBreakes.</p>
   *
   * @param survey      a {@link java.lang.String} object.
   * @param progress
   * @param log
   * @param activeCases the cases already processed as completes
   */
  private void refreshBreakes(String survey, Map<String, String> mapTypes, Colmap colmap, Progress progress,
                              List<String> log, HashMap<Long, Long> activeCases) {
    List<DataIdentifier> ids = new LinkedList<>();
    Set<DataIdentifier> updateIds = new HashSet<>();
    Set<Long> invalidCases = new HashSet<>();

    HashMap<Long, Long> fileInventory = exportDataManager.getCasesProcessed(survey, DATAFILETYPE.BRK);

    // Step 1: gather all relevant entries of current brk list
    for (DataIdentifier id : getCnclDIList(survey)) {
      long caseid = Long.parseLong(id.lfd);

      if (!fileInventory.containsKey(caseid)) {
        if (myDataManager.exists(survey, id)) {
          ids.add(id);
          fileInventory.put(caseid, id.getLastModified());
        }
      }
      else if (fileInventory.get(caseid) < id.getLastModified()) {
        updateIds.add(id);
        fileInventory.put(caseid, id.getLastModified());
      }
    }

    // cases processed as completes are not kept as breaks
    for (long caseid : activeCases.keySet()) fileInventory.remove(caseid);

    progress.setMessage(Resources.getResourceString("DATAEXPORT_REFRESH_4"));
    progress.setPercent(0);

    exportDataManager.addToDataset(survey, mapTypes, ids, colmap, DATAFILETYPE.BRK, progress, log);
    ids.clear();

    // Step 2: replace the updated cases and drop the completed ones from the export dataset
    invalidCases.addAll(activeCases.keySet());
    invalidCases.addAll(updateIds.stream().map(e -> Long.parseLong(e.lfd)).collect(Collectors.toSet()));

    try {
      // step 2-2: delete all updated records from result set
      exportDataManager.removeFromDataset(survey, invalidCases, DATAFILETYPE.BRK, colmap);

      // step 2-3: gather all records from updated ids that are still valid
      for (DataIdentifier id : updateIds) {
        if (myDataManager.exists(survey, id)) ids.add(id);
      }

      progress.setMessage(Resources.getResourceString("DATAEXPORT_REFRESH_5"));
      progress.setPercent(0);

      // step 2-4: add all entries that were updated
      exportDataManager.addToDataset(survey, mapTypes, ids, colmap, DATAFILETYPE.BRK, progress, log);

      // Step 3: remove the cases that no longer exist in the cncl list and are not in an active session
      Map<String, DataIdentifier> currentReference = getCnclDIMap(survey);
      invalidCases.clear();

      // we are removing invalid cases not currently in use
      for (long caseid : fileInventory.keySet()) {
        if (!currentReference.containsKey(caseid + "") &&
            server.getHtmlMainFrameByLfdAndTouch(survey, caseid + "", null) == null)
          invalidCases.add(caseid);
      }

      progress.setMessage(Resources.getResourceString("DATAEXPORT_REFRESH_6"));
      progress.setPercent(null);
      exportDataManager.removeFromDataset(survey, invalidCases, DATAFILETYPE.BRK, colmap);

      for (long caseid : invalidCases) fileInventory.remove(caseid);

      exportDataManager.setCasesProcessed(survey, DATAFILETYPE.BRK, fileInventory);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * <p>refreshExportData.</p>
   *
   * @param survey      a {@link java.lang.String} object.
   * @param progress
   * @param log
   */
  @Override
  public void refreshExportData(String survey, Progress progress, List<String> log) {
    Colmap colmap = getColmap(survey);

    if (colmap == null) {
      log.add(Resources.getResourceString("ERR_CREATE_DATA_NO_COLMAP"));
      server.removeProgress(progress);
      return;
    }

    dataRefreshLock.lock();
    try {
      InterviewDocument via = server.getDummyInterview(null, survey, null, null, false)
                                    .getInterviewDocument();

      Map<String, String> mapTypes = via.getExportMappings();

      exportDataManager.initGtcFolder(survey, log);

      HashMap<Long, Long> completesFileInventory = exportDataManager.getCasesProcessed(survey, DATAFILETYPE.CMPL);

      refreshCompletes(survey, mapTypes, colmap, progress, log, completesFileInventory);

      refreshBreakes(survey, mapTypes, colmap, progress, log, completesFileInventory);

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      dataRefreshLock.unlock();
      server.removeProgress(progress);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean createLiveTabsDataZip(String dataDir, String survey, String description) {
    File result = exportDataManager.createLiveTabsDataDir(dataDir, survey);

    if (result == null) return false;

    if (!myLiveTabsDataManager.importDataDir(result)) return false;

    return myLiveTabsDataManager.addMetadata(dataDir, survey, description);
  }

  @Override
  public void cleanLiveTabsData() {
    myLiveTabsDataManager.clean();
  }

  @Override
  public File getLiveTabsDataZip(String name) {
    return myLiveTabsDataManager.getLiveTabsDataZip(name);
  }

  @Override
  public File getLiveTabsErrorDataZip(String name) {
    return myLiveTabsDataManager.getLiveTabsErrorDataZip(name);
  }

  @Override
  public LiveTabsMetadata getLiveTabsMetadata(String name) {
    return myLiveTabsDataManager.getLiveTabsMetadata(name);
  }

  @Override
  public boolean deleteLiveTabsDataDir(String name) {
    return myLiveTabsDataManager.deleteLiveTabsDataDir(name);
  }

  @Override
  public boolean gtcAppExists() {
    return gtcApp != null && gtcApp.exists();
  }

  /**
   * <p>runGTCforSPSS.</p>
   *
   * @param survey The survey name
   * @param log
   * @return a {@link java.io.File} object.
   */
  @Override
  public File runGTCforSPSS(String survey, List<String> log) {
    File mapping = getFileObject(cfgPath, "gtc", "exportspss.tab");

    exportDataManager.generateInputForSPSS(survey, mapping);

    return exportDataManager.runGTCForSPSS(this, survey, log);
  }

  @Override
  public File runGTCforTables(String survey, File assignedTabFile, GTC_RESULT format, List<String> log) {
    File tabfile = getFileObject(cfgPath, "gtc", "a.tab");

    exportDataManager.generateInputForTables(survey, tabfile);

    return exportDataManager.printGtcTables(survey, assignedTabFile, format, log);
  }

  @Override
  public List<GTC_RESULT> findGTCresults(String survey, File assignedTabFile, Progress progress, List<String> log) {
    refreshExportData(survey, progress, log);
    File tabfile = getFileObject(cfgPath, "gtc", "a.tab");

    exportDataManager.generateInputForTables(survey, tabfile);

    return exportDataManager.findGTCresults(survey, assignedTabFile, log);
  }

  /**
   * <p>runScreenCapturer.</p>
   *
   * @param url
   * @return a {@link java.io.File} object.
   */
  @Override
  public File runScreenCapturer(String url, File targetImage, int delay, int resize) {
    File zip = new File(targetImage.getAbsolutePath() + ".zip");
    File recordf = new File(binRoot + "/robot.log");

    boolean fail = false;

    try {
      ProcessBuilder pb = new ProcessBuilder("java", "-jar", (binRoot + "/robot.jar"), binRoot, "capture", url,
              targetImage.getAbsolutePath(), delay + "", resize + "");
      Process p = pb.start();
      StreamGobbler egobbler = new StreamGobbler(p.getErrorStream(), "ERROR");
      egobbler.start();

      StreamGobbler ogobbler = new StreamGobbler(p.getInputStream(), "OUTPUT");
      ogobbler.start();

      int exitVal = p.waitFor();

      if (exitVal == 0) {

        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        try {
          fos = new FileOutputStream(zip);
          zos = new ZipOutputStream(fos);

          if (targetImage.exists()) FileTools.addFolderToZip("", targetImage.getAbsolutePath(), zos, null);

          if (recordf.exists()) FileTools.addFileToZip("", recordf.getAbsolutePath(), zos, false, null);

          zos.flush();
          zos.close();
          fos.close();
        } catch (Exception e) {
          e.printStackTrace();
          fail = true;
        } finally {
          if (targetImage.exists()) FileTools.deleteRecursively(targetImage);
          try {
            if (zos != null) zos.close();
            if (fos != null) fos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      } else {
        fail = true;
      }
    } catch (IOException e) {
      e.printStackTrace();
      fail = true;
    } catch (InterruptedException e) {
      e.printStackTrace();
      fail = true;
    }

    return fail ? null : zip;
  }

  /** {@inheritDoc} */
  @Override
  public LicenseInformation getLicenseInformation() {
    String prefix = "gessqid.sys";

    return getLicenseInformation(prefix);
  }

  /** {@inheritDoc} */
  @Override
  public void setLicenseInformation(LicenseInformation info) {
    if (info == null) return;

    File f = getFileObject(cfgPath, "gessqid.sys");

    try {
      FileTools.writeJsonToFile(f, info, "UTF-8", true);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public LicenseInformation getLicenseInformation(String prefix) {
    File f = getFileObject(cfgPath, prefix);
    if (!f.exists()) {
      addServerLog(LOGLEVEL.INFO, "| created!");

      LicenseInformation lic = new LicenseInformation();
      lic.systemUUID = UUID.randomUUID().toString();
      lic.oshiFingerprint = PlatformSpecTools.getInstance().getOsHiFingerprint();

      setLicenseInformation(lic);

      return lic;
    }

    LicenseInformation lic = null;
    try {
      lic = FileTools.readFromJsonFile(f, LicenseInformation.class, "UTF-8", true);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (lic == null || !lic.isValid()) {
      addServerLog(LOGLEVEL.INFO, "| found, but invalid!");
      addServerLog(LOGLEVEL.INFO, "| rebuilding configuration");

      lic = new LicenseInformation();
      lic.systemUUID = UUID.randomUUID().toString();
      lic.oshiFingerprint = PlatformSpecTools.getInstance().getOsHiFingerprint();

      setLicenseInformation(lic);
    }

    return lic;
  }

  /**
   * <p>getSkriptSnapshot.</p>
   *
   * @param survey a {@link java.lang.String} object.
   * @return a {@link quabedex.base.misc.FolderSnapshot} object.
   */
  @Override
  public FolderSnapshot getSkriptSnapshot(String survey) {
    return myTextFileManager.getFolderSnapshot(survey);
  }

  /**
   * <p>skriptChanged.</p>
   *
   * @param snapshot a {@link quabedex.base.misc.FolderSnapshot} object.
   * @return a boolean.
   */
  @Override
  public boolean skriptChanged(FolderSnapshot snapshot) {
    return myTextFileManager.hasChanged(snapshot);
  }

  @Override
  public String getSurveyOriginUrl(String survey) {
    return capiManager.getSurveyOriginUrl(survey);
  }

  @Override
  public void saveSurveyOriginUrl(String projectName, String url) {
    capiManager.saveSurveyOriginUrl(projectName, url);
  }

}
