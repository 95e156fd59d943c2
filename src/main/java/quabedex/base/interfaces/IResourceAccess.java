/*
 * Declares, as one type, the storage and survey-administration operations that callers reach
 * through it. These cover survey files and settings, respondent IDs and preloads, interview data,
 * quotas, logs, captured media, backups, archives, CAPI uploads and licence data. Many methods
 * take a survey or project String first to choose the survey they act on, and many come as
 * overloads that differ by one or two trailing parameters. No shared state or call order is
 * declared; those belong to whichever class implements it.
 */
package quabedex.base.interfaces;

import de.jalvivan.q.capi.model.CapiSettings;
import de.jalvivan.q.capi.model.UploadEntry;
import de.jalvivan.q.gesstabs.VarIncSettings;
import de.jalvivan.q.livetabs.LiveTabsMetadata;
import de.jalvivan.q.usage.LicenseInformation;
import de.jalvivan.q.usage.model.Company;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import quabedex.base.ApplicationContext;
import quabedex.base.IDRequest;
import quabedex.base.OpenMediaExportTag;
import quabedex.base.QDataInfo;
import quabedex.base.StringList;
import quabedex.base.SurveyLogAction;
import quabedex.base.SurveyStatusProperties;
import quabedex.base.colmap.Colmap;
import quabedex.base.enums.DATAFILEFORMAT;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.USERROLE;
import quabedex.base.filesystem.BackupDescriptor;
import quabedex.base.filesystem.DataFile;
import quabedex.base.filesystem.DataIdentifier;
import quabedex.base.filesystem.EncodingResult;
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
import quabedex.base.log.ServerLogEntry;
import quabedex.base.log.SurveyLogEntry;
import quabedex.base.misc.ElementList;
import quabedex.base.misc.FolderSnapshot;
import quabedex.html.server.Datalist;
import quabedex.html.server.Datalists;
import quabedex.html.server.login.LoginID;
import quabedex.interview.InterviewDataObject;
import quabedex.interview.InterviewDocument;
import quabedex.interview.quotas.QuotaEntity;

public interface IResourceAccess
{
    /**
     * One overload takes the survey, a file name and the lines as separate arguments; the other
     * packs the request into a single LogRequest.
     */
    void add2Logfile(String survey, String filename, List<String> data);

    void add2Logfile(LogRequest data);

    boolean add2SurveyOrder(String loginId, String survey);

    void addCapiUpload(UploadEntry upload);

    boolean addGtcFile(String survey, InputStream source, String name);

    void addLog(String survey, SurveyLogAction log);

    /**
     * The stream form carries the two override flags; the array form below has no such flags and
     * instead takes a header, a map of String arrays and an int start value.
     */
    IDUploadResult addPreloads(InputStream input, String survey, boolean overridePasswords, boolean overrideModes);

    IDUploadResult addPreloads(String survey,
            String[] header, Map<String, String[]> preloads, int preloadStart);

    void addQuota(LoginID user, String survey, Map<String, QuotaEntity> quota);

    /**
     * This four-argument form lacks the overridePasswords and overrideModes flags that the
     * five-argument form below adds after the multi flag.
     */
    IDUploadResult addRespID(List<IDEntry> idList, String survey, boolean multi);

    IDUploadResult addRespID(List<IDEntry> idList, String survey, boolean multi, boolean overridePasswords, boolean overrideModes);

    void addServerLog(LOGLEVEL level, String msg);

    void addSurveyLog(LOGLEVEL level, String project, String message);

    /**
     * Same level and message as the overload above, but the survey comes as an InterviewDocument
     * instead of a project String.
     */
    void addSurveyLog(LOGLEVEL level, InterviewDocument ido, String message);

    /**
     * The ids are varargs, so a call with no ids compiles and passes an empty array.
     */
    void addToCapiDataAtClient(String survey, String user, String... ids);

    String addUser(LoginID lid);

    boolean archiveSurvey(String project, List<String> errors);

    void backupData(String survey, String caseid, File target);

    boolean backupSurvey(String survey);

    void cancelSettingsCacheTimer();

    /**
     * Both caseid and fileId are Strings next to each other, so swapping them still compiles;
     * maxFilesize is a plain int.
     */
    boolean captureMediaUpload(InputStream input, String survey, String caseid,
                               String fileId, String filename, int maxFilesize);

    /**
     * The overload below adds a caseid String after the media type.
     */
    void capturedMediaFiles2NoData(String survey, MEDIA_TYPE type);

    void capturedMediaFiles2NoData(String survey, MEDIA_TYPE type, String caseid);

    /**
     * Changes state, password, mixed mode and interviewer in one call and returns an
     * EntryChangeResult. The single-field change methods that follow return only a boolean.
     */
    EntryChangeResult changeID(String survey, String respid, IDSTATE state, String password, MIXEDMODE mixedMode, String interviewer);

    /**
     * Batch form keyed by String; the per-entry form for mixed mode takes survey, respid and mode,
     * and the map form below takes a map to MIXEDMODE.
     */
    boolean changeIDInterviewers(String survey, Map<String, String> respId2Interviewer);

    boolean changeIDMixedMode(String survey, String respid, MIXEDMODE mode);

    boolean changeIDMixedModes(String survey, Map<String, MIXEDMODE> tuples);

    boolean changeIDPassword(String survey, String respid, String password);

    boolean changeIDState(String survey, String respid, IDSTATE state);

    boolean changePreload(String survey, String respid, Map<String, String> updateData);

    boolean changePreloads(String survey, Map<String, Map<String, String>> updateData);

    void changeQuota(LoginID user, String survey, Map<String, QuotaEntity> quota);

    boolean checkCapiInterviewerName(String name);

    int checkCountValue(String varname, String survey);

    boolean checkIDPassword(String project, String respId, String password);

    boolean checkListFile(String project, String name, int id);

    /**
     * Two login paths: one takes a single API key, the other takes company, username and password,
     * in that order and all Strings. Both yield a LoginID.
     */
    LoginID checkLogin(String apiKey);

    LoginID checkLogin(String company, String username, String password);

    void checkPredefData(InterviewDocument ido, String survey, String filename);

    void cleanLiveTabsData();

    void clearPreloads(String survey);

    void clearRespID(String survey);

    void clearSettingsCache(String survey);

    boolean colmapExists(String survey);

    Date colmapLastModified(String survey);

    File copyGtc2DownloadTmpFile(File gtc);

    File copyServerLog();

    File copySurveyLog(String survey);

    File copyText2DownloadTmpFile(File text);

    void countQuota(LoginID user, String project);

    boolean createLiveTabsDataZip(String dataDir, String survey, String description);

    boolean createSurvey(String survey, String label, String sample, LoginID user);

    boolean dataExists(String survey, String caseid, String respid, boolean search);

    /**
     * dbId is a boxed Integer, so a caller can pass null at compile time.
     */
    File dbTable2CsvInFile(InterviewDocument document,
                           Integer dbId, String tablename, List<String> errorOrLog);

    boolean deleteBackup(String survey, String name);

    void deleteCapturedMediaFiles(String survey, MEDIA_TYPE type);

    /**
     * Three overloads build on each other: type only, then a caseid, then a backup flag.
     */
    void deleteCapturedMediaFiles(String survey, MEDIA_TYPE type, String caseid);

    void deleteCapturedMediaFiles(String survey, MEDIA_TYPE type, String caseid, boolean backup);

    DeleteCasesPage deleteCasesByRespid(LoginID user, String project, List<String> query);

    boolean deleteData(String survey, String caseid, String respid);

    boolean deleteLiveTabsDataDir(String name);

    boolean deleteMediaUpload(String survey, String caseid, String filename);

    void deleteQuota(LoginID user, String survey, StringList quota);

    void deleteSurvey(String project);

    void deleteText(String survey, String name);

    void deleteUser(String login);

    boolean editFeedback(String survey, long id, boolean read, String remark);

    /**
     * Takes a caller-owned Progress and log list next to the tab file.
     */
    List<GTC_RESULT> findGTCresults(final String survey, File assignedTabFile, Progress progress, List<String> log);

    /**
     * The alphanumeric generator takes an int length. The numeric one below takes a long from-to
     * range instead, and both take a count and a distance as ints.
     */
    IDUploadResult genAlphaRespID(String survey, int countToGen, int length, int distance);

    IDUploadResult genNumericRespID(String survey, int countToGen, long from, long to, int distance);

    List<Feedback> getAllFeedback(String survey);

    File getArchiveDownload(String archive);

    List<SurveySettings> getArchives();

    File getAssignedTabFile(String survey, String id);

    List<LoginID> getAssignedUsers(String survey);

    List<LoginID> getAssignedUsers(String survey, USERROLE role);

    File getBackupDownload(final String survey, String name);

    List<BackupDescriptor> getBackups(String survey);

    /**
     * The no-argument form returns lists grouped under String keys, where the one-argument form
     * above returns one list for a given survey.
     */
    Map<String, List<BackupDescriptor>> getBackups();

    /**
     * The two overloads differ in return type: a LinkedList of QDataInfo for the whole project, or
     * a Kotlin Pair of two Strings when a respID is also given.
     */
    LinkedList<QDataInfo> getCancelledList(String project);

    Pair<String, String> getCancelledList(String project, String respID);

    Set<String> getCapiDataAtClient(String survey, String user);

    CapiSettings getCapiSettings();

    List<UploadEntry> getCapiUploads();

    List<UploadEntry> getCapiUploads(String survey);

    List<File> getCapturedMediaFileList(String survey, MEDIA_TYPE type, String caseid);

    List<File> getCapturedMediaFileList(String survey, MEDIA_TYPE type, boolean cmpl);

    File getCapturedMediaNoDataRoot(String survey, MEDIA_TYPE type);

    File getCapturedMediaRoot(String survey, MEDIA_TYPE type);

    List<String> getCasesByRespid(String project, String respid);

    /**
     * The completed and cancelled lookups come as List and Map pairs. The map getters key
     * DataIdentifier by String, and some of these take a parameter named project while others name
     * it survey.
     */
    List<DataIdentifier> getCmplDIList(String project);

    Map<String, DataIdentifier> getCmplDIMap(String project);

    List<DataIdentifier> getCnclDIList(String project);

    Map<String, DataIdentifier> getCnclDIMap(String survey);

    Colmap getColmap(String survey);

    int getCountValue(String varname, String survey);

    /**
     * Declares IOException, which callers must handle. NumberFormatException is unchecked, so
     * listing it changes nothing for the compiler.
     */
    long getCurrentLfd(String survey) throws IOException, NumberFormatException;

    List<DataIdentifier> getDIList(String project);

    List<DataIdentifier> getDIList(String project, String respid);

    Map<String, DataIdentifier> getDIMap(String survey);

    Map<String, DataIdentifier> getDIMap(String survey, boolean useRespIds);

    /**
     * getData has five overloads. In this two-String form caseid is second, but in the six- and
     * seven-argument forms respid is second and caseid third, all Strings, so a wrong position
     * still compiles.
     */
    InterviewDataObject getData(String survey, String caseid);

    InterviewDataObject getData(String survey, String respid, String caseid, boolean completed, boolean keepFile, String filename);

    /**
     * This adds a list for messages just before the file name. The six-argument form has no list,
     * and its last String is the file name.
     */
    InterviewDataObject getData(String survey, String respid, String caseid, boolean completed, boolean keepFile, List<String> messages, String filename);

    InterviewDataObject getData(String survey, String caseid, boolean completed);

    InterviewDataObject getData(String survey, DataIdentifier identifier);

    /**
     * Checked IOException; withBrk adds a boolean choice to the listing.
     */
    List<DataFile> getDataFileList(String survey, boolean withBrk) throws IOException;

    File getDataZip(String survey, String caseid, List<File> filesToDelete);

    File getDeletedCapturedMediaRoot(String survey, MEDIA_TYPE type);

    List<DataIdentifier> getDeletedDIList(String project);

    String getDictVarValue(String project, String dict, double dVal);

    File getDownloadTmpFile(String name);

    /**
     * Long export form. excludeIds and preload are String arrays, separator is a String, and
     * messages is a caller-supplied list placed last.
     */
    File getDownloadTmpFile(InterviewDocument document, DATAFILEFORMAT df, boolean completed, boolean openMedia, String exportTag, String[] excludeIds,
            String[] preload, String separator, boolean respID, List<String> messages);

    File getDownloadTmpFolder();

    List<OpenMediaExportTag> getExportTags(String survey);

    /**
     * Reads a survey file with the given encoding name and declares IOException.
     */
    StringList getFile(String survey, String file, String enc) throws IOException;

    File getFileByCapturedMediaFilename(String project, String filename);

    File getFileByDataFile(String project, DataFile dataFile);

    File getFileByDataFilename(String project, String filename);

    EncodingResult getFileEncoding(String survey, String path);

    List<IDEntry> getFullIdList(String survey, boolean multi);

    List<File> getGtcFiles(final String survey);

    List<File> getGtcFiles(final String survey, FilenameFilter filter);

    File getIAddresses(final String survey, final InterviewDocument document, final List<String> errorOrLog);

    /**
     * The single-ID getters take survey then respID. Only getId and getIdList also take the multi
     * flag.
     */
    IDEntry getId(String survey, String respID, boolean multi);

    String getIdInterviewer(String survey, String respID);

    List<IDEntry> getIdList(String survey, boolean multi);

    MIXEDMODE getIdMixedMode(String survey, String respID);

    String getIdPassword(String survey, String rid);

    IDSTATE getIdState(String survey, String respID);

    List<IDEntry> getIds(String survey, DataTablesRequest request);

    String getKeyFromLicenseFile();

    StringList getLanguageRessource(String survey, String name);

    List<Language> getLanguages(String survey);

    LicenseInformation getLicenseInformation();

    File getLiveTabsDataZip(String name);

    File getLiveTabsErrorDataZip(String name);

    LiveTabsMetadata getLiveTabsMetadata(String name);

    StringList getLog(String survey);

    /**
     * The four-argument form takes a log name plus a caseid; the three-argument form below takes
     * only a file name. Both end with a caller-owned list.
     */
    File getLogfile(String survey, String logname, String caseid, List<String> errorOrLog);

    File getLogfile(String survey, String filename, List<String> errorOrLog);

    List<String> getLogfiles(String survey);

    LoginID getLoginID(String login);

    StringList getMediaFileList(String survey);

    String getMediaRoot(String survey);

    int getNoDataCount(String survey);

    /**
     * Four String parameters in the order survey, filename, subfolder and idValue, so a reordered
     * call still compiles.
     */
    Map<String, String> getPredefData(String survey, String filename, String subfolder, String idValue);

    Map<String, String> getPreload(String survey, String id);

    String[] getPreloadHeader(String survey);

    Map<String, Map<String, String>> getPreloads(String survey, Set<String> respids);

    LinkedList<QuotaEntity> getQuotaList(String survey);

    LinkedList<QuotaEntity> getQuotaList(String survey, String username);

    /**
     * Unlike the quota list getters above, this one declares IOException.
     */
    StringList getQuotaRestrict(String survey) throws IOException;

    ReportingConfig getReportingConfig(String project);

    ReportingUserFilter getReportingUserFilter(String project, String loginid);

    List<String> getScriptFileNames(String survey);

    /**
     * Macros are passed as a String array, together with the ApplicationContext.
     */
    IQdotScriptReader getScriptReader(String survey, ApplicationContext context, String[] definedMacros);

    LinkedList<URL> getServerList();

    List<ServerLogEntry> getServerLogs();

    StringListLineSource getSkriptLineSource(String survey, ApplicationContext context);

    FolderSnapshot getSkriptSnapshot(String survey);

    StringList getSurveyList(LoginID user);

    /**
     * Adds a filterSurveys flag to the form above.
     */
    StringList getSurveyList(LoginID user, boolean filterSurveys);

    LinkedList<SurveyLogAction> getSurveyLogList(String survey);

    List<SurveyLogEntry> getSurveyLogs(String survey);

    List<String> getSurveyModels();

    SurveyOrder getSurveyOrder();

    String getSurveyOriginUrl(String survey);

    String getSurveyRoot();

    SurveySettings getSurveySettings(String survey);

    SurveyStatusProperties getSurveyStatusProperties(String survey);

    /**
     * Writes into a File the caller supplies and reports a boolean. zipSurvey instead returns the
     * File it produced.
     */
    boolean getSurveyZip(File zip, String survey, FilenameFilter ff, boolean media);

    String getTestLfd(String survey);

    /**
     * Same as the one-argument form but also receives a SurveySettings from the caller.
     */
    String getTestLfd(String survey, SurveySettings surveySettings);

    StringList getTextFileList(String survey);

    StringList getTextResource(String survey, String name);

    StringList getTextResource(String survey, String filename, String encoding);

    LinkedList<LoginID> getUserList();

    StringList getVarInc(String survey);

    VarIncSettings getVarIncSettings(String survey);

    boolean gtcAppExists();

    boolean gtcFileExists(String survey, String filename);

    boolean hasLicenseFile();

    boolean hasMediaUpload(String survey, String caseid, String filename);

    boolean hasServer(String server);

    void idFinished(String survey, String respID, boolean finished);

    void idResume(String survey, String respID);

    void moveFileToDataFolder(String survey, String respid, DatafileDescriptor descriptor, boolean synced);

    void moveLogs2sentdata(String project, String lfd, String logname);

    void printActionLog(String survey, String outstr);

    /**
     * Varargs keys; a call with no keys passes an empty array.
     */
    void quotaDec(String survey, String... keys);

    void quotaInc(String survey, String... keys);

    int quotaTarget(String survey, String quota);

    int quotaValue(String survey, String quota);

    Datalist readAndAddDatalist(Datalists datalists, String survey, String filename);

    List<String> readExternal(File ref, String pattern, String encoding);

    ElementList readWhitelist(final String survey, final String filename);

    void rebuildExportData(String survey, Progress progress, List<String> log);

    boolean recoverData(String survey, String caseid);

    void recoverLog(String survey, String file);

    void refreshExportData(String survey, Progress progress, List<String> log);

    void removeCapiUpload(UploadEntry upload);

    /**
     * Unlike addToCapiDataAtClient, this takes a LoginID operator first, and its varargs are named
     * caseids.
     */
    void removeFromCapiDataAtClient(LoginID operator, String survey, String user, String... caseids);

    /**
     * The log name comes before the respondent here. The three-argument removeFromLogfiles takes
     * the respondent and then the case id, and all three are Strings.
     */
    void removeFromLogfile(String survey, String filename, String caseid);

    void removeFromLogfiles(String survey, String respid);

    /**
     * Adds a caseid after respid to the two-argument form above.
     */
    void removeFromLogfiles(String survey, String respid, String caseid);

    boolean removeID(final String survey, final String respID, final boolean multi);

    void removeLog(String survey, String file);

    boolean removePreloads(String survey, Set<String> respidsToRemove);

    boolean resetData(String survey, String caseid, String respid);

    void resetLogfiles(String project);

    void resetQuota(LoginID user, String project);

    void resetSurvey(LoginID user, String project);

    File runGTCforSPSS(String survey, List<String> log);

    File runGTCforTables(String survey, File assignedTabFile, GTC_RESULT format, List<String> log);

    /**
     * delay and resize are plain ints.
     */
    File runScreenCapturer(String url, File targetImage, int delay, int resize);

    /**
     * Its parameter is named projectName, while the matching getter takes survey.
     */
    void saveSurveyOriginUrl(String projectName, String url);

    void sendUsageFromConfig(String url);

    boolean setCapiSettings(CapiSettings capiSettings);

    boolean setCatiSettings(String survey, CatiSettings catiSettings);

    /**
     * Argument order differs between the overloads: the stream form takes survey first, the
     * StringList form below takes names first and survey second. setVarInc follows the second
     * order.
     */
    boolean setColmap(String survey, InputStream inputColmap);

    boolean setColmap(StringList names, String survey);

    void setCurrentLfd(String survey, long value) throws IOException;

    void setLicenseInformation(LicenseInformation info);

    boolean setReportingConfig(String project, ReportingConfig rCfg);

    boolean setReportingUserFilter(String project, String loginID, ReportingUserFilter reportingUserFilter);

    boolean setSurveySettings(String survey, SurveySettings sSet);

    /**
     * Besides names and survey, this takes a map of String to String named quotas.
     */
    boolean setVarInc(StringList names, String survey, Map<String, String> quotas);

    void setVarIncSettings(String survey, VarIncSettings set);

    boolean skriptChanged(FolderSnapshot snapshot);

    void startSurvey(String survey, IDRequest idRequest);

    boolean streamFeedbackScreenshot(String survey, String filename, OutputStream out);

    boolean surveyExists(String project);

    boolean surveyExistsInArchive(String name);

    boolean textFileExists(String survey, String name);

    Date textFileLastModified(String survey, String name);

    DefaultResponse unzipCapiData(String survey, String respid,
                                  String caseid, File zip);

    /**
     * Progress comes first here, unlike most methods; the overload below adds a backup flag at the
     * end.
     */
    boolean unzipSurvey(Progress progress, File zip, String name);

    boolean unzipSurvey(Progress progress, File zip, String name, boolean backup);

    boolean updateData(InterviewDataObject data);

    void validateDatalist(ApplicationContext appContext, String survey, String filename);

    boolean varIncExists(String survey);

    Date varIncLastModified(String survey);

    /**
     * Declares plain Exception, so every caller must catch or rethrow Exception itself.
     */
    void writeDataFile(String survey, String filename, String content) throws Exception;

    boolean writeFeedback(Feedback feedback, InputStream in);

    void writeFileToSurvey(String survey, String filename, StringList content, String encoding);

    void writeInterview(InterviewDataObject idobj, boolean deleted);

    /**
     * Takes raw bytes and declares IOException, while the writeTextFile byte form below returns a
     * boolean and declares nothing.
     */
    void writeMediaFile(String survey, String filename, byte[] content) throws IOException;

    /**
     * Void, whereas the writeTextFile overloads report a boolean.
     */
    void writeText(String survey, String name, StringList data);

    /**
     * Three writeTextFile forms take a stream, a StringList or raw bytes. Only the StringList form
     * takes an encoding.
     */
    boolean writeTextFile(String survey, String fileName, InputStream data);

    boolean writeTextFile(String survey, String fileName, StringList data, String encoding);

    boolean writeTextFile(String survey, String fileName, byte[] data);

    boolean writeUsageToConfig(Company usage);

    /**
     * The survey key comes before the target folder, and both are Strings. The five-argument
     * overload adds addTimestamp and a String zip extension.
     */
    File zipSurvey(final String project, final String folder, final boolean media);

    /**
     * The five-argument form keeps media as the last parameter, after addTimestamp and zipExt.
     */
    File zipSurvey(String survey, String folder, boolean addTimestamp, String zipExt, boolean media);
}
