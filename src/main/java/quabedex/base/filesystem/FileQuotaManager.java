/*
 * Keeps per-survey quota counters in plain text files under surveyRoot/<survey>. quotavars.lst
 * holds one "name current target" line per quota, qdesc.lst holds "name \"description\"" lines,
 * and qsr.lst maps a quota name to further tokens. Each public method reloads the file it needs,
 * rewrites the lines it touches and writes the whole list back, deleting the file when no lines
 * remain. The public methods are synchronized on the instance, so read-modify-write cycles through
 * one manager do not interleave. recountAll rebuilds current values from survey data by first
 * zeroing them through resetSurvey and then filling in counts through setQuota.
 */
package quabedex.base.filesystem;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.base.ApplicationContext;
import quabedex.base.ParserTools;
import quabedex.base.QPrintStream;
import quabedex.base.StringList;
import quabedex.base.enums.COUNT_DIRECTION;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.misc.StringTools;
import quabedex.interview.DataEntity;
import quabedex.interview.quotas.QuotaEntity;
import quabedex.tokenizer.tokens.Token;

/**
 * manages quotas stored in the file system
 */
public class FileQuotaManager {

    private IResourceAccess ra;
    private ApplicationContext appContext;
    private QPrintStream log;
    /**
     * Directory holding one subdirectory per survey; every quota file path is built from it.
     */
    private String surveyRoot;

    public FileQuotaManager(String surveyRoot, IResourceAccess ra, ApplicationContext appContext) {
        this.ra = ra;
        this.appContext = appContext;
        this.log = appContext.qout();
        this.surveyRoot = surveyRoot;
    }

    /**
     * Rebuilds current counts from stored data and leaves targets unchanged; a quota whose name
     * never appears as a condition ends with current 0.
     */
    public synchronized void recountAll(String survey) {
        Map<String, Integer> counts = new HashMap<>();
        // Tallies how often each condition string appears across all data records listed for the
        // survey; two records listing A and one listing B give A=2 and B=1.
        for (DataIdentifier di : ra.getDIList(survey)) {
            for (String cond : ra.getData(survey, di).getCQuota()) {
                counts.put(cond, counts.getOrDefault(cond, 0) + 1);
            }
        }

        // completely reset the quota and recount it
        resetSurvey(survey);
        // Must run after resetSurvey, because setQuota overwrites only names found in counts;
        // without the reset, quotas absent from the data would keep their old values.
        setQuota(survey, counts);
    }

    /**
     * Adds or subtracts one from the current value of each named quota. Any action other than INC
     * decrements, and there is no lower bound, so decrementing 0 gives -1. Nothing happens when
     * the file is missing or no names are given.
     */
    public synchronized void countQuota(String survey, COUNT_DIRECTION action, String... qvars) {
        File file = FileAccess.getFileObject(surveyRoot, survey, "quotavars.lst");
        if (!file.exists() || qvars == null || qvars.length == 0) {
            return;
        }

        // convert to set for faster lookup of var/conditions
        Set<String> qset = new HashSet<>(Arrays.asList(qvars));

        StringList sl = new StringList();
        sl.loadFromFile2(file.getAbsolutePath(), null);

        sl.reset();
        StringList result = new StringList();
        while (sl.hasNext()) {
            String line = sl.next();
            Token[] tokens = Token.split(line, ' ');
            // Only three-token lines whose first token is a requested name change, so "q1 4 10"
            // with INC becomes "q1 5 10" and every other line is copied unchanged. A name given
            // twice in qvars is still changed only once, because the set drops duplicates.
            if (tokens.length == 3 && qset.contains(tokens[0].getText())) {
                int value = tokens[1].toInt();
                if (action == COUNT_DIRECTION.INC) {
                    value = value + 1;
                } else {
                    value = value - 1;
                }
                line = tokens[0].getText() + " " + value + " " + tokens[2].getText();
            }
            result.add(line);
        }
        // An empty result means the file had no lines at all, so the file is removed instead of
        // written.
        if (!result.isEmpty()) {
            result.writeToFile(file.getAbsolutePath(), log);
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Current value of a quota, taken from column 1 of its line; 0 when the file or the quota is
     * missing.
     */
    public synchronized int getValue(String survey, String qvar) {
        return getValue(survey, qvar, 1);
    }

    /**
     * Target value of a quota, taken from column 2 of its line; 0 when the file or the quota is
     * missing.
     */
    public synchronized int getTarget(String survey, String qvar) {
        return getValue(survey, qvar, 2);
    }

    /**
     * Scans quotavars.lst and returns column i of the first three-token line matching qvar; with
     * "q1 5 10", index 1 gives 5 and index 2 gives 10.
     */
    private int getValue(String survey, String qvar, int i) {
        String qFile = surveyRoot + "/" + survey + "/quotavars.lst";
        int result = 0;
        if (new File(qFile).exists()) {
            StringList sl = new StringList();
            sl.loadFromFile2(qFile, null);
            sl.reset();
            while (sl.hasNext()) {
                String line = sl.next();
                if (line.length() > 0) {
                    Token[] tokens = Token.split(line, ' ');
                    if (tokens.length == 3 && tokens[0].equals(qvar)) {
                        result = tokens[i].toInt();
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Joins three files into entities in quotavars.lst order: values come from quotavars.lst, the
     * description from qdesc.lst (empty when absent) and extra tokens from qsr.lst (null when
     * absent).
     */
    public synchronized LinkedList<QuotaEntity> getQuotaList(String survey, String username) {
        LinkedList<QuotaEntity> result = new LinkedList<>();

        // handle quotas available to the user
        ReportingUserFilter filter = ra.getReportingUserFilter(survey, username);
        // A null list, whether from a missing filter or from a filter without quota variables,
        // means no restriction; otherwise every quota not in the list is skipped.
        List<String> availVars = filter != null ? filter.getQuotavars() : null;

        // read descriptions from qdesc.lst
        HashMap<String, DataEntity> desc = new HashMap<>();
        String qdescFile = surveyRoot + "/" + survey + "/qdesc.lst";
        if (new File(qdescFile).exists()) {
            StringList sl = new StringList();
            sl.loadFromFile2(qdescFile, null);
            sl.reset();
            while (sl.hasNext()) {
                Token[] tokens = Token.split(sl.next());
                // Only two-token lines are used; the second token becomes the description text.
                if (tokens.length == 2) {
                    DataEntity de = new DataEntity(tokens[0].getText(), tokens[1].getText());
                    desc.put(de.getName(), de);
                }
            }
        }

        // read optional user or survey room assignments from qsr.lst
        TreeMap<String, Token[]> usermap = new TreeMap<>();
        String username_mapfile = surveyRoot + "/" + survey + "/qsr.lst";
        if (new File(username_mapfile).exists()) {
            StringList sl = new StringList();
            sl.loadFromFile2(username_mapfile, null);
            sl.reset();

            while (sl.hasNext()) {
                String line = sl.next();
                Token[] tokens = Token.split(line);
                // The whole token array, including the leading name, is stored under that name, so
                // a later line for the same name replaces an earlier one.
                if (tokens.length > 1) {
                    usermap.put(tokens[0].getText(), tokens);
                }
            }
        }

        // finally, read the quota variables
        String qFile = surveyRoot + "/" + survey + "/quotavars.lst";
        if (new File(qFile).exists()) {
            StringList sl = new StringList();
            sl.loadFromFile2(qFile, null);
            sl.reset();
            while (sl.hasNext()) {
                String line = sl.next();
                // Splits on single whitespace characters, so fields separated by two spaces
                // produce an extra empty token and the line fails the three-token check.
                String[] tokens = line.split("\\s");
                if (tokens.length == 3) {
                    String qvar = tokens[0];

                    if (availVars != null) {
                        if (!availVars.contains(qvar)) {
                            // user is not allowed to read this quota
                            continue;
                        }
                    }

                    DataEntity de = desc.get(qvar);
                    String descr = de != null ? de.getValue() : "";
                    Token[] usermapTokens = usermap.get(qvar);
                    if (usermapTokens != null) {
                        // user or survey room mapping entry for that var
                        usermapTokens = Token.copyRight(usermapTokens, 0);
                    }

                    result.add(new QuotaEntity(qvar, ParserTools.parseInt(tokens[1]),
                            ParserTools.parseInt(tokens[2]), descr, usermapTokens));
                }
            }
        }
        return result;
    }

    /**
     * Overwrites the current value of every quota named in counts and keeps its target. Names in
     * counts without a line in the file are not added, other lines are kept as they are, and a
     * missing file leaves nothing to do. It is called only from recountAll, which already holds
     * the lock.
     */
    private void setQuota(String survey, Map<String, Integer> counts) {
        String qFile = surveyRoot + "/" + survey + "/quotavars.lst";
        File file = new File(qFile);
        if (file.exists()) {
            StringList result = new StringList();
            StringList sl = new StringList();
            sl.loadFromFile2(qFile, null);
            sl.reset();
            while (sl.hasNext()) {
                String line = sl.next();
                Token[] tokens = Token.split(line);
                if (tokens.length == 3) {
                    String qvar = tokens[0].getText();
                    if (counts.containsKey(qvar)) {
                        line = qvar + " " + counts.get(qvar) + " " + tokens[2].getText();
                    }
                }
                result.add(line);
            }
            if (!result.isEmpty()) {
                result.writeToFile(qFile, log);
            } else {
                file.delete();
            }
        }
    }

    /**
     * In quotavars.lst, only names already listed get the entity's current and target values.
     * qdesc.lst gets a line for every entity: existing lines for the same name are replaced and
     * the rest are appended.
     */
    public synchronized void changeQuota(String survey, Map<String, QuotaEntity> entitiesHashMap) {
        String qFile = surveyRoot + "/" + survey + "/quotavars.lst";
        File file = new File(qFile);
        if (file.exists()) {
            StringList result = new StringList();
            StringList sl = new StringList();
            sl.loadFromFile2(qFile, null);
            sl.reset();
            while (sl.hasNext()) {
                String line = sl.next();
                Token[] tokens = Token.split(line);
                if (tokens.length == 3) {
                    String qvar = tokens[0].getText();
                    QuotaEntity qe = entitiesHashMap.get(qvar);
                    if (qe != null) {
                        line = qvar + " " + qe.current + " " + qe.target;
                    }
                }
                result.add(line);
            }
            if (!result.isEmpty()) {
                result.writeToFile(qFile, log);
            } else if (file.exists()) {
                file.delete();
            }
        }

        // set the descriptions
        Set<String> done = new HashSet<>();
        String qdescFile = surveyRoot + "/" + survey + "/qdesc.lst";
        File descFile = new File(qdescFile);
        StringList sl = new StringList();
        // When qdesc.lst is missing, sl stays empty and every entity ends up in the append loop.
        if (descFile.exists()) {
            sl.loadFromFile2(qdescFile, null);
            sl.reset();
        }

        StringList result = new StringList();
        while (sl.hasNext()) {
            String line = sl.next();
            String[] tokens = line.split("\\s");
            if (tokens.length > 0) {
                String qvar = tokens[0];
                if (!qvar.isEmpty()) {
                    QuotaEntity qe = entitiesHashMap.get(qvar);
                    if (qe != null) {
                        // Replaces the whole line with the name followed by the entity's
                        // description in double quotes.
                        line = String.format("%s \"%s\"", qvar, qe.desc);
                        done.add(qvar);
                    }
                }
            }
            result.add(line);
        }

        // append any quota variable not yet in qdesc
        for (String qvar : entitiesHashMap.keySet()) {
            if (!done.contains(qvar)) {
                QuotaEntity qe = entitiesHashMap.get(qvar);
                // Appended lines take the name from the entity's own name field, not from the map
                // key.
                String s = String.format("%s \"%s\"", qe.name, qe.desc);
                result.add(s);
            }
        }

        if (!result.isEmpty()) {
            result.writeToFile(qdescFile, log);
        } else if (descFile.exists()) {
            descFile.delete();
        }
    }

    /**
     * Merges the given entities into the existing quotas and rewrites all three files from the
     * merged set. An entity whose name already exists is folded into the existing one via merge.
     * New names follow the existing ones, because the LinkedHashMap keeps insertion order.
     */
    public synchronized void addQuota(String survey, Map<String, QuotaEntity> entitiesHashMap) {
        Map<String, QuotaEntity> map = new LinkedHashMap<>();
        for (QuotaEntity qe : getQuotaList(survey, null)) {
            map.put(qe.getName(), qe);
        }
        for (QuotaEntity qe : entitiesHashMap.values()) {
            String name = qe.getName();
            if (map.containsKey(name)) {
                QuotaEntity qe2 = map.get(name);
                qe2.merge(qe);
            } else {
                map.put(qe.getName(), qe);
            }
        }

        StringList quotavarsList = new StringList();
        StringList qdescList = new StringList();
        StringList qsrList = new StringList();

        File quotavarsFile = FileAccess.getFileObject(surveyRoot, survey, "quotavars.lst");
        File qdescFile = FileAccess.getFileObject(surveyRoot, survey, "qdesc.lst");
        File qsrFile = FileAccess.getFileObject(surveyRoot, survey, "qsr.lst");

        // Every quota gets a quotavars.lst line. Only quotas with a non-empty description or user
        // string get a qdesc.lst or qsr.lst line, so earlier lines for quotas without them are
        // dropped.
        for (QuotaEntity qe : map.values()) {
            quotavarsList.add(qe.name + " " + qe.current + " " + qe.target);
            if (StringTools.notNullOrEmpty(qe.desc)) {
                qdescList.add(qe.getName() + " \"" + qe.desc + "\"");
            }
            String us = qe.getUserString();
            if (StringTools.notNullOrEmpty(us)) {
                qsrList.add(qe.getName() + " " + us);
            }
        }

        // write the files to disk
        quotavarsList.writeToFile(quotavarsFile.getAbsolutePath(), log);
        // quotavars.lst above is written even when empty, whereas the two optional files are
        // deleted when they would be empty.
        if (!qdescList.isEmpty()) {
            qdescList.writeToFile(qdescFile.getAbsolutePath(), log);
        } else if (qdescFile.exists()) {
            qdescFile.delete();
        }

        if (!qsrList.isEmpty()) {
            qsrList.writeToFile(qsrFile.getAbsolutePath(), log);
        } else if (qsrFile.exists()) {
            qsrFile.delete();
        }
    }

    /**
     * Removes every line whose first token is listed in sldel, keeps all other lines in order, and
     * deletes the file when none remain.
     */
    public synchronized void deleteQuota(String survey, StringList sldel) {
        String qFile = surveyRoot + "/" + survey + "/quotavars.lst";
        File file = new File(qFile);
        if (file.exists()) {
            StringList sl = new StringList();
            sl.loadFromFile2(qFile, null);
            StringList kept = new StringList();
            sl.reset();
            while (sl.hasNext()) {
                String line = sl.next();
                Token[] tokens = Token.split(line);
                String qvar = tokens[0].getText();
                if (!sldel.contains(qvar)) {
                    kept.add(line);
                }
            }
            if (!kept.isEmpty()) {
                kept.writeToFile(qFile, log);
            } else if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Resets the current value of every quota to 0 while keeping targets; lines without exactly
     * three tokens are dropped from the rewritten file.
     */
    public synchronized void resetSurvey(String survey) {
        String qFile = surveyRoot + "/" + survey + "/quotavars.lst";
        File file = new File(qFile);
        if (file.exists()) {
            StringList result = new StringList();
            StringList sl = new StringList();
            sl.loadFromFile2(qFile, null);
            sl.reset();
            while (sl.hasNext()) {
                String line = sl.next();
                Token[] tokens = Token.split(line);
                if (tokens.length == 3) {
                    // For example, "q1 7 20" is written back as "q1 0 20".
                    result.add(String.format("%s 0 %s", tokens[0].getText(), tokens[2].getText()));
                }
            }
            if (!result.isEmpty()) {
                result.writeToFile(qFile, log);
            } else {
                file.delete();
            }
        }
    }
}
