/*
 * Keeps each survey's working files on disk below the survey root: per-case CSV log files in a
 * "log" folder, a rolling survey.log, JSON settings and reporting files, per-tablet CAPI tracking
 * sets, and the respondent ID lists respo.lst (single use) and respm.lst (multi use), plus the
 * running-number counter lfdcount.lst. Most public methods are synchronized on the manager, so one
 * instance never interleaves its own read-modify-write cycles on these files. Respondent edits go
 * through findEntry, which splits respo.lst into the lines before a match, the matched entry and
 * the lines after it; the caller changes the entry and EntryFindResult.write rebuilds the file.
 * The settings getters turn legacy text files into JSON on first read and then delete those files.
 * Interview starts run startSurvey, then startOnce or startMulti, which check the ID lists and
 * draw a number from getLfd.
 */
package quabedex.base.filesystem;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import quabedex.Utils;
import quabedex.base.DataEntity;
import quabedex.base.EntryChangeResult;
import quabedex.base.IDProperties;
import quabedex.base.IDRequest;
import quabedex.base.IDUploadResult;
import quabedex.base.InterviewDocument;
import quabedex.base.LoginID;
import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.SummaryProperties;
import quabedex.base.SurveyStats;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.CAPI_SYNC_MODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.CatiSettings;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.PreloadContent;
import quabedex.base.json.model.QuotaFilter;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveyOrder;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.log.SurveyLogEntry;
import quabedex.base.misc.EncryptUtils;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLMainFrame;
import quabedex.html.server.SurveyServer;
import quabedex.tokenizer.tokens.Token;

public class SurveyManager {
    /**
     * The four root folders are read once from the server at construction, and every survey path
     * below is built from them.
     */
    private final SurveyServer server;
    /**
     * Gives access to server and survey logging, the user list, text resources, download temp
     * files, preload storage and known servers.
     */
    private final IResourceAccess ra;
    private final String configRoot;
    private final String mediaRoot;
    private final String modelRoot;
    private final String surveyRoot;

    public SurveyManager(SurveyServer server, IResourceAccess ra) {
        this.server = server;
        this.ra = ra;
        this.configRoot = server.getConfigRoot();
        this.mediaRoot = server.getMediaRoot();
        this.modelRoot = server.getModelRoot();
        this.surveyRoot = server.getSurveyRoot();
    }

    /**
     * Moves one case's log into sentdata/log under a timestamped name. When logfile is empty the
     * whole file log/<respid> is copied out and the original is then deleted. Otherwise only the
     * lines whose third field matches logfile are extracted, and those lines are then stripped
     * from the original.
     */
    public synchronized
    void moveLogs2sentdata(String survey, String logfile, String respid) {
        // getLogfile returns a temp copy, not the original file, so the rename below moves that
        // copy. Its messages go into a throwaway list and are discarded.
        File src = getLogfile(survey, respid, logfile, new LinkedList<>());

        if (src == null || false == src.exists()) {
            return;
        }

        // The target name is logfile, timestamp and respid joined by dots. With logfile "x" and
        // respid "r1" this gives "x.<timestamp>.r1", so repeated moves of the same case differ
        // only by timestamp.
        String suffix = Resources.DF_YYYYMMDDHHMMSS.format(new Date());
        File dest = FileAccess.getFileObject(surveyRoot, survey, "sentdata", "log", String.format("%s.%s.%s", logfile, suffix, respid));

        // A logfile or respid containing path segments that resolve outside sentdata/log, or onto
        // that folder itself, ends the method before anything is created or moved.
        if (!isWithin(FileAccess.getFileObject(surveyRoot, survey, "sentdata", "log"), dest)) {
            return;
        }

        File destDir = dest.getParentFile();

        // The folder is created only when it is missing. If creation fails, the error is logged
        // and the temp copy stays where it is.
        if (!destDir.exists() && false == destDir.mkdirs()) {
            ra.addServerLog(LOGLEVEL.ERROR, "Couldn't create directory: " + destDir.getAbsolutePath());
            return;
        }

        // The original log is cleaned only after the rename succeeds. A failed rename leaves the
        // original log whole and only logs the error.
        if (true == src.renameTo(dest)) {
            if (StringTools.nullOrEmpty(logfile)) {
                FileAccess.getFileObject(surveyRoot, survey, "log", respid).delete();
            } else {
                removeFromLogfile(survey, respid, logfile);
            }
        } else {
            ra.addServerLog(LOGLEVEL.ERROR, String.format("Couldn't move %s to %s", src.getAbsolutePath(),
                    dest.getAbsolutePath()));
        }
    }

    /**
     * Deletes the survey's whole log folder, including every per-case log file in it.
     */
    public synchronized
    void resetLogfiles(String survey) {
        File logFolder = FileAccess.getFileObject(surveyRoot, survey, "log");
        FileTools.deleteRecursively(logFolder);
    }

    /**
     * Appends one CSV line ending in CRLF to log/<logName>. The readers below split lines with
     * fromCSV and index fields 1 and 2, so every line written here needs at least three fields. An
     * empty survey, name or CSV result ends the call with nothing written.
     */
    public synchronized
    void add2Logfile(String survey, String logName, List<String> line) {
        String res = StringTools.toCSV(line);

        if (StringTools.nullOrEmpty(survey, logName, res)) return;

        File tmpFile = FileAccess.getFileObject(surveyRoot, survey, "log", logName);

        File logFolder = tmpFile.getParentFile();

        // A failed mkdirs is only logged. The write is still tried, and the exception it raises is
        // printed by the catch below.
        if (!logFolder.exists()) {
            if (false == logFolder.mkdirs()) {
                ra.addServerLog(LOGLEVEL.ERROR, "Couldn't create folder: " + logFolder.getAbsolutePath());
            }
        }

        try (
                BufferedWriter bw =
                        new BufferedWriter(FileTools.getUTF8FileOutputStreamWriter(tmpFile, true))) {
            bw.write(String.format("%s\r\n", res));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the names of regular files directly inside the survey's log folder; subfolders are
     * skipped. The result is null both when the folder is missing and when it holds no files, so
     * callers must test for null rather than for an empty list.
     */
    public synchronized
    List<String> getLogfiles(String surveyName) {
        List<String> ret = new LinkedList<>();

        File logFolder = FileAccess.getFileObject(surveyRoot, surveyName, "log");

        if (!logFolder.exists()) return null;

        File[] fList = logFolder.listFiles();

        for (File file : fList) {
            if (file.isFile()) {
                ret.add(file.getName());
            }
        }

        return ret.isEmpty() ? null : ret;
    }

    /**
     * Here respid names the log file under log/, and logfile is a regular expression tested
     * against the third CSV field of each line. String.matches must match the whole field, so
     * "A.*" accepts "ABC" but not "xABC". Matching lines go into a download temp file named
     * survey_logfile_respid. An empty logfile hands off to the whole-file copy instead.
     */
    public synchronized
    File getLogfile(String survey, String respid, String logfile, List<String> out) {
        if (StringTools.nullOrEmpty(logfile)) {
            return getLogfile(survey, respid, out);
        }

        File src = FileAccess.getFileObject(surveyRoot, survey, "log", respid);

        // The file must resolve strictly inside this survey's log folder and must exist; otherwise
        // a message goes to out and the result is null.
        if (!isLogPath(survey, src) || !src.exists()) {
            out.add(String.format("Logfile %s not found.", respid));

            return null;
        }

        File ret = ra.getDownloadTmpFile(String.format("%s_%s_%s", survey, logfile, respid));

        // Stays true until a line matches. An empty result is never returned as a file; it becomes
        // null below.
        boolean isEmpty = true;

        try (BufferedReader br =
                     FileTools.getUTF8BufferedReader(src);
             BufferedWriter bw = new BufferedWriter(
                     FileTools.getUTF8FileOutputStreamWriter(ret, false))) {

            String tmpLine;

            while ((tmpLine = br.readLine()) != null) {
                String[] splitted = StringTools.fromCSV(tmpLine);

                if (splitted[2].matches(logfile)) {
                    isEmpty = false;

                    bw.write(String.format("%s\r\n", tmpLine));
                }
            }
        } catch (Exception ex) {
            // An I/O error adds a message, but any lines written before it are kept, so a partial
            // extract can still be returned.
            out.add(String.format("Unexpected IO error while processing %s/%s.", src.getAbsolutePath(),
                    ret.getAbsolutePath()));
        }

        // When nothing matched, or an error came before the first match, the temp file is removed
        // and null is returned.
        if (isEmpty) {
            if (ret.exists()) {
                ret.delete();
            }

            return null;
        }

        return ret;
    }

    /**
     * Removes from log/<respid> every line whose third field matches the logfile regex. The kept
     * lines go to respid.tmp first, then the original is deleted and the temp file renamed over
     * it.
     */
    public synchronized
    void removeFromLogfile(String survey, String respid, String logfile) {
        File src = FileAccess.getFileObject(surveyRoot, survey, "log", respid);

        // The same containment and existence check as getLogfile, so a respid that escapes the log
        // folder is ignored.
        if (!isLogPath(survey, src) || !src.exists()) return;

        File tmpFile = FileAccess.getFileObject(surveyRoot, survey, "log", respid + ".tmp");

        try (BufferedReader br =
                     FileTools.getUTF8BufferedReader(src);
             BufferedWriter bw = new BufferedWriter(
                     FileTools.getUTF8FileOutputStreamWriter(tmpFile, false))) {

            String tmpLine;

            while ((tmpLine = br.readLine()) != null) {
                String[] splitted = StringTools.fromCSV(tmpLine);

                if (!splitted[2].matches(logfile)) {
                    bw.write(String.format("%s\r\n", tmpLine));
                }
            }
        } catch (Exception ex) {
            // On a read or write error only the temp file is removed and the original log stays
            // unchanged.
            ra.addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Unexpected IO error while removing logs for case %s " +
                                                                  "from %s.",
                    logfile, src.getAbsolutePath()));
            tmpFile.delete();
            return;
        }

        // If the delete succeeds but the rename fails, the kept lines survive only in the .tmp
        // file, as the log message reports.
        if (!src.delete()) {
            ra.addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Couldn't delete file %s", src.getAbsolutePath()));
        } else {
            if (!tmpFile.renameTo(src)) {
                ra.addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Couldn't rename %s to %s.",
                        tmpFile.getAbsolutePath(), src.getAbsolutePath()));
            }
        }
    }

    /**
     * Works in one of two modes on every file in the log folder. With a logfile pattern, each file
     * is filtered by removeFromLogfile on the third field. With an empty logfile, lines whose
     * second field matches respid are removed. respid is applied as a regular expression, so "a.1"
     * also matches "ab1".
     */
    public synchronized
    void removeFromLogfiles(String survey, String respid, String logfile) {
        List<String> files = getLogfiles(survey);

        // No log folder, or an empty one, means there is nothing to filter.
        if (null == files) return;

        if (!StringTools.nullOrEmpty(logfile)) {
            for (String file : files) {
                removeFromLogfile(survey, file, logfile);
            }

            return;
        }

        for (String file : files) {
            // The names come from listing the log folder itself, so this loop does no isLogPath
            // check.
            File src = FileAccess.getFileObject(surveyRoot, survey, "log", file);
            File tmpFile = FileAccess.getFileObject(surveyRoot, survey, "log", file + ".tmp");

            try (BufferedReader br=
                         FileTools.getUTF8BufferedReader(src);
                 BufferedWriter bw = new BufferedWriter(
                         FileTools.getUTF8FileOutputStreamWriter(tmpFile, false))) {

                String tmpLine;

                while ((tmpLine = br.readLine()) != null) {
                    String[] splitted = StringTools.fromCSV(tmpLine);

                    if (!splitted[1].matches(respid)) {
                        bw.write(String.format("%s\r\n", tmpLine));
                    }
                }
            } catch (Exception ex) {
                // A failing file is skipped with its original left in place, and the loop goes on
                // with the next file.
                ra.addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Unexpected IO error while removing logs for respid %s " +
                                "from %s.",
                        respid, src.getAbsolutePath()));
                tmpFile.delete();
                continue;
            }

            // The same delete-then-rename swap as in removeFromLogfile, done once per file.
            if (!src.delete()) {
                ra.addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Couldn't delete file %s", src.getAbsolutePath()));
            } else {
                if (!tmpFile.renameTo(src)) {
                    ra.addSurveyLog(LOGLEVEL.ERROR, survey, String.format("Couldn't rename %s to %s.",
                            tmpFile.getAbsolutePath(), src.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * Copies log/<respid> whole into a download temp file named survey_respid. This overload is
     * not synchronized itself; the synchronized four-argument overload calls it when logfile is
     * empty.
     */
    public File getLogfile(String survey, String respid, List<String> out) {
        File src = FileAccess.getFileObject(surveyRoot, survey, "log", respid);

        if (!isLogPath(survey, src) || !src.exists()) {
            out.add(String.format("Logfile %s not found.", respid));
            return null;
        }

        File ret = ra.getDownloadTmpFile(String.format("%s_%s", survey, respid));

        try {
            FileTools.copyFile(src.getAbsolutePath(), ret.getAbsolutePath());
        } catch (IOException ex) {
            // A copy failure is reported through out and yields null, as a missing file does.
            out.add(String.format("Couldn't prepare %s.", respid));

            return null;
        }

        return ret;
    }

    /**
     * Checks two things: the survey's log folder must resolve inside surveyRoot, so a survey name
     * with ".." cannot escape, and the file must resolve inside that log folder.
     */
    private boolean isLogPath(String survey, File file) {
        File logFolder = FileAccess.getFileObject(surveyRoot, survey, "log");

        return isWithin(new File(surveyRoot), logFolder) && isWithin(logFolder, file);
    }

    /**
     * Compares canonical forms, so ".." segments and symbolic links are resolved before the test.
     * Path.startsWith compares whole name elements, so /s/log2 is not within /s/log. The base
     * itself does not count as within. Any I/O error while resolving counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            File canonicalBase = base.getCanonicalFile();
            File canonicalFile = file.getCanonicalFile();

            return !canonicalFile.equals(canonicalBase) && canonicalFile.toPath().startsWith(canonicalBase.toPath());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Takes the survey name, running number and current screen from the interview document.
     */
    public synchronized
    void addLog(LOGLEVEL level, InterviewDocument doc, String entry) {
        addLog(level, doc.getSurveyName(), doc.getLfd(), doc.getCurrentScreen(), entry);
    }

    /**
     * A survey-level entry with no running number or screen.
     */
    public synchronized
    void addLog(LOGLEVEL level, String survey, String entry) {
        addLog(level, survey, null, null, entry);
    }

    /**
     * Builds a SurveyLogEntry and appends its string form plus CRLF to survey.log, then passes the
     * file to FileTools.rollUTF8File. getSurveyLogs reads each line back through
     * SurveyLogEntry.getInstance. An empty survey or entry text writes nothing.
     */
    private synchronized void addLog(LOGLEVEL level, String survey, String lfd, String screen, String logEntry) {
        if (StringTools.nullOrEmpty(survey, logEntry)) return;

        SurveyLogEntry log = new SurveyLogEntry();
        log.setLevel(level);
        log.setSurvey(survey);
        log.setLfd(lfd);
        log.setScreen(screen);
        log.setEntry(logEntry);

        File logf = FileAccess.getFileObject(surveyRoot, survey, "survey.log");

        BufferedWriter bw = null;

        try {
            bw = new BufferedWriter(FileTools.getUTF8FileOutputStreamWriter(logf, true));
            bw.write(String.format("%s\r\n", log));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing flushes the buffered writer, so without this close the line would not reach
            // the file.
            try {
                if (null != bw) {
                    bw.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        FileTools.rollUTF8File(logf, 5, 1);
    }

    /**
     * Returns a snapshot copy of survey.log. If no log exists yet, an empty one is created so
     * there is always something to copy. The copy is named with the current epoch milliseconds
     * followed by "survey.log".
     */
    public synchronized
    File copyLog(String survey) {
        File srcLog = FileAccess.getFileObject(surveyRoot, survey, "survey.log");

        if (!srcLog.exists()) {
            if (!FileTools.createEmptyUTF8file(srcLog)) {
                addLog(LOGLEVEL.ERROR, survey, "Couldn't create empty file: survey.log");

                return null;
            }
        }

        File destLog = null;

        // If a file with that name already exists, the loop asks again for the time until the
        // millisecond changes and gives an unused name.
        while (null == destLog || (true == destLog.exists())) {
            destLog = FileAccess.getFileObject(surveyRoot, survey, new Date().getTime() + "survey.log");
        }

        try {
            FileTools.copyFile(srcLog, destLog);
        } catch (IOException ex) {
            addLog(LOGLEVEL.ERROR, survey, "Couldn't create copy of survey.log");

            return null;
        }

        return destLog;
    }

    /**
     * Parses survey.log line by line, dropping lines that SurveyLogEntry.getInstance turns into
     * null. Any exception during reading is printed, and the entries parsed up to that point are
     * returned.
     */
    public synchronized
    List<SurveyLogEntry> getSurveyLogs(String survey) {
        List<SurveyLogEntry> ret = new LinkedList<>();

        File logf = FileAccess.getFileObject(surveyRoot, survey, "survey.log");

        try (BufferedReader br = FileTools.getUTF8BufferedReader(logf)) {

            String tmpLine;

            while ((tmpLine = br.readLine()) != null) {
                SurveyLogEntry entry = SurveyLogEntry.getInstance(survey, tmpLine);

                if (null != entry) {
                    ret.add(entry);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Lists the subfolder names under the model root, which createSurvey accepts as model names. A
     * missing root gives an empty list.
     */
    public synchronized
    List<String> getModels() {
        List<String> ret = new LinkedList<>();

        File model = new File(modelRoot);

        if (!model.exists()) return ret;

        File[] fList = model.listFiles();

        for (File f : fList) {
            if (f.isDirectory()) {
                ret.add(f.getName());
            }
        }

        return ret;
    }

    /**
     * Loads reporting.json and brings it in line with the current users. The user set is the
     * survey's access list plus the id of every admin. Without a file, a fresh configuration is
     * built per user from the legacy summary properties, surveystats.cfg, the table assignment and
     * quotafilter.json, and then saved. With a file, users no longer in the set are dropped and
     * new ones get a default filter. A file that exists but cannot be read gives null.
     */
    public synchronized
    ReportingConfig getReportingConfig(String surveyName) {
        ReportingConfig content = null;

        File reporting = FileAccess.getFileObject(surveyRoot, surveyName, "reporting.json");

        if (reporting.exists()) {
            content = readJsonFile(reporting, ReportingConfig.class, "UTF-8");

            if (null == content) return null;
        }

        SurveySettings cfg = getSurveySettings(surveyName);
        // Unreadable survey settings fall back to an empty list, so only admins receive reporting
        // entries.
        List<String> userList = cfg == null ? new LinkedList<>() : cfg.getAccess();

        LinkedList<LoginID> logins = ra.getUserList();

        for (LoginID li : logins) {
            if (li.isAdmin()) {
                userList.add(li.getId());
            }
        }

        if (null == content) {
            content = new ReportingConfig();

            SummaryProperties sp = getSummaryProperties(surveyName);

            for (String listItem : userList) {
                ReportingUserFilter cfgItem = new ReportingUserFilter();

                cfgItem.setOverview(sp.hasOverview());
                cfgItem.setStats(sp.hasStats());
                cfgItem.setTables(sp.hasTables());
                cfgItem.setTabfile(getAssignedTabFile(surveyName, listItem).getName());

                // The total, ignore, current, cancelled and finished values are set on the whole
                // configuration, not per user, so reading them again for each user only rewrites
                // the same fields.
                StringList texts = ra.getTextRessource(surveyName, "surveystats.cfg");

                if (null != texts) {
                    SurveyStats statCfg = new SurveyStats(texts);

                    content.setTotal(statCfg.getTotalText());
                    content.setIgnoreids(statCfg.getIgnoreIds());
                    content.setCurrent(statCfg.getCurrentText());
                    content.setCancelled(statCfg.getCancelledText());
                    content.setFinished(statCfg.getFinished());
                }

                List<QuotaFilter> qfs = getQuotaFilter(surveyName);

                // If several quota filters name the same user, the last one in the list sets the
                // quota variables.
                for (QuotaFilter qf : qfs) {
                    if (listItem.equals(qf.getUserid())) {
                        cfgItem.setQuotavars(qf.getQuotavars());
                    }
                }

                content.getAccess().put(listItem, cfgItem);
            }

            // Legacy reporting files are deleted only when at least one user received an entry, so
            // a survey with no users keeps them for a later migration.
            if (!userList.isEmpty()) {
                removeOldReportingFiles(surveyName);
            }

            setReportingConfig(surveyName, content);
        } else {
            Map<String, ReportingUserFilter> userConfigs = content.getAccess();
            Set<String> removeList = new HashSet<>();

            // Keys are collected first and removed in a second loop, since removing inside the
            // keySet iteration would throw ConcurrentModificationException.
            for (String key : userConfigs.keySet()) {
                if (false == userList.contains(key)) {
                    removeList.add(key);
                }
            }

            boolean contentModified = false;

            for (String removable : removeList) {
                userConfigs.remove(removable);

                contentModified = true;
            }

            for (String newUser : userList) {
                if (false == userConfigs.containsKey(newUser)) {
                    userConfigs.put(newUser, new ReportingUserFilter());

                    contentModified = true;
                }
            }

            // The file is written back only when users were added or dropped, so a plain read does
            // not rewrite it.
            if (contentModified) {
                setReportingConfig(surveyName, content);
            }
        }

        return content;
    }

    /**
     * An empty userID gives null. For any other user the result is never null: a missing
     * configuration or entry gives a new default ReportingUserFilter.
     */
    public synchronized
    ReportingUserFilter getReportingUserFilter(String surveyName, String userID) {
        if (StringTools.nullOrEmpty(userID)) return null;

        ReportingUserFilter ret = null;

        ReportingConfig shc = getReportingConfig(surveyName);

        if (null != shc) {
            ret = shc.getAccess().get(userID);
        }

        return ret == null ? new ReportingUserFilter() : ret;
    }

    /**
     * Replaces or adds one user's filter. getReportingConfig may already save the file while
     * syncing users, and the updated configuration is then saved again.
     */
    public synchronized
    boolean setReportingUserFilter(String surveyname, String userID, ReportingUserFilter sho) {
        if (StringTools.nullOrEmpty(userID) || StringTools.nullOrEmpty(surveyname) || sho == null) return false;

        ReportingConfig shc = getReportingConfig(surveyname);

        if (null == shc) return false;

        shc.getAccess().put(userID, sho);

        return setReportingConfig(surveyname, shc);
    }

    /**
     * Stores the CATI settings inside the survey settings and logs the change. The log text shows
     * the whole settings object, not only the CATI part. Missing or unreadable settings, or a
     * failed save, give false.
     */
    public synchronized
    boolean setCatiSettings(String surveyName, CatiSettings cati) {
        if (StringTools.nullOrEmpty(surveyName)) return false;

        SurveySettings cfg = getSurveySettings(surveyName);

        if (null == cfg) return false;

        cfg.setCatiSettings(cati);

        if (false == setSurveySettings(surveyName, cfg)) {
            return false;
        }

        addLog(LOGLEVEL.INFO, surveyName, String.format("CatiSettings changed to %s", cfg));

        return true;
    }

    /**
     * The survey folder must already exist; this method never creates it. A write error gives
     * false.
     */
    public synchronized
    boolean setReportingConfig(String surveyName, ReportingConfig reportingConfig) {
        File folder = FileAccess.getFileObject(surveyRoot, surveyName);

        if (StringTools.nullOrEmpty(surveyName) || !folder.exists() || !folder.isDirectory()) {
            return false;
        }

        File json = FileAccess.getFileObject(surveyRoot, surveyName, "reporting.json");

        try {
            FileTools.writeJsonToFile(json, reportingConfig, "UTF-8");
        } catch (IOException ex) {
            return false;
        }

        return true;
    }

    /**
     * Read errors and JSON syntax errors are logged with the same message and both give null, so
     * callers treat null as "present but unreadable".
     */
    private <T>
    T readJsonFile(File source, Class<T> type, String charsetName) {
        try {
            return FileTools.readFromJsonFile(source, type, charsetName);
        } catch (IOException ex) {
            ra.addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]", Resources.texts.get("ERR_READ_FILE"), source.getAbsolutePath()));

            return null;
        } catch (JsonSyntaxException ex) {
            ra.addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]", Resources.texts.get("ERR_READ_FILE"), source.getAbsolutePath()));

            return null;
        }
    }

    /**
     * Reading settings also migrates, fills defaults, prunes and saves them. Without config.json,
     * values come from the legacy access, status, title, ID property and language files, and those
     * files are then deleted. Next, CAPI modes get defaults, an unknown server reference is
     * cleared, and outside CAPI the access list is pruned. The result is written back only when it
     * was newly built or pruned, or when the server was cleared.
     */
    public
    synchronized SurveySettings getSurveySettings(String surveyName) {
        SurveySettings content = null;

        File cfg = FileAccess.getFileObject(surveyRoot, surveyName, "config.json");
        boolean save2disk = false;

        if (cfg.exists()) {
            content = readJsonFile(cfg, SurveySettings.class, "UTF-8");

            // An unreadable config.json ends the call with null and skips migration, so a damaged
            // file is not overwritten with rebuilt defaults.
            if (null == content) return null;
        }

        if (null == content) {
            content = new SurveySettings();

            content.setAccess(getAccessList(surveyName).getList());
            content.setActive(getSurveyStatus(surveyName));
            content.setTitle(getSurveyTitle(surveyName));

            IDProperties idp = getIdProperties(surveyName);

            if (null != idp) {
                content.setTestmode(idp.testMode);
                content.setAcceptUnknownIDs(idp.acceptUnknown);
                content.setUrlParameter(idp.urlParam);
            }

            Map<String, String> languages = new LinkedHashMap<>();

            for (DataEntity dataEntity : getLanguages(surveyName)) {
                languages.put(dataEntity.getValue(), dataEntity.getName());
            }

            content.setLanguages(languages);

            // The legacy files are deleted here, after their values are copied into content; the
            // save to config.json happens at the end of the method.
            removeOldFiles(surveyName);

            save2disk = true;
        }

        // The name always comes from the folder argument, whatever the stored file says.
        content.setName(surveyName);

        // These two defaults do not set save2disk, so they reach disk only when another change
        // triggers a save.
        if (null == content.getCapiMode()) {
            content.setCapiMode(CAPI_INTERVIEW_MODE.anonymous);
        }

        if (null == content.getCapiSyncMode()) {
            content.setCapiSyncMode(CAPI_SYNC_MODE.manual);
        }

        String server = content.getServer();

        // A server id that the resource access no longer knows is cleared and the cleared value is
        // saved.
        if (!StringTools.nullOrEmpty(server) && !ra.hasServer(server)) {
            content.setServer(null);

            save2disk = true;
        }

        // Outside CAPI, an access entry stays only if it matches a user who is not an admin.
        // Example: access [u1, a1, x9], where a1 is an admin and x9 is not in the user list,
        // becomes [u1]. Admins reach every survey through their rights instead.
        if (!ConfigStuff.isCapi()) {
            LinkedList<LoginID> users = ra.getUserList();

            List<String> access = content.getAccess();
            Set<String> toRemove = new HashSet<>();

            for (String userName : access) {
                // Starts as true, and only a matching non-admin user clears it, so unknown ids and
                // admin ids are both removed.
                boolean remove = true;

                for (LoginID user : users) {
                    if (userName.equals(user.getId())) {
                        if (!user.isAdmin()) {
                            remove = false;
                        }
                    }
                }

                if (remove) {
                    toRemove.add(userName);
                }
            }

            if (!toRemove.isEmpty()) {
                content.getAccess().removeAll(toRemove);

                save2disk = true;
            }
        }

        if (save2disk) {
            setSurveySettings(surveyName, content);
        }

        return content;
    }

    /**
     * Requires an existing survey folder. A write error gives false, which getSurveySettings
     * ignores when it saves.
     */
    public
    synchronized boolean setSurveySettings(String survey, SurveySettings cfg) {
        File folder = FileAccess.getFileObject(surveyRoot, survey);

        if (StringTools.nullOrEmpty(survey) || !folder.exists() || !folder.isDirectory()) {
            return false;
        }

        File json = FileAccess.getFileObject(surveyRoot, survey, "config.json");

        try {
            FileTools.writeJsonToFile(json, cfg, "UTF-8");
        } catch (IOException ex) {
            return false;
        }

        return true;
    }

    /**
     * Reads the server-wide surveyaccess.json from the config root. A missing file gives an empty
     * SurveyOrder; an unreadable one gives null.
     */
    public synchronized SurveyOrder getSurveyOrder() {
        File orderConfig = FileAccess.getFileObject(configRoot, "surveyaccess.json");

        if (!orderConfig.exists()) return new SurveyOrder();

        SurveyOrder ret = readJsonFile(orderConfig, SurveyOrder.class, "UTF-8");

        return ret;
    }

    /**
     * Reads the order, adds the survey for the user and writes it back. A null order, meaning an
     * unreadable file, refuses the update so the existing file is not replaced by one holding a
     * single entry.
     */
    public synchronized boolean add2SurveyOrder(String survey, String user) {
        if (StringTools.nullOrEmpty(survey) || StringTools.nullOrEmpty(user)) return false;

        SurveyOrder orderConfig = getSurveyOrder();

        if (null == orderConfig) return false;

        orderConfig.add(survey, user);

        File orderConfigJson = FileAccess.getFileObject(configRoot, "surveyaccess.json");

        try {
            FileTools.writeJsonToFile(orderConfigJson, orderConfig, "UTF-8");
        } catch (IOException ex) {
            ra.addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]", Resources.texts.get("ERR_WRITE_FILE"), orderConfigJson.getAbsolutePath()));
            return false;
        }

        return true;
    }

    /**
     * Reads capi/<tablet>.json, the set of respids recorded as held by that client. A missing
     * file, or an IOException while reading, gives an empty set.
     */
    public synchronized Set<String> getCapiDataAtClient(String survey, String tablet) {
        File uploadTrack = FileAccess.getFileObject(surveyRoot, survey, "capi", tablet + ".json");

        Set<String> ret = new HashSet<>();

        if (uploadTrack.exists()) {
            try {
                ret = FileTools.readFromJsonFile(uploadTrack, new TypeToken<Set<String>>() {
                }.getType(), "UTF-8");
            } catch (IOException ex) {
                ra.addServerLog(LOGLEVEL.ERROR, "Couldn't read " + uploadTrack.getAbsolutePath());
            }
        }

        return ret;
    }

    /**
     * Adds respids to the tablet's set and rewrites it; since it is a set, respids already present
     * are not duplicated. A write failure is only logged.
     */
    public synchronized void addToCapiDataAtClient(String survey, String tablet, String... respid) {
        File uploadTrack = FileAccess.getFileObject(surveyRoot, survey, "capi", tablet + ".json");

        Set<String> cidOnclient = getCapiDataAtClient(survey, tablet);

        for (String rid : respid) {
            cidOnclient.add(rid);
        }

        try {
            FileTools.writeJsonToFile(uploadTrack, cidOnclient, "UTF-8");
        } catch (IOException ex) {
            ra.addServerLog(LOGLEVEL.ERROR, "Couldn't write " + uploadTrack.getAbsolutePath());
        }
    }

    /**
     * Removes respids from the tablet's set, logging each actual removal when a login is given.
     * When the set becomes empty the file is deleted, so "no file" and "empty set" mean the same
     * thing to getCapiDataAtClient.
     */
    public synchronized void removeFromCapiDataAtClient(LoginID li, String survey, String tablet, String... respid) {
        File uploadTrack = FileAccess.getFileObject(surveyRoot, survey, "capi", tablet + ".json");

        if (!uploadTrack.exists()) return;

        Set<String> removeDataAtClient = getCapiDataAtClient(survey, tablet);

        for (String rid : respid) {
            if (removeDataAtClient.contains(rid)) {
                removeDataAtClient.remove(rid);

                if (li != null) {
                    ra.addSurveyLog(LOGLEVEL.INFO, survey, String.format("%s removed %s from clients cache %s", li.getId(),
                            rid, tablet));
                }
            }
        }

        try {
            if (removeDataAtClient.isEmpty()) {
                if (false == uploadTrack.delete()) {
                    // Throwing here lets a failed delete share the catch block's log message with
                    // a failed write.
                    throw new IOException();
                }
            } else {
                FileTools.writeJsonToFile(uploadTrack, removeDataAtClient, "UTF-8");
            }
        } catch (IOException ex) {
            ra.addServerLog(LOGLEVEL.ERROR, "Couldn't write or delete " + uploadTrack.getAbsolutePath());
        }
    }

    /**
     * Copies the model's inner folder model/<model>/<model> to the new survey folder, and
     * model/<model>/media/<model>, when present, to media/<survey>. On any I/O error whatever
     * exists at either destination is deleted recursively and false is returned.
     */
    public synchronized boolean createSurvey(String survey, String model) {
        File source = FileAccess.getFileObject(modelRoot, model, model);
        File dest = FileAccess.getFileObject(surveyRoot, survey);

        File modelMediaSource = FileAccess.getFileObject(modelRoot, model, "media", model);
        File mediaDest = FileAccess.getFileObject(mediaRoot, survey);

        try {
            FileTools.copyDir(source, dest);

            if (modelMediaSource.exists()) {
                FileTools.copyDir(modelMediaSource, mediaDest);
            }

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (dest.exists()) {
            FileTools.deleteRecursively(dest);
        }

        if (mediaDest.exists()) {
            FileTools.deleteRecursively(mediaDest);
        }

        return false;
    }

    /**
     * Treats each folder under the survey root as a survey. A null user or a missing root gives an
     * empty list. Loading settings for each survey can migrate and save them as a side effect. A
     * survey is listed if the user holds viewallsurveys or is in its access list; surveys with
     * unreadable settings are skipped.
     */
    public synchronized StringList getSurveyList(LoginID uname, boolean nur_aktive) {
        StringList ret = new StringList();
        File surveyBase = new File(surveyRoot);

        if (uname == null) return ret;

        if (!surveyBase.isDirectory() || !surveyBase.exists()) {
            return ret;
        }

        File[] fList = surveyBase.listFiles();

        for (File file : fList) {
            if (file.isDirectory()) {
                String survey = file.getName();
                SurveySettings ss = getSurveySettings(survey);

                if (ss == null) continue;

                if (uname.hasRight(USERRIGHT.viewallsurveys) || ss.getAccess().contains(uname.getId())) {
                    // With nur_aktive set, only surveys whose settings are active are kept;
                    // otherwise every accessible survey is.
                    if (!nur_aktive || nur_aktive && ss.isActive()) {
                        ret.add(survey);
                    }
                }
            }
        }

        return ret;
    }

    /* Die Datei table_id_assign.lst legt eine Zuordnung zwischen Evaluationsprofil und Benutzer fest.
    Wenn diese Datei vorhanden ist und der Benutzer zugeordnet ist, wird das zugeordnete Profil verwendet,
    ansonsten a.tab.
    */
    @Deprecated
    private File getAssignedTabFile(String surveyName, String userId) {
        // gtc/table_id_assign.lst takes priority over the text resource of the same name. If the
        // file exists but fails to load, the list becomes null and the resource is not tried. Only
        // lines of exactly two tokens count, and the first line whose first token equals the user
        // id wins. The returned file may not exist.
        StringList assignments = new StringList();

        File f = FileAccess.getFileObject(surveyRoot, surveyName, "gtc",
                "table_id_assign.lst");

        if (f.exists()) {
            try {
                assignments.loadFromFile(f.getAbsolutePath(), "UTF-8");
            } catch (IOException ex) {
                assignments = null;
            }
        } else {
            assignments = ra.getTextRessource(surveyName, "table_id_assign.lst");
        }

        String tabfile = "a.tab"; // default tabfile, if no other could be found

        if (assignments != null) {
            assignments.reset();

            while (assignments.hasNext()) {
                Token[] line = Token.split(assignments.next());

                if (line.length == 2) {
                    if (line[0].getText().equals(userId)) {
                        tabfile = line[1].getText();

                        break;
                    }
                }
            }
        }

        File ret = FileAccess.getFileObject(surveyRoot, surveyName, "gtc", tabfile);

        return ret;
    }

    @Deprecated
    private SummaryProperties getSummaryProperties(String surveyName) {
        // Builds the legacy summary properties for the survey; getReportingConfig reads its
        // overview, stats and tables flags.
        SummaryProperties ret = new SummaryProperties(surveyName, surveyRoot);

        return ret;
    }

    @Deprecated
    private List<QuotaFilter> getQuotaFilter(String surveyName) {
        List<QuotaFilter> content = new LinkedList<>();

        File filter = FileAccess.getFileObject(surveyRoot, surveyName, "quotafilter.json");

        if (filter.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(filter))) {

                Type type = new TypeToken<List<QuotaFilter>>() {
                }.getType();

                content = StringTools.fromJson(br, type);
            } catch (Exception ex) {
                return content;
            }
        }

        return content;
    }

    @Deprecated
    private void removeOldFiles(String surveyName) {
        // These legacy files are superseded by config.json once getSurveySettings has migrated
        // them; each failed delete is logged and the others are still tried.
        String[] files = new String[]{
                "access.lst", "idproperties.cfg", "active.cfg", "title.txt", "languages.lst",
                "gtc/table_id_assign.lst",
        };

        for (String file : files) {
            File todel = FileAccess.getFileObject(surveyRoot, surveyName, file);

            if (todel.exists()) {
                if (false == todel.delete()) {
                    ra.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't delete " + todel.getAbsolutePath());
                }
            }
        }
    }

    @Deprecated
    private void removeOldReportingFiles(String surveyName) {
        // The two legacy reporting texts live under text/, while quotafilter.json sits at the
        // survey root, so two loops with different parent paths are needed.
        String[] files = new String[]{
                "summary.cfg", "surveystats.cfg",
        };

        for (String file : files) {
            File todel = FileAccess.getFileObject(surveyRoot, surveyName, "text", file);

            if (todel.exists()) {
                if (false == todel.delete()) {
                    ra.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't delete " + todel.getAbsolutePath());
                }
            }
        }

        files = new String[]{
                "quotafilter.json",
        };

        for (String file : files) {
            File todel = FileAccess.getFileObject(surveyRoot, surveyName, file);

            if (todel.exists()) {
                if (false == todel.delete()) {
                    ra.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't delete " + todel.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Loads access.lst as a line list. Load errors are printed and the lines read so far, possibly
     * none, are returned.
     */
    @Deprecated
    private StringList getAccessList(String surveyName) {
        StringList ret = new StringList();

        File f = FileAccess.getFileObject(surveyRoot, surveyName, "access.lst");

        if (f.exists()) {
            try {
                ret.loadFromFile(f.getAbsolutePath(), null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return ret;
    }

    @Deprecated
    private IDProperties getIdProperties(String surveyName) {
        File idproperties = FileAccess.getFileObject(surveyRoot, surveyName, "idproperties.cfg");

        if (!idproperties.exists()) return null;

        Properties props = new Properties();

        try (FileInputStream fis = new FileInputStream(idproperties)) {
            props.load(fis);
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }

        IDProperties ret = new IDProperties();

        if (props.getProperty("testMode", "").equals("yes")) {
            ret.testMode = true;
        }

        if (props.getProperty("acceptUnknown", "").equals("yes")) {
            ret.acceptUnknown = true;
        }

        ret.urlParam = props.getProperty("urlName");

        if (StringTools.nullOrEmpty(ret.urlParam)) ret.urlParam = "respid";

        return ret;
    }

    /**
     * A survey counts as active exactly when active.cfg exists; its content is never read.
     */
    @Deprecated
    private boolean getSurveyStatus(String surveyName) {
        if (StringTools.nullOrEmpty(surveyName)) return false;

        File active = FileAccess.getFileObject(surveyRoot, surveyName, "active.cfg");

        return (active != null && active.exists());
    }

    /**
     * Returns the whole title.txt as one string through StringList.toString, or "" when the file
     * is missing.
     */
    @Deprecated
    private String getSurveyTitle(String surveyName) {
        String ret;

        File title = new File(surveyRoot + "/" + surveyName + "/" + "title.txt");

        StringList csl = new StringList();

        if (title.exists()) {
            csl.loadFromFile2(title.getAbsolutePath(), null);
            ret = csl.toString();
        } else {
            ret = "";
        }

        return ret;
    }

    /**
     * Only lines of exactly two tokens become entries; other lines and any load error are skipped,
     * the error being printed.
     */
    @Deprecated
    private LinkedList<DataEntity> getLanguages(String surveyName) {
        LinkedList<DataEntity> ret = new LinkedList<>();

        try {
            File languages = new File(surveyRoot + "/" + surveyName + "/languages.lst");

            if (languages.exists()) {
                StringList sl = new StringList();
                sl.loadFromFile(languages.getAbsolutePath(), null);
                sl.reset();

                while (sl.hasNext()) {
                    Token[] line = Token.split(sl.next());

                    if (line.length == 2) {
                        ret.add(new DataEntity(line[0].getText(), line[1].getText()));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Verwaltet die letzte vergebene laufende Nr.
     *
     * @return long naechste laufende Nr
     */
    public synchronized long getLfd(String survey, String respid) {
        // Hands out the next number and stores it. Missing file, empty file, unparsable or
        // negative first line all give 1; a stored 41 gives 42. If loading throws, -1 is returned
        // and nothing is written. Callers accept only values above 0.
        long ret = -1;

        File lfdFile = FileAccess.getFileObject(surveyRoot, survey, "lfdcount.lst");

        try {
            if (lfdFile.exists()) {
                StringList sl = new StringList();
                sl.loadFromFile(lfdFile, null);

                if (sl.size() > 0) {
                    sl.reset();

                    ret = 0;
                    long ix = 0;

                    try {
                        ix = Long.parseLong(sl.next());
                    } catch (Exception ex) {
                    }

                    if (ix >= 0) {
                        ret = ix;
                    }

                    ret++;
                } else {
                    ret = 1;
                }
            } else {
                ret = 1;
            }

            StringList sl = new StringList();
            sl.add("" + ret);
            sl.writeToFile(lfdFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Not synchronized; it removes only the survey folder, and the media folder that createSurvey
     * copies stays.
     */
    public void deleteSurvey(String surveyid) {
        File source = FileAccess.getFileObject(surveyRoot, surveyid);

        FileTools.deleteRecursively(source);
    }

    /**
     * Matches by the text before the first space of each trimmed line, so "abc 3 x" is keyed by
     * "abc". Blank lines are dropped. Only the first match becomes entry; every non-empty line
     * after it goes to post unchecked. When nothing matches, entry stays null and every line is in
     * pre. An empty id gives an empty result with nothing in pre.
     */
    private EntryFindResult findEntry(String respoFile, String id) {
        EntryFindResult ret = new EntryFindResult();

        if (StringTools.nullOrEmpty(id)) return ret;

        try {
            File f = new File(respoFile);

            if (f.exists()) {
                StringList sl = new StringList();
                sl.loadFromFile(respoFile, null);

                sl.reset();

                while (sl.hasNext()) {
                    String line = sl.next().trim();

                    if (line.isEmpty()) continue;

                    int tix = line.indexOf(' ');

                    String cmp = (tix > 0) ? line.substring(0, tix) : line;

                    boolean match = (cmp.equals(id));

                    if (match) {
                        ret.entry = new IDEntry(line);

                        while (sl.hasNext()) {
                            String tmp = sl.next().trim();

                            if (tmp.length() > 0) {
                                ret.post.add(tmp);
                            }
                        }
                    } else {
                        ret.pre.add(line);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads the stored number without incrementing it. -1 means there is no counter file; an
     * unreadable file or a bad number raises an exception.
     */
    public synchronized long getCurrentLfd(String surveyName) throws IOException, NumberFormatException {
        File f = FileAccess.getFileObject(surveyRoot, surveyName, "lfdcount.lst");

        StringList lfdContent = new StringList();

        long ret = -1;

        if (f.exists()) {
            lfdContent.loadFromFile(f, null);
            lfdContent.reset();
            ret = ParserTools.parseLong(lfdContent.next());
        }

        return ret;
    }

    /**
     * Overwrites lfdcount.lst with the single given value, so the next getLfd hands out lfd + 1.
     */
    public synchronized void setCurrentLfd(String surveyName, long lfd) throws IOException {
        File f = FileAccess.getFileObject(surveyRoot, surveyName, "lfdcount.lst");
        StringList lfdContent = new StringList();

        lfdContent.add("" + lfd);
        lfdContent.writeToFile(f);
    }

    /**
     * Startet ein Interview je nach Modus (1: einmalig, 2: mehrfach)
     */
    public synchronized void startSurvey(String surveyName, IDRequest data) {
        // The outcome comes back through data's valid, state and lfd fields. Any mode other than 1
        // or 2 leaves data unchanged.
        if (data == null || StringTools.nullOrEmpty(data.id)) {
            return;
        }

        switch (data.mode) {
            case 1:
                startOnce(surveyName, data);
                break;
            case 2:
                startMulti(surveyName, data);
                break;
            default:
                break;
        }
    }

    /**
     * setzt die Metadaten eines Studienobjekts zurueck
     */
    public synchronized void reset(String surveyName) {
        // IDs listed in id_unknown.lst, which startOnce records when it admits an unknown ID, are
        // dropped from respo.lst. Every other entry is set back to fresh and id_unknown.lst is
        // deleted. The unknown list must be read before respo.lst is rewritten. The capi folder,
        // holding all per-tablet tracking files, is removed as well. respm.lst is left unchanged.
        Set<String> unknowns = new HashSet<>();

        try {
            File unknownF = FileAccess.getFileObject(surveyRoot, surveyName, "id_unknown.lst");

            if (unknownF.exists()) {
                StringList sl = new StringList();
                sl.loadFromFile(unknownF, null);
                sl.reset();

                while (sl.hasNext()) {
                    unknowns.add(sl.next());
                }

                unknownF.delete();
            }

            StringList put = new StringList();

            File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");

            if (respo.exists()) {
                StringList sl = new StringList();
                sl.loadFromFile(respo, null);
                sl.reset();

                while (sl.hasNext()) {
                    String line = sl.next().trim();

                    if (line.isEmpty()) continue;

                    IDEntry rl = new IDEntry(line);

                    if (!unknowns.contains(rl.respid)) {
                        rl.state = IDSTATE.fresh;

                        put.add(rl.getFileString());
                    }
                }

                put.writeToFile(respo);
            }

            File capiDir = FileAccess.getFileObject(surveyRoot, surveyName, "capi");

            FileTools.deleteRecursively(capiDir);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
	  Wenn ein Testinterview gestartet wird, wird in der Respondentenliste keine Zeile erzeugt.
	  Die laufende Nummer ist die aktuell hoechste.
	*/
    public synchronized String getTestLfd(String surveyName) {
        // Draws a real number from the shared counter through getLfd, so test interviews consume
        // numbers too. Outside test mode the result is null, as it is for unreadable settings.
        SurveySettings settings = getSurveySettings(surveyName);

        if (settings == null) {
            return null;
        } else {
            String ret = null;

            if (settings.hasTestmode()) {
                ret = "" + getLfd(surveyName, null);
            }

            return ret;
        }
    }

    /**
     * "test" and null respids are refused. A null state or mode keeps the stored value. The
     * password "*****" keeps the stored hash, an empty password clears it, and any other text is
     * hashed. The file is rewritten even when nothing changed. A respid not in respo.lst gives
     * null.
     */
    public synchronized EntryChangeResult change(String surveyName, String respid, IDSTATE state, String password, MIXEDMODE m, String interviewer) {
        if (respid == null || respid.equals("test")) return null;

        File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");

        EntryFindResult efr = findEntry(respo.getAbsolutePath(), respid);

        if (efr == null || efr.entry == null) {
            return null;
        }

        IDEntry tmp = efr.entry;

        EntryChangeResult ret = new EntryChangeResult(tmp);

        if (state != null && state != tmp.state) {
            ret.setStateChanged(true);

            tmp.state = state;
        }

        if (StringTools.nullOrEmpty(password)) {
            password = "";
        }

        // passwordChanged is true when a new password is given or an old hash existed. An empty
        // input over no stored hash is not a change.
        if (!password.equals("*****")) {
            ret.setPasswordChanged(password.length() > 0 || !StringTools.nullOrEmpty(tmp.password));

            tmp.password = password.length() > 0 ? EncryptUtils.getPwHash(password) : null;
        }

        if (m != null && m != tmp.mode) {
            ret.setMixedModeChanged(true);

            tmp.mode = m;
        }

        // The exclusive-or catches one side empty and the other set; for example, stored "i1" and
        // new "" gives changed with "" stored. When both are set, the else branch compares the
        // texts.
        if (StringTools.nullOrEmpty(interviewer) ^ StringTools.nullOrEmpty(tmp.interviewer)) {
            ret.setInterviewerChanged(true);

            tmp.interviewer = interviewer;
        } else {
            if (!StringTools.nullOrEmpty(interviewer) && !interviewer.equals(tmp.interviewer)) {
                ret.setInterviewerChanged(true);

                tmp.interviewer = interviewer;
            }
        }

        efr.write(respo.getAbsolutePath());

        return ret;
    }

    /**
     * A single-entry form of changeInterviewers; an empty respid or interviewer gives false.
     */
    public synchronized boolean changeInterviewer(String surveyName, String respid, String interviewer) {
        if (StringTools.nullOrEmpty(respid, interviewer)) return false;

        Map<String, String> changes = new HashMap<>();

        changes.put(respid, interviewer);

        return changeInterviewers(surveyName, changes);
    }

    /**
     * Rewrites respo.lst with every entry passed through IDEntry and getFileString, so blank lines
     * are dropped and all lines are normalized. Each listed respid ends with the mapped
     * interviewer. A missing file gives true with nothing written.
     */
    public synchronized boolean changeInterviewers(String surveyName, Map<String, String> changes) {
        StringList newContent = new StringList();
        File respoFile = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");

        if (!respoFile.exists()) return true;

        try {
            StringList respoList = new StringList();
            respoList.loadFromFile(respoFile, null);
            respoList.reset();

            while (respoList.hasNext()) {
                String line = respoList.next().trim();

                if (line.isEmpty()) continue;

                IDEntry rl = new IDEntry(line);

                String respid = rl.respid;

                if (changes.containsKey(respid)) {
                    String newInterviewer = changes.get(respid);

                    if (rl.interviewer != newInterviewer) {
                        rl.interviewer = newInterviewer;
                    }
                }

                newContent.add(rl.getFileString());
            }

            newContent.writeToFile(respoFile);
        } catch (Exception ex) {
            ra.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Unexpected error while changing interviewer assignments.");
            return false;
        }

        return true;
    }

    /**
     * A single-entry form of changeMixedModes; an empty respid or null mode gives false.
     */
    public synchronized boolean changeMixedMode(String surveyName, String respid, MIXEDMODE md) {
        if (StringTools.nullOrEmpty(respid) || md == null) return false;

        Map<String, MIXEDMODE> changes = new HashMap<>();

        changes.put(respid, md);

        return changeMixedModes(surveyName, changes);
    }

    /**
     * Works like changeInterviewers. When a listed entry's mode really changes, its running
     * interview is first timed out through the current-survey registry, then the mode is replaced.
     */
    public synchronized boolean changeMixedModes(String surveyName, Map<String, MIXEDMODE> changes) {
        StringList newContent = new StringList();
        File respoFile = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");

        if (!respoFile.exists()) return true;

        try {
            StringList respoList = new StringList();
            respoList.loadFromFile(respoFile, null);
            respoList.reset();

            while (respoList.hasNext()) {
                String line = respoList.next().trim();

                if (line.isEmpty()) continue;

                IDEntry rl = new IDEntry(line);

                String respid = rl.respid;

                if (changes.containsKey(respid)) {
                    MIXEDMODE md = changes.get(respid);

                    if (rl.mode != md) {
                        server.getCurrentSurveys().timeout(surveyName, respid);

                        rl.mode = md;
                    }
                }

                newContent.add(rl.getFileString());
            }

            newContent.writeToFile(respoFile);
        } catch (Exception ex) {
            ex.printStackTrace();

            ra.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Unexpected error while changing mixmodes.");
            return false;
        }

        return true;
    }

    /**
     * Replaces the stored hash, or clears it when the password is empty. The result is false only
     * for null, "test" or an unknown respid.
     */
    public synchronized boolean changePassword(String surveyName, String respid, String password) {
        if (respid == null || respid.equals("test")) return false;

        File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");

        EntryFindResult efr = findEntry(respo.getAbsolutePath(), respid);

        if (efr == null || efr.entry == null) return false;

        efr.entry.password = StringTools.nullOrEmpty(password) ? null : EncryptUtils.getPwHash(password);

        efr.write(respo.getAbsolutePath());

        return true;
    }

    /**
     * Sets the state without checking which transitions are allowed.
     */
    public synchronized boolean changeState(String surveyName, String respid, IDSTATE new_state) {
        if (respid == null || respid.equals("test")) return false;

        File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");

        EntryFindResult efr = findEntry(respo.getAbsolutePath(), respid);

        if (efr == null || efr.entry == null) return false;

        efr.entry.state = new_state;

        efr.write(respo.getAbsolutePath());

        return true;
    }

    /**
     * Looks only in respo.lst; a respid not there is treated as having no password. Both the hash
     * and the input empty gives true; exactly one of them empty gives false; otherwise the hash of
     * the input must equal the stored hash.
     */
    public synchronized boolean checkIDPassword(String surveyName, String respid, String password) {
        if (respid == null || respid.equals("test")) return false;

        IDEntry id = getId(surveyName, respid, false);

        String hash = id == null ? null : id.password;

        if (StringTools.nullOrEmpty(hash) ^ StringTools.nullOrEmpty(password))
            return false;

        if (StringTools.nullOrEmpty(hash, password)) {
            return true;
        }

        return hash.equals(EncryptUtils.getPwHash(password));
    }

    /**
     * multi chooses respm.lst instead of respo.lst. The entry is dropped by nulling it and
     * rewriting the file from pre and post, and its preloads are removed. An id that is not in the
     * file still gives true.
     */
    public synchronized boolean remove(String surveyName, String respid, boolean multi) {
        if (respid == null || respid.equals("test")) return false;

        File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");
        File respm = FileAccess.getFileObject(surveyRoot, surveyName, "respm.lst");

        File fin = multi ? respm : respo;

        EntryFindResult efr = findEntry(fin.getAbsolutePath(), respid);

        if (efr == null) return false;

        efr.entry = null;
        efr.write(fin.getAbsolutePath());
        Set<String> addFailed = new HashSet<>();
        addFailed.add(respid);

        ra.removePreloads(surveyName, addFailed);

        return true;
    }

    /**
     * ok marks the entry finished, otherwise cancelled. "test" and unknown ids are ignored.
     */
    public synchronized void idFinished(String surveyName, String respid, boolean ok) {
        if (respid.equals("test")) return;

        File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");

        EntryFindResult efr = findEntry(respo.getAbsolutePath(), respid);

        if (efr == null || efr.entry == null) return;

        efr.entry.state = ok ? IDSTATE.finished : IDSTATE.cancelled;

        efr.write(respo.getAbsolutePath());
    }

    /**
     * Sets the entry back to active. There is no "test" check here; an unknown id leaves the file
     * unchanged.
     */
    public synchronized void idResume(String surveyName, String respid) {
        File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");

        EntryFindResult efr = findEntry(respo.getAbsolutePath(), respid);

        if (efr.entry != null) {
            efr.entry.state = IDSTATE.active;

            efr.write(respo.getAbsolutePath());
        }
    }

    /**
     * The id must be listed in respm.lst. respm.lst is never changed here, so the same id can
     * start any number of interviews, each with a new number and state fresh. If getLfd fails,
     * data is left unchanged.
     */
    private void startMulti(String surveyName, IDRequest data) {
        File respm = FileAccess.getFileObject(surveyRoot, surveyName, "respm.lst");

        EntryFindResult efr = findEntry(respm.getAbsolutePath(), data.id);

        if (efr.entry == null) {
            data.valid = false;
            data.state = IDSTATE.undef;

            return;
        }

        long ret = getLfd(surveyName, data.id);

        if (ret > 0) {
            data.lfd = ret;
            data.valid = true;
            data.state = IDSTATE.fresh;
        }
    }

    /**
     * A known fresh entry gets a number and is marked active on disk. A known cancelled or active
     * entry is valid for resuming; finished and other states are not. data.state always reports
     * the stored state before any change.
     */
    private void startOnce(String surveyName, IDRequest data) {
        File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");

        EntryFindResult efr = findEntry(respo.getAbsolutePath(), data.id);

        if (efr.entry != null) {
            data.state = efr.entry.state;

            if (efr.entry.state == IDSTATE.fresh) {
                long ret = getLfd(surveyName, data.id);

                if (ret > 0) {
                    data.lfd = ret;
                    data.valid = true;
                    efr.entry.state = IDSTATE.active;

                    efr.write(respo.getAbsolutePath());
                }
            } else {
                data.valid = (efr.entry.state == IDSTATE.cancelled || efr.entry.state == IDSTATE.active);
            }
        } else {
            SurveySettings config = getSurveySettings(surveyName);

            // Unbekannte IDs werden nur angenommen, wenn die Einstellungen es erlauben
            // oder im CAPI-Betrieb anonym interviewt wird
            if (config == null ||
                    !config.acceptsUnknownIDs() &&
                            !(ConfigStuff.isCapi() && config.getCapiMode() == CAPI_INTERVIEW_MODE.anonymous)) {
                data.valid = false;
                data.state = IDSTATE.undef;

                return;
            }

            // No line matched, so pre holds the whole list and write appends this new active entry
            // at the end of respo.lst.
            efr.entry = new IDEntry();
            efr.entry.respid = data.id;
            efr.entry.state = IDSTATE.active;

            efr.write(respo.getAbsolutePath());

            // The caller sees fresh while the file already says active, so a second start with
            // this id takes the resume branch.
            data.state = IDSTATE.fresh;
            data.lfd = getLfd(surveyName, data.id);
            data.valid = true;

            StringList unknownsList;

            // Recording the id in id_unknown.lst lets reset remove these admitted-unknown entries
            // again.
            unknownsList = new StringList();
            unknownsList.add(data.id);

            try {
                unknownsList.appendToFile(FileAccess.getFileObject(surveyRoot, surveyName, "id_unknown.lst"));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The arguments shift position: min reaches generateAndWriteRespId as end, which genRespID
     * uses as the id length for alphanumeric ids, and max arrives there as minDist.
     */
    public synchronized IDUploadResult genAlphaRespID(String surveyName, int count, int min, int max) {
        return generateAndWriteRespId(surveyName, false, count, 0, min, max);
    }

    /**
     * Numeric ids are drawn from min to max through Utils.randLong, and each must differ from
     * existing ids by at least minDist.
     */
    public synchronized IDUploadResult genNumericRespID(String surveyName, int count, long min, long max, int minDist) {
        return generateAndWriteRespId(surveyName, true, count, min, max, minDist);
    }

    /**
     * Checks new ids only against respo.lst and appends each accepted id as a new IDEntry built
     * from the id string. The map built by toMap gives no ordering promise, so the appended lines
     * need not follow the order of generation.
     */
    private IDUploadResult generateAndWriteRespId(String surveyName, boolean numeric, int count, long start, long end, int minDist) {
        List<IDEntry> fullList = getIdList(surveyName, false);

        IDUploadResult ret = genRespID(fullList, numeric, count, start, end, minDist);

        add2IDList(ret.getIdsAdded().stream().collect(Collectors.toMap(e -> e.toString(), IDEntry::new)), surveyName, false);

        return ret;
    }

    /**
     * Keeps drawing candidates until count ids are made or 100 candidates in a row are rejected;
     * every success resets that allowance. The result can therefore hold fewer than count ids.
     * Each accepted id joins existing_ids, so later candidates are also checked against ids made
     * in this call.
     */
    public static IDUploadResult genRespID(List<IDEntry> fullList, boolean numeric, int count, long min, long max, int minDist) {
        List<String> existing_ids = new LinkedList<>();

        for (IDEntry e : fullList) {
            existing_ids.add(e.respid);
        }

        IDUploadResult ret = new IDUploadResult();

        int max_tries = 100;
        int counter = max_tries;
        int numMade = 0;

        while (counter > 0 && numMade < count) {
            counter--;

            String candidate;

            if (numeric) {
                candidate = Long.toString(Utils.randLong(min, max));
            } else {
                candidate = Utils.randString((int) max, true);
            }

            if (IsNewIDValid(existing_ids, candidate, minDist)) {
                numMade++;
                existing_ids.add(candidate);
                ret.getIdsAdded().add(candidate);

                counter = max_tries;
            }
        }

        return ret;
    }

    /**
     * A candidate is refused when some existing id differs in length by less than minDist and also
     * has fewer than minDist differing characters. With minDist 2 and "1234" existing, "1235" (1
     * difference) and "12345" (0 plus 1 for length) are refused, while "1299" (2 differences) is
     * accepted.
     */
    private static boolean IsNewIDValid(List<String> existingIDs, String candidate, int minDist) {
        for (String s : existingIDs) {
            int lendiff = candidate.length() - s.length();

            if (Math.abs(lendiff) < minDist) {
                int difcount = countDifferentCharacters(s, candidate);

                if (difcount < minDist) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Counts mismatches position by position over the shorter length, then adds the length
     * difference; "abc" against "abxde" gives 1 + 2 = 3.
     */
    private static int countDifferentCharacters(String r1, String r2) {
        int l1 = Math.min(r1.length(), r2.length());
        int llen = Math.abs(r1.length() - r2.length());
        int res = 0;

        for (int i = 0; i < l1; i++) {
            if (r1.charAt(i) != r2.charAt(i)) {
                res++;
            }
        }

        res += llen;

        return res;
    }

    /**
     * Multi entries come first, then single entries, flagged through getIdList.
     */
    private synchronized List<IDEntry> getFullIdList(String surveyName) {
        List<IDEntry> fullList = new LinkedList<>();

        fullList.addAll(getIdList(surveyName, true));
        fullList.addAll(getIdList(surveyName, false));

        return fullList;
    }

    /**
     * Serves one page to a DataTables request. Filters are a case-insensitive respid substring, an
     * optional state, and the single and multi switches; an entry passes if single is on and it is
     * single, or multi is on and it is multi. res counts every match for recordsFiltered. Entries
     * with a 1-based match index above start are added until length is reached, so start 10 and
     * length 5 give matches 11 to 15.
     */
    public synchronized List<IDEntry> getIds(String surveyName, DataTablesRequest ai) {
        List<IDEntry> raw = getFullIdList(surveyName);

        ai.setRecordsTotal(raw.size());

        List<IDEntry> ret = new LinkedList<>();

        String search = ai.getSearchValue();
        search = StringTools.nullOrEmpty(search) ? "" : search.toLowerCase();

        int res = 0;

        for (IDEntry entry : raw) {
            if (search.length() > 0 && !entry.respid.toLowerCase().contains(search)) {
                continue;
            }
            if (ai.getState() != null && ai.getState() != entry.state) {
                continue;
            }
            if ((!ai.getSingle() || entry.isMulti()) && (!ai.getMulti() || !entry.isMulti())) {
                continue;
            }

            res++;

            // The page-full check comes before the start check, so the loop keeps counting matches
            // after the page is filled.
            if (ret.size() >= ai.getLength()) continue;
            if (res <= ai.getStart()) continue;

            ret.add(entry);
        }

        ai.setRecordsFiltered(res);

        return ret;
    }

    /**
     * A linear scan of one list that returns the first entry with this respid, or null.
     */
    public synchronized IDEntry getId(String surveyName, String respID, boolean multi) {
        List<IDEntry> entries = getIdList(surveyName, multi);

        for (IDEntry entry : entries) {
            if (entry.respid.equals(respID)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Returns the raw lines of respo.lst, unparsed, blank lines included; unlike getList, a
     * missing file raises an exception.
     */
    public List<String> getSurveySingleIds(String surveyName) throws IOException {
        return getIds(surveyName, false);
    }

    /**
     * The same raw read for respm.lst.
     */
    public List<String> getSurveyMultiIds(String surveyName) throws IOException {
        return getIds(surveyName, true);
    }

    /**
     * Files.readAllLines decodes as UTF-8 and throws when the file is missing or cannot be read.
     */
    private synchronized List<String> getIds(String survey, boolean multi) throws IOException {
        return Files.readAllLines(Paths.get(surveyRoot, survey, multi ? "respm.lst" : "respo.lst"));
    }

    /**
     * A missing or unreadable list yields an empty StringList because the IOException is ignored.
     * reset puts the cursor at the start, so callers can iterate with hasNext and next at once.
     */
    public synchronized StringList getList(String surveyName, boolean multi) {
        File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");
        File respm = FileAccess.getFileObject(surveyRoot, surveyName, "respm.lst");

        String respid_list = multi ? respm.getAbsolutePath() : respo.getAbsolutePath();

        StringList raw = new StringList();

        try {
            raw.loadFromFile(respid_list, null);
        } catch (IOException ex) {
        }

        raw.reset();

        return raw;
    }

    /**
     * Parses each line into an IDEntry, skips entries with an empty respid, and marks each with
     * the list it came from.
     */
    public synchronized List<IDEntry> getIdList(String surveyName, boolean multi) {
        StringList raw = getList(surveyName, multi);

        List<IDEntry> entries = new LinkedList<>();

        while (raw.hasNext()) {
            IDEntry entry = new IDEntry(raw.next());

            if (entry.respid.isEmpty()) continue;

            entry.setMulti(multi);

            entries.add(entry);
        }

        return entries;
    }

    /**
     * Keeps file order; a repeated respid replaces the earlier value but keeps the earlier
     * position, as LinkedHashMap.put does.
     */
    public synchronized Map<String, IDEntry> getIdMap(String surveyName, boolean multi) {
        StringList raw = getList(surveyName, multi);

        Map<String, IDEntry> entries = new LinkedHashMap<>();

        while (raw.hasNext()) {
            IDEntry entry = new IDEntry(raw.next());

            if (entry.respid.isEmpty()) continue;

            entry.setMulti(multi);

            entries.put(entry.respid, entry);
        }

        return entries;
    }

    /**
     * Deletes one list file so that add2IDList, which only appends, can write the full list from
     * scratch.
     */
    private synchronized void clearIDList(String surveyName, boolean multi) {
        File ids = FileAccess.getFileObject(surveyRoot, surveyName, multi ? "respm.lst" : "respo.lst");

        if (ids.exists()) {
            ids.delete();
        }
    }

    /**
     * Deletes both ID lists and all stored preloads of the survey.
     */
    public synchronized void clearIDList(String surveyName) {
        File ids = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");

        if (ids.exists()) {
            ids.delete();
        }

        ids = FileAccess.getFileObject(surveyRoot, surveyName, "respm.lst");

        if (ids.exists()) {
            ids.delete();
        }

        ra.clearPreloads(surveyName);
    }

    /**
     * Parses the stream into single ids, multi ids and a preload table. The two ID lists are
     * merged first, then the preload header and rows go to the resource access, and all three
     * results are combined into one IDUploadResult. A null stream gives an empty result.
     */
    public synchronized IDUploadResult addPreloads(InputStream is, String surveyName, boolean s_deleteOnError, boolean m_deleteOnError) {
        if (is == null) return new IDUploadResult();

        PreloadContent pc = IDEntry.getPreloadContents(is, surveyName, ra);

        pc.getRet().add(addIDList(pc.getSIds(), surveyName, false, s_deleteOnError, m_deleteOnError));
        pc.getRet().add(addIDList(pc.getMIds(), surveyName, true, s_deleteOnError, m_deleteOnError));
        pc.getRet().add(ra.addPreloads(surveyName, pc.getHead(), pc.getContents(), pc.getPreloadStartIndex()));

        return pc.getRet();
    }

    /**
     * Merges uploaded entries into one list. Ids that fail IDEntry.syntaxValid are ignored, new
     * ids are added, and existing ids are merged. When merge reports true, the first running
     * interview for that respid is timed out. The list file is then deleted and rewritten from the
     * map, with old entries first in file order and new ones after.
     */
    public synchronized IDUploadResult addIDList(List<IDEntry> added, String surveyName, boolean multi, boolean s_deleteOnError, boolean m_deleteOnError) {
        IDUploadResult ret = new IDUploadResult();

        if (added == null || added.isEmpty()) return ret;

        Map<String, IDEntry> existing = getIdMap(surveyName, multi);

        for (IDEntry e : added) {
            String respid = e.respid;

            if (!IDEntry.syntaxValid(respid)) {
                ret.getIdsIgnored().add(respid);

                continue;
            }

            if (!existing.containsKey(respid)) {
                existing.put(respid, e);

                ret.getIdsAdded().add(respid);
            } else {
                IDEntry eid = existing.get(respid);

                if (eid.merge(e, s_deleteOnError, m_deleteOnError)) {
                    HTMLMainFrame hmf = server.getCurrentSurveys().findFirst(surveyName, respid);

                    if (hmf != null) {
                        try {
                            hmf.timeout();
                        } catch (Exception ex) {
                            hmf.getInterviewDocument().writeErrorLog("Timeout failed.");

                            ex.printStackTrace();
                        }
                    }
                }

                // An existing id counts as merged whatever merge returned.
                ret.getIdsMerged().add(respid);
            }
        }

        clearIDList(surveyName, multi);
        add2IDList(existing, surveyName, multi);

        return ret;
    }

    /**
     * Appends to the list file and never truncates it, so a full rewrite needs clearIDList first.
     * The multi list stores only bare respids, while the single list stores full getFileString
     * lines. An empty map writes nothing, and an append failure is only printed.
     */
    protected void add2IDList(Map<String, IDEntry> content, String surveyName, boolean multi) {
        if (content.isEmpty()) return;

        StringList raw = new StringList();

        for (IDEntry e : content.values()) {
            if (multi) {
                raw.add(e.respid);
            } else {
                raw.add(e.getFileString());
            }
        }

        File respo = FileAccess.getFileObject(surveyRoot, surveyName, "respo.lst");
        File respm = FileAccess.getFileObject(surveyRoot, surveyName, "respm.lst");

        String respid_list = multi ? respm.getAbsolutePath() : respo.getAbsolutePath();

        try {
            raw.appendToFile(new File(respid_list));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds respo.lst split around one entry, so a caller can change just that entry and write the
     * rest back as it was.
     */
    public static class EntryFindResult {
        public StringList pre = new StringList();    // zeilen vor dem gesuchten eintrag
        public StringList post = new StringList();    // zeilen nach dem gesuchten eintrag
        public IDEntry entry = null;        // null -> nicht gefunden

        /**
         * Writes pre, then the entry if it is not null, then post; a null entry therefore deletes
         * that line. Write errors are only printed, so callers cannot tell that the write failed.
         */
        public void write(String path) {
            StringList out = new StringList();

            out.addStrings(pre);

            if (entry != null) {
                out.add(entry.getFileString());
            }

            out.addStrings(post);

            try {
                out.writeToFile(path);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
