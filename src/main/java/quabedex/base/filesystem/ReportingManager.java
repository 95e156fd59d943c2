/*
 * Loads, migrates and saves each survey's reporting configuration, kept as reporting.json in the
 * survey folder. getReportingConfig reads that file and matches its per-user entries to the
 * survey's access list plus every admin login. When the file is absent, it builds the config from
 * older files (summary properties, assigned tab files, surveystats.cfg, quotafilter.json), saves
 * it and then deletes those files. getReportingUserFilter and setReportingUserFilter both go
 * through getReportingConfig, so they always work on the reconciled config, and setReportingConfig
 * writes the whole object back. The public methods are synchronized on the manager, so reads,
 * migrations and writes on one instance never interleave.
 */
package quabedex.base.filesystem;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.SummaryProperties;
import quabedex.base.SurveyStats;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.QuotaFilter;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.LoginID;
import quabedex.tokenizer.tokens.Token;

public class ReportingManager {

    /**
     * The resource access passed to the constructor is cast to FileAccess, so any other
     * IResourceAccess implementation fails there with a ClassCastException.
     */
    private final FileAccess ra;
    private final String surveyRoot;

    public ReportingManager(SurveyServer server, IResourceAccess ra) {
        this.ra = (FileAccess)ra;
        this.surveyRoot = server.getSurveyRoot();
    }

    /**
     * An IOException or JsonSyntaxException is written to the server log together with the file
     * path and becomes null, so callers treat null as "file present but unreadable".
     */
    private <T> T readJsonFile(File f, Class<T> clazz, String encoding) {
        try {
            return FileTools.readFromJsonFile(f, clazz, encoding);
        } catch (IOException ex) {
            ra.addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), f.getAbsolutePath()));
            return null;
        } catch (JsonSyntaxException ex) {
            ra.addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), f.getAbsolutePath()));
            return null;
        }
    }

    // Auslesen eines anderen Datenfiles auf Ebene der Umfrage
    @Deprecated
    private File getAssignedTabFile(String surveyName, String userid) {
        File tabFile;
        // Finds the tab file assigned to a user. A line in the assignment list maps a user id to a
        // tab file name inside the survey's gtc folder.
        StringList tableRel = new StringList();
        // The list comes from gtc/table_id_assign.lst when that file exists, otherwise from the
        // text resource of the same name; a read error sets tableRel to null and falls through to
        // the default.
        File f = FileAccess.getFileObject(surveyRoot, surveyName, "gtc", "table_id_assign.lst");
        if (f.exists()) {
            try {
                tableRel.loadFromFile(f.getAbsolutePath(), "UTF-8");
            } catch (IOException ex) {
                tableRel = null;
            }
        } else {
            tableRel = ra.getTextResource(surveyName, "table_id_assign.lst");
        }
        if (tableRel != null) {
            tableRel.reset();

            while (tableRel.hasNext()) {
                final Token[] tokens = Token.split(tableRel.next());
                // Only lines with exactly two tokens count, and the first match wins: for userid
                // u7, the line "u7 t2.tab" yields gtc/t2.tab.
                if (tokens.length == 2) {
                    if (tokens[0].getText().equals(userid)) {
                        final String tabName = tokens[1].getText();
                        tabFile = FileAccess.getFileObject(surveyRoot, surveyName, "gtc", tabName);
                        return tabFile;
                    }
                }
            }
        }
        // no reference file found or no entry
        tabFile = FileAccess.getFileObject(surveyRoot, surveyName, "gtc", "a.tab");
        // Without a readable list or a matching line, every user gets gtc/a.tab.
        return tabFile;
    }

    @Deprecated
    private SummaryProperties getSummaryProperties(String surveyName) {
        return new SummaryProperties(surveyName, surveyRoot);
    }

    @Deprecated
    private List<QuotaFilter> getQuotaFilter(String surveyName) {
        List<QuotaFilter> filterList = new LinkedList<>();
        // A missing file leaves the empty list in place; any exception while reading is logged and
        // gives null.
        File catiFilterFile = FileAccess.getFileObject(surveyRoot, surveyName, "quotafilter.json");
        if (catiFilterFile.exists()) {
            try (
                BufferedReader bReader = new BufferedReader(new FileReader(catiFilterFile))
            ) {
                // The TypeToken keeps the generic List<QuotaFilter> type, so the JSON array is
                // deserialized into QuotaFilter objects.
                Type listType = new TypeToken<List<QuotaFilter>>() {}.getType();
                filterList = StringTools.fromJson(bReader, listType);
            } catch (Exception e) {
                // The error goes to the survey log, and the null return lets the caller tell a
                // failed read apart from a missing file, which gives an empty list.
                ra.addSurveyLog(LOGLEVEL.ERROR, surveyName, String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), catiFilterFile.getAbsolutePath()));
                return null;
            }
        }
        return filterList;
    }

    /**
     * Returns null only when reporting.json exists but cannot be read; a missing file leads to
     * migration and a saved, newly built config.
     */
    public synchronized ReportingConfig getReportingConfig(String survey) {
        ReportingConfig reportingConfig = null;

        File f = FileAccess.getFileObject(surveyRoot, survey, "reporting.json");
        final boolean exists = f.exists();
        if (exists) {
            reportingConfig = readJsonFile(f, ReportingConfig.class, "UTF-8");

            // Returning at this point leaves an unreadable reporting.json untouched, so migrated
            // defaults never overwrite it.
            if (reportingConfig == null) {
                return null;
            }
        }

        SurveySettings surveySettings = ra.getSurveySettings(survey);
        List<String> userList;

        if (surveySettings == null) {
            userList = new LinkedList<>();
        } else {
            // The access list is copied into a new list, so adding admins below leaves the
            // SurveySettings list unchanged; without settings, only admins get entries.
            userList = new LinkedList<>(surveySettings.getAccess());
        }
        final LinkedList<LoginID> loginList = ra.getUserList();

        // Always add admin access
        for (LoginID login : loginList) {
            if (login.isAdmin()) {
                // An admin who is also in the access list appears twice here, but the duplicate
                // merges because users become map keys.
                userList.add(login.getId());
            }
        }


        if (reportingConfig == null) {
            // no ReportingConfig existing yet
            reportingConfig = new ReportingConfig();

            SummaryProperties summaryProps = getSummaryProperties(survey);
            // Stays true unless some read of quotafilter.json fails, and only when it stays true
            // are the old files deleted after saving.
            boolean quotaFilterRead = true;

            // fill in data from old config files. We only need the ASSIGNED tab filenames
            for (String userid : userList) {
                // data reference data
                ReportingUserFilter userFilter = new ReportingUserFilter();

                // read summary properties
                userFilter.setOverview(summaryProps.hasOverview());
                userFilter.setStats(summaryProps.hasStats());
                userFilter.setTables(summaryProps.hasTables());
                File tab = getAssignedTabFile(survey, userid);
                userFilter.setTabfile(tab.getName());

                // These totals belong to the whole config, not to one user, and are set again on
                // each pass; with an empty user list they are never copied.
                StringList s = ra.getTextResource(survey, "surveystats.cfg");
                if (s != null) {
                    SurveyStats surveyStats = new SurveyStats(s);
                    reportingConfig.setTotal(surveyStats.getTotalText());
                    reportingConfig.setIgnoreids(surveyStats.getIgnoreIds());
                    reportingConfig.setCurrent(surveyStats.getCurrentText());
                    reportingConfig.setCancelled(surveyStats.getCancelledText());
                    reportingConfig.setFinished(surveyStats.getFinished());
                }
                // cati quota filter
                List<QuotaFilter> filterList = getQuotaFilter(survey);
                if (filterList == null) {
                    quotaFilterRead = false;
                    filterList = new LinkedList<>();
                }
                for (QuotaFilter catiFilter : filterList) {
                    // When several entries name the same user, the quota variables of the last one
                    // win.
                    if (userid.equals(catiFilter.getUserid())) {
                        userFilter.setQuotavars(catiFilter.getQuotavars());
                    }
                }

                reportingConfig.getAccess().put(userid, userFilter);
            }

            // cleanup old reporting files
            if (setReportingConfig(survey, reportingConfig) && quotaFilterRead) {
                // Old files are deleted only if the new reporting.json was written and
                // quotafilter.json was read without error, so a failure keeps the sources for the
                // next migration attempt.
                removeOldReportingFiles(survey);
            }
        } else {
            // config for user filters exists. Check if userList from SurveySettings is current
            final Map<String, ReportingUserFilter> access = reportingConfig.getAccess();

            // Stale users are collected first and removed in a second loop, because removing from
            // the map while iterating its keySet would throw ConcurrentModificationException.
            Set<String> toBeRemoved = new HashSet<>();
            boolean hasChanges = false;
            for (String user : access.keySet()) {
                if (!userList.contains(user)) {
                    toBeRemoved.add(user);
                }
            }

            for (String user : toBeRemoved) {
                access.remove(user);
                hasChanges = true;
            }

            // For example, stored keys {a, b} with userList [b, c] remove a, add c with an empty
            // ReportingUserFilter, and save; existing filters keep their stored values.
            for (String user : userList) {
                if (!access.containsKey(user)) {
                    access.put(user, new ReportingUserFilter());
                    hasChanges = true;
                }
            }

            if (hasChanges) {
                setReportingConfig(survey, reportingConfig);
            }
        }

        return reportingConfig;
    }

    public synchronized ReportingUserFilter getReportingUserFilter(String survey, String userid) {
        // A null or empty user id gives null, while an unknown user gets a fresh
        // ReportingUserFilter that is not stored in the config.
        if (StringTools.nullOrEmpty(userid)) {
            return null;
        }

        ReportingConfig reportingConfig = getReportingConfig(survey);
        ReportingUserFilter filter = reportingConfig == null ? null : reportingConfig.getAccess().get(userid);

        return filter == null ? new ReportingUserFilter() : filter;
    }

    public synchronized boolean setReportingUserFilter(String survey, String userid, ReportingUserFilter userFilter) {
        // A null filter, or a null or empty user id or survey, gives false without any file
        // access.
        if (userFilter == null || StringTools.anyNullOrEmpty(userid, survey)) {
            return false;
        }

        ReportingConfig reportingConfig = getReportingConfig(survey);
        if (reportingConfig == null) {
            return false;
        }

        // Any earlier entry for the user is replaced. A user outside the access list and admin set
        // is dropped again, and the file rewritten, on the next getReportingConfig call.
        reportingConfig.getAccess().put(userid, userFilter);

        return setReportingConfig(survey, reportingConfig);
    }

    public synchronized boolean setReportingConfig(final String surveyName, final ReportingConfig settings) {
        File surveyDir = FileAccess.getFileObject(surveyRoot, surveyName);
        // The method never creates the survey folder: an empty name or a missing folder gives
        // false, and so does a failed write.
        if (StringTools.nullOrEmpty(surveyName) || !surveyDir.exists() || !surveyDir.isDirectory()) {
            return false;
        }

        try {
            File f = FileAccess.getFileObject(surveyRoot, surveyName, "reporting.json");

            FileTools.writeJsonToFile(f, settings, "UTF-8");
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    @Deprecated
    private void removeOldReportingFiles(String survey) {
        // The legacy files in the survey's text folder are deleted first, then quotafilter.json in
        // the survey folder; a failed delete is logged to the survey log and the loop continues.
        String[] removables = {  "summary.cfg",
                                 "surveystats.cfg"
        };

        for (String removable : removables) {
            File f = FileAccess.getFileObject(surveyRoot, survey, "text", removable);
            if (f.exists()) {
                if (!f.delete()) {
                    ra.addSurveyLog(LOGLEVEL.ERROR, survey, "Couldn't delete " + f.getAbsolutePath());
                }
            }
        }
        removables = new String[]{ "quotafilter.json"
        };

        for (String removable : removables) {
            File f = FileAccess.getFileObject(surveyRoot, survey, removable);
            if (f.exists()) {
                if (!f.delete()) {
                    ra.addSurveyLog(LOGLEVEL.ERROR, survey, "Couldn't delete " + f.getAbsolutePath());
                }
            }
        }
    }

}
