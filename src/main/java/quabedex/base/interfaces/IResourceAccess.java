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

/**
 * Most methods pass the survey key and the respondent key as two plain Strings. Their names vary
 * (surveyId, dialogueId, survey, in_dialogueID), and the compiler cannot catch swapped arguments.
 * Check each signature's order before calling, because several methods below break the usual
 * survey-first order.
 */
public interface IResourceAccess
{
    /**
     * The log name comes before the survey key here, while the four-argument getLogfile takes the
     * survey key first. Either order compiles.
     */
    void add2Logfile(String logname, String dialogueid, List<String> headerline);

    void add2Logfile(LogRequest request);

    boolean add2SurveyOrder(String surveyid, String orderID);

    void addCapiUpload(UploadEntry entry);

    boolean addGtcFile(String surveyId, InputStream in, String filename);

    void addLog(String surveyId, SurveyLogAction sla);

    /**
     * A literal boolean passed third means sort here. In the other overload the third argument is
     * a String array.
     */
    IDUploadResult addPreloads(InputStream inputStream, String surveyId, boolean sort, boolean skipEmptyRows);

    IDUploadResult addPreloads(String surveyId,
            String[] predefVars, Map<String, String[]> mapWithRespIds, int profile);

    void addQuota(LoginID user, String surveyId, Map<String, QuotaEntity> quotaList);

    IDUploadResult addRespID(List<IDEntry> list, String surveyId, boolean exclusive);

    /**
     * A literal boolean passed third means maxRespId here but exclusive in the three-argument
     * overload, so dropping the last two flags silently changes the meaning.
     */
    IDUploadResult addRespID(List<IDEntry> idMap, String surveyId, boolean maxRespId, boolean lowerCase, boolean removeSpecialChars);

    void addServerLog(LOGLEVEL level, String text);

    void addSurveyLog(LOGLEVEL level, String surveyId, String text);

    /**
     * A null literal as the second argument is ambiguous between this overload and the String one
     * and will not compile without a cast.
     */
    void addSurveyLog(LOGLEVEL level, InterviewDocument settings, String text);

    /**
     * These are varargs, so a call with no respondent ids passes an empty array, not null.
     */
    void addToCapiDataAtClient(String surveyId, String interviewer, String... respIds);

    String addUser(LoginID user);

    boolean archiveSurvey(String surveyId, List<String> messages);

    void backupData(String surveyId, String caseid, File target);

    boolean backupSurvey(String surveyId);

    void cancelSettingsCacheTimer();

    boolean captureMediaUpload(InputStream inputStream, String surveyId, String filename,
                               String format, String dateTime, int no);

    void capturedMediaFiles2NoData(String surveyId, MEDIA_TYPE type);

    void capturedMediaFiles2NoData(String surveyId, MEDIA_TYPE type, String respId);

    EntryChangeResult changeID(String surveyId, String respId, IDSTATE state, String password, MIXEDMODE mixedMode, String interviewer);

    boolean changeIDInterviewers(String surveyId, Map<String, String> interviewers);

    boolean changeIDMixedMode(String surveyId, String respId, MIXEDMODE mixedMode);

    boolean changeIDMixedModes(String surveyId, Map<String, MIXEDMODE> mixedModes);

    boolean changeIDPassword(String surveyId, String respId, String password);

    boolean changeIDState(String surveyId, String respId, IDSTATE state);

    boolean changePreload(String survey, String respid, Map<String, String> free);

    boolean changePreloads(String surveyId, Map<String, Map<String, String>> preloads);

    void changeQuota(LoginID requestingUser, String surveyid, Map<String, QuotaEntity> quotaList);

    boolean checkCapiInterviewerName(String interviewer);

    int checkCountValue(String dialogueId, String fname);

    boolean checkIDPassword(String surveyid, String respid, String password);

    boolean checkListFile(String dialogueId, String filename, int colcount);

    LoginID checkLogin(String user);

    LoginID checkLogin(String username, String passwort, String survey);

    void checkPredefData(InterviewDocument document, String dialogueId, String posshow);

    void cleanLiveTabsData();

    void clearPreloads(String surveyId);

    void clearRespID(String name);

    void clearSettingsCache(String surveyNamePrefix);

    boolean colmapExists(String surveyId);

    Date colmapLastModified(String surveyId);

    File copyGtc2DownloadTmpFile(File source);

    File copyServerLog();

    File copySurveyLog(String surveyid);

    File copyText2DownloadTmpFile(File source);

    void countQuota(LoginID user, String surveyId);

    boolean createLiveTabsDataZip(String id, String dataDirName, String errorsolveLog);

    boolean createSurvey(String in_entity, String in_dialogueVersion, String in_projectionVersion, LoginID user);

    boolean dataExists(String survey, String respid, String reason, boolean capi);

    /**
     * The Integer parameter is boxed, so callers may pass null here, which an int could not take.
     */
    File dbTable2CsvInFile(InterviewDocument document,
                           Integer dbId, String table, List<String> errors);

    boolean deleteBackup(String surveyId, String backupName);

    void deleteCapturedMediaFiles(String dialogueId, MEDIA_TYPE type);

    void deleteCapturedMediaFiles(String dialogueId, MEDIA_TYPE type, String respId);

    void deleteCapturedMediaFiles(String survey, MEDIA_TYPE type, String respId, boolean capiMedia);

    DeleteCasesPage deleteCasesByRespid(LoginID user, String surveyId, List<String> respIds);

    boolean deleteData(String in_dialogueID, String in_filename, String resp);

    boolean deleteLiveTabsDataDir(String surveyId);

    boolean deleteMediaUpload(String surveyId, String respId, String filename);

    void deleteQuota(LoginID user, String surveyId, StringList quotaNames);

    void deleteSurvey(String surveyId);

    void deleteText(String in_dialogueID, String in_respid);

    void deleteUser(String username);

    boolean editFeedback(String surveyId, long feedbackId, boolean done, String comment);

    /**
     * A final on an interface parameter is not part of the contract, and implementations may drop
     * it.
     */
    List<GTC_RESULT> findGTCresults(final String survey, File folder, Progress progress, List<String> datafiles);

    IDUploadResult genAlphaRespID(String surveyId, int statusCount, int respIdCount, int length);

    IDUploadResult genNumericRespID(String surveyId, int formEntries, long surveyLengthInMinutes, long startnumber, int length);

    List<Feedback> getAllFeedback(String surveyId);

    File getArchiveDownload(String surveyId);

    List<SurveySettings> getArchives();

    File getAssignedTabFile(String surveyId, String user);

    List<LoginID> getAssignedUsers(String surveyId);

    List<LoginID> getAssignedUsers(String surveyId, USERROLE role);

    File getBackupDownload(final String surveyNamePrefix, String backupName);

    List<BackupDescriptor> getBackups(String surveyId);

    Map<String, List<BackupDescriptor>> getBackups();

    /**
     * This returns LinkedList rather than List, so callers may use its deque methods. Narrowing
     * the return type would break them, and the same holds for the other LinkedList returns below.
     */
    LinkedList<QDataInfo> getCancelledList(String dialogueId);

    /**
     * This has the same name as the one-argument overload but a different return type, a
     * kotlin.Pair. Java code reads it with getFirst() and getSecond(), so the Kotlin standard
     * library must be on the classpath.
     */
    Pair<String, String> getCancelledList(String dialogueId, String respId);

    Set<String> getCapiDataAtClient(String surveyId, String interviewer);

    CapiSettings getCapiSettings();

    List<UploadEntry> getCapiUploads();

    List<UploadEntry> getCapiUploads(String surveyId);

    List<File> getCapturedMediaFileList(String dialogueId, MEDIA_TYPE type, String respId);

    /**
     * This differs from the previous overload only in the third parameter. A null literal there
     * binds to the respId version, because a primitive boolean cannot hold null.
     */
    List<File> getCapturedMediaFileList(String dialogueId, MEDIA_TYPE type, boolean capiMedia);

    File getCapturedMediaNoDataRoot(String dialogueId, MEDIA_TYPE type);

    File getCapturedMediaRoot(String dialogueId, MEDIA_TYPE type);

    List<String> getCasesByRespid(String surveyId, String respId);

    List<DataIdentifier> getCmplDIList(String surveyId);

    Map<String, DataIdentifier> getCmplDIMap(String surveyId);

    List<DataIdentifier> getCnclDIList(String surveyId);

    Map<String, DataIdentifier> getCnclDIMap(String surveyId);

    Colmap getColmap(String surveyId);

    int getCountValue(String dialogueId, String fname);

    /**
     * NumberFormatException is unchecked, so listing it does not force callers to catch it. Only
     * IOException is enforced by the compiler.
     */
    long getCurrentLfd(String survey) throws IOException, NumberFormatException;

    List<DataIdentifier> getDIList(String surveyId);

    List<DataIdentifier> getDIList(String surveyId, String interviewer);

    Map<String, DataIdentifier> getDIMap(String surveyId);

    Map<String, DataIdentifier> getDIMap(String in_surveyid, boolean complete);

    InterviewDataObject getData(String survey, String caseid);

    InterviewDataObject getData(String surveyId, String respondentId, String interviewer, boolean capi, boolean deleted, String password);

    /**
     * This adds a variable-name list just before the password. The six-argument form has no list,
     * and its last String is the password.
     */
    InterviewDataObject getData(String surveyId, String respondentId, String interviewer, boolean capi, boolean deleted, List<String> varNames, String password);

    InterviewDataObject getData(String survey, String respid, boolean withDeleted);

    /**
     * A null literal as the second argument is ambiguous with getData(String, String) and needs a
     * cast.
     */
    InterviewDataObject getData(String surveyId, DataIdentifier identifier);

    List<DataFile> getDataFileList(String surveyId, boolean withDeleted) throws IOException;

    File getDataZip(String dialogueId, String name, List<File> recursiveDocuments);

    File getDeletedCapturedMediaRoot(String dialogueId, MEDIA_TYPE type);

    List<DataIdentifier> getDeletedDIList(String surveyId);

    String getDictVarValue(String surveyId, String varName, double value);

    File getDownloadTmpFile(String filename);

    File getDownloadTmpFile(InterviewDocument document, DATAFILEFORMAT format, boolean labels, boolean utf8, String delimiter, String[] variables,
            String[] respIds, String filename, boolean zip, List<String> dataFiles);

    File getDownloadTmpFolder();

    List<OpenMediaExportTag> getExportTags(String surveyId);

    /**
     * This declares a checked IOException, unlike getTextResource, which declares none.
     */
    StringList getFile(String surveyId, String folder, String filename) throws IOException;

    File getFileByCapturedMediaFilename(String surveyId, String filename);

    File getFileByDataFile(String surveyid, DataFile dataFile);

    File getFileByDataFilename(String surveyId, String filename);

    EncodingResult getFileEncoding(String surveyId, String filename);

    List<IDEntry> getFullIdList(String dialogueId, boolean fullLine);

    List<File> getGtcFiles(final String survey);

    List<File> getGtcFiles(final String survey, FilenameFilter filter);

    File getIAddresses(final String surveyId, final InterviewDocument preloads, final List<String> list);

    IDEntry getId(String surveyId, String respId, boolean fullLine);

    String getIdInterviewer(String dialogueId, String uniqueRespID);

    List<IDEntry> getIdList(String dialogueId, boolean fullLine);

    MIXEDMODE getIdMixedMode(String dialogueId, String respid);

    String getIdPassword(String surveyid, String respid);

    IDSTATE getIdState(String dialogueId, String respid);

    List<IDEntry> getIds(String surveyId, DataTablesRequest request);

    String getKeyFromLicenseFile();

    StringList getLanguageRessource(String surveyid, String language);

    List<Language> getLanguages(String dialogueId);

    LicenseInformation getLicenseInformation();

    File getLiveTabsDataZip(String surveyId);

    File getLiveTabsErrorDataZip(String surveyId);

    LiveTabsMetadata getLiveTabsMetadata(String surveyId);

    StringList getLog(String surveyid);

    /**
     * Here the survey key comes first, then the log name, then the respondent. In add2Logfile and
     * the overload below, the log name leads.
     */
    File getLogfile(String surveyId, String logName, String respId, List<String> column);

    /**
     * The log name comes first here, matching add2Logfile but not the overload above.
     */
    File getLogfile(String logname, String dialogueid, List<String> headerline);

    List<String> getLogfiles(String surveyId);

    LoginID getLoginID(String user);

    StringList getMediaFileList(String surveyid);

    String getMediaRoot(String dialogueId);

    int getNoDataCount(String dialogueId);

    Map<String, String> getPredefData(String dialogueId, String respid, String marker, String posshow);

    Map<String, String> getPreload(String surveyId, String respId);

    String[] getPreloadHeader(String surveyId);

    Map<String, Map<String, String>> getPreloads(String surveyId, Set<String> respIds);

    LinkedList<QuotaEntity> getQuotaList(String in_survey);

    LinkedList<QuotaEntity> getQuotaList(String in_survey, String date);

    StringList getQuotaRestrict(String surveyId) throws IOException;

    ReportingConfig getReportingConfig(String in_surveyid);

    ReportingUserFilter getReportingUserFilter(String surveyId, String user);

    List<String> getScriptFileNames(String surveyid);

    IQdotScriptReader getScriptReader(String survey, ApplicationContext context, String[] presets);

    LinkedList<URL> getServerList();

    List<ServerLogEntry> getServerLogs();

    StringListLineSource getSkriptLineSource(String survey, ApplicationContext context);

    FolderSnapshot getSkriptSnapshot(String survey);

    StringList getSurveyList(LoginID user);

    StringList getSurveyList(LoginID user, boolean onServer);

    LinkedList<SurveyLogAction> getSurveyLogList(String surveyid);

    List<SurveyLogEntry> getSurveyLogs(String surveyid);

    List<String> getSurveyModels();

    SurveyOrder getSurveyOrder();

    String getSurveyOriginUrl(String surveyId);

    String getSurveyRoot();

    SurveySettings getSurveySettings(String surveyname);

    SurveyStatusProperties getSurveyStatusProperties(String surveyId);

    boolean getSurveyZip(File target, String surveyId, FilenameFilter filter, boolean withData);

    String getTestLfd(String surveyId);

    String getTestLfd(String surveyId, SurveySettings settings);

    StringList getTextFileList(String surveyId);

    StringList getTextResource(String survey, String fileName);

    StringList getTextResource(String surveyid, String filename, String language);

    LinkedList<LoginID> getUserList();

    StringList getVarInc(String surveyId);

    VarIncSettings getVarIncSettings(String surveyId);

    boolean gtcAppExists();

    boolean gtcFileExists(String surveyId, String filename);

    boolean hasLicenseFile();

    boolean hasMediaUpload(String surveyId, String respId, String filename);

    boolean hasServer(String url);

    void idFinished(String in_dialogueID, String in_respid, boolean log2sentdata);

    void idResume(String surveyid, String respid);

    void moveFileToDataFolder(String surveyId, String filename, DatafileDescriptor descriptor, boolean overwrite);

    void moveLogs2sentdata(String dialogueId, String respId, String errorsolveLog);

    void printActionLog(String in_dialogueID, String previousTimestamp);

    /**
     * With no quota names the varargs array is empty. quotaInc has an identical signature, so
     * calling the wrong one still compiles.
     */
    void quotaDec(String in_dialogueID, String... quota);

    void quotaInc(String in_dialogueID, String... quota);

    int quotaTarget(String surveyId, String quota);

    int quotaValue(String surveyId, String quota);

    Datalist readAndAddDatalist(Datalists datalists, String surveyId, String name);

    List<String> readExternal(File file, String surveyId, String filename);

    ElementList readWhitelist(final String dialogueId, final String respid);

    void rebuildExportData(String survey, Progress progress, List<String> names);

    boolean recoverData(String surveyId, String respId);

    void recoverLog(String surveyId, String respId);

    void refreshExportData(String survey, Progress progress, List<String> names);

    void removeCapiUpload(UploadEntry entry);

    void removeFromCapiDataAtClient(LoginID user, String surveyId, String interviewer, String... respIds);

    /**
     * The log name comes before the respondent here. The three-argument removeFromLogfiles takes
     * the respondent before the log name, and all three are Strings.
     */
    void removeFromLogfile(String surveyId, String logName, String respId);

    void removeFromLogfiles(String surveyid, String respid);

    void removeFromLogfiles(String surveyId, String respId, String logName);

    boolean removeID(final String in_dialogueId, final String in_respid, final boolean deleteData);

    void removeLog(String survey, String id);

    boolean removePreloads(String survey, Set<String> respids2delete);

    boolean resetData(String surveyId, String respId, String reason);

    void resetLogfiles(String dialogueId);

    void resetQuota(LoginID user, String dialogueId);

    void resetSurvey(LoginID requestingUser, String dialogueId);

    File runGTCforSPSS(String dialogueId, List<String> names);

    File runGTCforTables(String outputFolder, File targetZip, GTC_RESULT qform, List<String> varlist);

    File runScreenCapturer(String surveyid, File targetFolder, int width, int height);

    void saveSurveyOriginUrl(String surveyId, String url);

    void sendUsageFromConfig(String fileLocation);

    boolean setCapiSettings(CapiSettings settings);

    boolean setCatiSettings(String surveyId, CatiSettings settings);

    boolean setColmap(String surveyId, InputStream in);

    /**
     * The content comes first and the survey key second, the reverse of the stream overload above.
     */
    boolean setColmap(StringList colmap, String surveyid);

    /**
     * This declares IOException, which callers must catch or declare.
     */
    void setCurrentLfd(String id, long lfd) throws IOException;

    void setLicenseInformation(LicenseInformation info);

    boolean setReportingConfig(String surveyId, ReportingConfig config);

    boolean setReportingUserFilter(String surveyId, String user, ReportingUserFilter filter);

    boolean setSurveySettings(String in_survey, SurveySettings setting);

    boolean setVarInc(StringList varInc, String surveyId, Map<String, String> labels);

    void setVarIncSettings(String surveyId, VarIncSettings settings);

    boolean skriptChanged(FolderSnapshot snapshot);

    void startSurvey(String in_dialogueId, IDRequest eingabe);

    boolean streamFeedbackScreenshot(String surveyId, String id, OutputStream out);

    boolean surveyExists(String surveyid);

    boolean surveyExistsInArchive(String surveyid);

    boolean textFileExists(String dialogueId, String filename);

    Date textFileLastModified(String dialogueId, String filename);

    DefaultResponse unzipCapiData(String survey, String interviewer,
                                  String filename, File capiData);

    boolean unzipSurvey(Progress progress, File zipped, String surveyId);

    boolean unzipSurvey(Progress progress, File zipped, String surveyId, boolean overwrite);

    boolean updateData(InterviewDataObject data);

    void validateDatalist(ApplicationContext context, String surveyId, String datalistId);

    boolean varIncExists(String surveyId);

    Date varIncLastModified(String surveyId);

    /**
     * This declares plain Exception, so every caller must catch or rethrow Exception itself.
     */
    void writeDataFile(String survey, String filename, String content) throws Exception;

    boolean writeFeedback(Feedback feedback, InputStream file);

    void writeFileToSurvey(String survey, String filename, StringList lines, String type);

    void writeInterview(InterviewDataObject record, boolean advanceLfd);

    /**
     * This declares IOException, while the three writeTextFile overloads report failure only
     * through their boolean result.
     */
    void writeMediaFile(String dialogueId, String filename, byte[] content) throws IOException;

    void writeText(String textId, String text, StringList content);

    boolean writeTextFile(String dialogueId, String filename, InputStream in);

    boolean writeTextFile(String dialogueId, String fileName, StringList data, String encoding);

    /**
     * A null literal as the third argument is ambiguous between this overload and the InputStream
     * one and needs a cast.
     */
    boolean writeTextFile(String dialogueId, String filename, byte[] data);

    boolean writeUsageToConfig(Company company);

    /**
     * The name comes before the survey key, and both are Strings. The five-argument overload adds
     * a String filter and withMedia.
     */
    File zipSurvey(final String name, final String dialogueId, final boolean withData);

    File zipSurvey(String name, String dialogueId, boolean withData, String filter, boolean withMedia);
}
