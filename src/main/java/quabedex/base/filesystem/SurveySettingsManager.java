/*
 * Reads, caches, migrates and writes each survey's settings, kept as config.json in the survey
 * folder. getSurveySettings reuses the cached object unless config.json is newer than the
 * timestamp cached with it, and builds settings from older files when none exist. It then fills
 * defaults, clears an unknown server, and outside CAPI mode removes admin and unknown ids from the
 * access list, writing the file back only when it changed something. setSurveySettings writes the
 * file and evicts the cache entry. A Timer clears the whole cache every 24 hours until
 * cancelCacheTimer stops it, and all cache access goes through synchronized methods.
 */
package quabedex.base.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Pair;

import quabedex.base.IDProperties;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.CAPI_SYNC_MODE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.CatiSettings;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.LoginID;
import quabedex.interview.DataEntity;
import quabedex.tokenizer.tokens.Token;

public class SurveySettingsManager {

    private final IResourceAccess   ra;
    private final String            surveyRoot;
    /**
     * A new Timer runs a non-daemon thread, which keeps the JVM alive until cancelCacheTimer is
     * called.
     */
    private final Timer clearCacheTimer;

    /**
     * Maps each survey name to its settings and to the config.json lastModified time recorded when
     * they were cached. Callers get the cached instance itself, so they share it.
     */
    private final Map<String, Pair<SurveySettings, Long>> settingsCache;

    public SurveySettingsManager(final SurveyServer server, IResourceAccess ra) {
        this.settingsCache = new HashMap<>();
        this.clearCacheTimer = new Timer();

        this.ra            = ra;
        this.surveyRoot    = server.getSurveyRoot();

        // The first cleanup runs after 86,400,000 ms, or 24 hours, and it repeats at that
        // interval.
        clearCacheTimer.schedule(new CleanupCacheTask(this), 24 * 3600 * 1000, 24 * 3600 * 1000);
    }

    /**
     * Cancel internal clearCacheTimer Timer.
     */
    public void cancelCacheTimer() {
        this.clearCacheTimer.cancel();
    }


    /**
     * Catches every exception, not only I/O and JSON errors, logs the file path to the server log
     * and returns null.
     */
    private <T> T readJsonFile(File f, Class<T> clazz, String encoding) {
        try {
            return FileTools.readFromJsonFile(f, clazz, encoding);
        } catch (Exception ex) {
            ra.addServerLog(LOGLEVEL.ERROR, String.format("%s [%s]", Resources.getResourceString("ERR_READ_FILE"), f.getAbsolutePath()));
            return null;
        }
    }

    public boolean setCatiSettings(final String surveyName, final CatiSettings catiSettings) {
        if (StringTools.nullOrEmpty(surveyName)) {
            return false;
        }
        // Changes the cached settings object in place, so the new CatiSettings stay in memory even
        // when the write below fails.
        SurveySettings surveySettings = getSurveySettings(surveyName);
        if (surveySettings == null) {
            return false;
        }
        surveySettings.setCatiSettings(catiSettings);
        if (!setSurveySettings(surveyName, surveySettings)) {
            return false;
    }

        ((FileAccess) ra).logManager.addSurveyLog(LOGLEVEL.INFO, surveyName, String.format("CatiSettings changed to %s", surveySettings));
        return true;
    }

    // Deprecated. Auslesen anderer Daten wie languages und title-strings
    @Deprecated
    private LinkedList<DataEntity> getLanguages(String surveyName) {
        // Each line of languages.lst with exactly two tokens becomes a DataEntity built from the
        // two token texts; any error is printed, and the entries read up to that point are
        // returned.
        LinkedList<DataEntity> languages = new LinkedList<>();

        try {
            String languagesFN = surveyRoot + '/' + surveyName + "/languages.lst";
            if (!new File(languagesFN).exists()) {
                return languages;
            }

            StringList languageList = new StringList();
            languageList.loadFromFile(languagesFN, null);

            languageList.reset();
            while (languageList.hasNext()) {
                final Token[] tokens = Token.split(languageList.next());
                if (tokens.length == 2) {
                    languages.add(new DataEntity(tokens[0].getText(), tokens[1].getText()));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return languages;
    }

    // Deprecated. nur temporäre methode für einzelne Auslesen
    @Deprecated
    private StringList getAccessList(String surveyName) {
        // A missing or unreadable access.lst gives an empty list.
        StringList s = new StringList();
        File fAL = FileAccess.getFileObject(surveyRoot, surveyName, "access.lst");
        if (fAL.exists()) {
            try {
                s.loadFromFile(fAL.getAbsolutePath(), null);
            } catch (Exception e) {
                // Not a problem.
                e.printStackTrace();
            }
        }
        return s;
    }

    // getState: alt active.cfg => neue Json
    @Deprecated
    private boolean getSurveyStatus(String surveyName) {
        if (StringTools.nullOrEmpty(surveyName)) {
            return false;
        }
        // A survey counts as active only while active.cfg exists; the file's content is never
        // read.
        File f = FileAccess.getFileObject(surveyRoot, surveyName, "active.cfg");
        return f != null && f.exists();
    }

    @Deprecated
    private IDProperties getIdProperties(String surveyName) {
        // A missing or unloadable idproperties.cfg gives null, and then no id settings are
        // migrated.
        File f = FileAccess.getFileObject(surveyRoot, surveyName, "idproperties.cfg");

        if (!f.exists()) {
            return null;
        }
        Properties prop = new Properties();

        try (FileInputStream idIn = new FileInputStream(f)) {
            prop.load(idIn);
        } catch (Exception pe) {
            pe.printStackTrace();
            return null;
        }
        IDProperties idcfg = new IDProperties();

        // testMode and acceptUnknown are only set when the property is "yes"
        if (prop.getProperty("testMode", "").equals("yes")) {
            idcfg.testMode = true;
        }
        if (prop.getProperty("acceptUnknown", "").equals("yes")) {
            idcfg.acceptUnknown = true;

        }
        // set load name
        idcfg.urlParam = prop.getProperty("urlName");
        // A missing or empty urlName falls back to respid.
        if (StringTools.nullOrEmpty(idcfg.urlParam)) {
            // default
            idcfg.urlParam = "respid";
        }

        return idcfg;
    }

    @Deprecated
    private void removeOldFiles(String surveyName) {
        // The paths are relative to the survey folder, including gtc/table_id_assign.lst. A failed
        // delete is logged, and the remaining files are still tried.
        String[] removables = {  "access.lst",
                                "idproperties.cfg",
                                "active.cfg",
                                "title.txt",
                                "languages.lst",
                                "gtc/table_id_assign.lst"};
        for (String removable : removables) {
            File f = FileAccess.getFileObject(surveyRoot, surveyName, removable);
            if (f.exists()) {
                if (!f.delete()) {
                    ra.addSurveyLog(LOGLEVEL.ERROR, surveyName, "Couldn't delete " + f.getAbsolutePath());
                }
            }
        }
    }

    public synchronized void clearCache(String surveyName) {
        // Drops one survey's entry, so the next getSurveySettings call reads config.json again.
        settingsCache.remove(surveyName);
    }

    public synchronized void clearCache() {
        settingsCache.clear();
    }

    public synchronized SurveySettings getSurveySettings(String surveyName) {
        SurveySettings surveySettings = null;
        // We use the timestamp to find out, whether the file was altered
        long cacheLastModified = -1;
        // read the cache first
        Pair<SurveySettings, Long> settingsPair = settingsCache.get(surveyName);
        if (settingsPair != null) {
            surveySettings    = settingsPair.getFirst();
            cacheLastModified = settingsPair.getSecond();
        }

        File f = FileAccess.getFileObject(surveyRoot, surveyName, "config.json");
        // With no cache entry the stored time is -1, so an existing file is always read. For
        // example, if the entry was cached at 1000 and the file is changed at 1500, it is read
        // again; a missing file keeps the cached object.
        if (f.exists() && f.lastModified() > cacheLastModified) {
            surveySettings = readJsonFile(f, SurveySettings.class, "UTF-8");
            if (surveySettings == null) {
                // A present but unreadable config.json gives null, and neither the cache nor any
                // file is changed.
                return null;
            }
        }

        // boolean that decides, if data will get written
        boolean regenerated = false;
        // set when settings were built from the old files
        boolean migrated = false;

        // Migration runs only when neither the cache nor config.json gave settings.
        if (surveySettings == null) {
            // no surveySettings existing yet
            surveySettings = new SurveySettings();
            // generate file data from old files
            // convert old access.lst with one userID per line

            // read access file if existing
            final StringList accesses = getAccessList(surveyName);
            surveySettings.setAccess(accesses.getList());

            // set status
            surveySettings.setActive(getSurveyStatus(surveyName));
            // also migrate title.txt
            surveySettings.setTitle(getSurveyTitle(surveyName));

            // migrate idcfg
            IDProperties idProps = getIdProperties(surveyName);
            if (idProps != null) {
                surveySettings.setTestmode(idProps.testMode);
                surveySettings.setAcceptUnknownIDs(idProps.acceptUnknown);
                surveySettings.setUrlParameter(idProps.urlParam);
            }

            Map<String, String> languages = new LinkedHashMap<>();
            for (DataEntity d : getLanguages(surveyName)) {
                // Keyed by each entry's value, with its name as map value, in file order; if a
                // value repeats, the later name wins but the first position is kept.
                languages.put(d.getValue(), d.getName());
            }

            surveySettings.setLanguages(languages);

            // old files are removed once the new file is saved
            migrated = true;
            regenerated = true;
        }

        // Der Name der Umfrage ändert sich zwar nicht, warum muss ich den entfernten Namen aber in das Object einbauen? In getSurveySettings?
        surveySettings.setName(surveyName);

        // These defaults don't set regenerated, so they reach the file only when some other change
        // forces a write.
        if (surveySettings.getCapiMode() == null) {
            surveySettings.setCapiMode(CAPI_INTERVIEW_MODE.anonymous);
        }
        if (surveySettings.getCapiSyncMode() == null) {
            surveySettings.setCapiSyncMode(CAPI_SYNC_MODE.manual);
        }

        // server may have changed, so check
        String server = surveySettings.getServer();
        if (StringTools.notNullOrEmpty(server)) {
            // A server that ra no longer knows is cleared, and the change is saved.
            if (!ra.hasServer(server)) {
                surveySettings.setServer(null);
                regenerated = true;
            }
        }

        // only outside capi mode
        if (!ConfigStuff.isCapi()) {
            LinkedList<LoginID> userList = ra.getUserList();
            // remove admin and unknown users from access list

            List<String> accessList = surveySettings.getAccess();
            Set<String> removeList = new HashSet<>();

            // An id is removed unless a non-admin login with that id exists. For example, [x, y,
            // z], where x is a user, y an admin and z has no login, keeps only x.
            for (String l : accessList) {
                // iterate over access to check for admin status
                boolean isAdmin = true;
                for (LoginID login : userList) {
                    if (l.equals(login.getId()) && !login.isAdmin()) {
                        // access user is no admin
                        isAdmin = false;
                        break;
                    }
                }

                if (isAdmin) {
                    removeList.add(l);
                }
            }
            if (!removeList.isEmpty()) {
                // Removal happens after the loop, so the list being iterated is never changed
                // mid-loop.
                surveySettings.getAccess().removeAll(removeList);
                regenerated = true;
            }
        }

        if (regenerated) {
            // Old files are deleted only when the migrated settings were written successfully.
            if (setSurveySettings(surveyName, surveySettings) && migrated) {
                removeOldFiles(surveyName);
            }
        }

        // The timestamp is taken after any write above, which undoes the eviction done by
        // setSurveySettings. The next call then reuses this object until the file changes again; a
        // missing file records 0.
        settingsCache.put(surveyName, new Pair<>(surveySettings, f.lastModified()));

        return surveySettings;
    }

    @Deprecated
    private String getSurveyTitle(String surveyName) {
        // Stays empty when title.txt is missing.
        String title = "";
        String tFN = surveyRoot + '/' + surveyName + "/title.txt";

        File file = new File(tFN);

        StringList s = new StringList();
        if (file.exists()) {
            s.loadFromFile2(tFN, null);
            title = s.toString();
        }

        return title;
    }

    public synchronized boolean setSurveySettings(final String surveyName, final SurveySettings settings) {
        File surveyDir = FileAccess.getFileObject(surveyRoot, surveyName);
        // The method never creates a survey folder: an empty name or a missing folder gives false,
        // and a failed write also gives false and leaves the cache entry as it was.
        if (StringTools.nullOrEmpty(surveyName) || !surveyDir.exists() || !surveyDir.isDirectory()) {
            return false;
        }

        try {
            File f = FileAccess.getFileObject(surveyRoot, surveyName, "config.json");

            FileTools.writeJsonToFile(f, settings, "UTF-8");

            // clear the cache so we are sure to read from file next time
            clearCache(surveyName);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Runs on the timer thread and clears every entry through the synchronized clearCache, so it
     * waits for any call on the manager that is in progress.
     */
    private static class CleanupCacheTask extends TimerTask {

        SurveySettingsManager manager;

        CleanupCacheTask(SurveySettingsManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            this.manager.clearCache();
        }
    }

}
