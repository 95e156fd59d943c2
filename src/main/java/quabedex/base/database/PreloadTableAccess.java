/*
 * Keeps a per-survey "preloads" table, one text row per respondent id, in the database named
 * surveyId + ".config", and lets callers upload, change, remove and read those rows. Uploads call
 * init first, which creates the database file and the table from the header. The preloadTables set
 * records which surveys are known to have the table, and tableNotExists adds surveys whose table
 * already exists on disk. The other operations return empty or false when that set says no table
 * exists. Uploads delete and then insert each id in one transaction, and the delete counts decide
 * whether an id was merged or added.
 */
package quabedex.base.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.Resources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.IDUploadResult;
import quabedex.base.misc.StringTools;

/**
 * Datenbankzugriff für die Preload-Tabelle
 */
class PreloadTableAccess {

    /**
     * Every survey has its own database file, so all SQL here uses the same table name.
     */
    private static final String TAB_NAME = "preloads";

    /**
     * Survey ids known to have a preloads table. It is filled by tryCreateTable and the probe in
     * tableNotExists and emptied by clearPreloads, always under this object's lock.
     */
    private final Set<String> preloadTables = new HashSet<>();

    private final DBAccess dbAccess;

    public PreloadTableAccess(DBAccess dbAccess) {

        this.dbAccess = dbAccess;

    }

    /**
     * Upload from IDEntry objects. Each entry's id goes to the id column and its preload values go
     * to the following columns. The result is empty for null or empty input, otherwise it lists
     * merged and added ids or an error message.
     */
    public IDUploadResult addPreloads(String surveyId, String[] header,
            List<IDEntry> preloads, int preloadStart) {

        IDUploadResult result = new IDUploadResult();

        if (header == null || preloads == null || preloads.isEmpty()) {
            return result;
        }

        // init only acts the first time for a survey, so a later header with other columns does
        // not change an existing table.
        init(surveyId, header, preloadStart);

        String sqlDel = String.format("DELETE FROM %s WHERE id = ?;", TAB_NAME);
        // One placeholder for the id plus one per header column from preloadStart onward, matching the
        // table from tryCreateTable; e.g. 6 header columns with preloadStart 2 give 5 placeholders.
        String sqlAdd = String.format("INSERT INTO %s VALUES(%s);", TAB_NAME,
                StringUtils.repeat("?", ",", header.length - preloadStart + 1));

        try (Connection conn = dbAccess.getConfigConnection(surveyId);
                PreparedStatement preppedDel = conn.prepareStatement(sqlDel);
                PreparedStatement preppedAdd = conn.prepareStatement(sqlAdd)) {

            // in den batch für die ID-Tabelle die alten ids löschen
            for (IDEntry entry : preloads) {

                preppedDel.setString(1, entry.getRespid());
                preppedDel.addBatch();

                // Values are bound to parameters 2, 3, … in the map's iteration order, so that
                // order must match the table's column order.
                String[] dbEntry = entry.getPreloads().values()
                        .toArray(new String[0]);

                preppedAdd.setString(1, entry.getRespid());

                int i = 2;
                for (String entryField : dbEntry) {
                    preppedAdd.setString(i, entryField);
                    i++;
                }

                preppedAdd.addBatch();
            }

            // Both batches are only built before this point; deletes and inserts then run as one
            // transaction.
            conn.setAutoCommit(false);
            try {
                // preloads löschen
                int[] resDel = preppedDel.executeBatch();

                // Update counts come back in the order of the preloads list. A count of 1 means an
                // old row was removed, so the id counts as merged. For example, if A existed and B
                // did not, resDel is [1,0], giving A merged and B added.
                for (int i = 0; i < resDel.length; i++) {
                    if (resDel[i] == 1) {
                        result.getPreloadsMerged().add(preloads.get(i).getRespid());
                    } else {
                        result.getPreloadsAdded().add(preloads.get(i).getRespid());
                    }
                }
                // Liste ids hinzufügen
                preppedAdd.executeBatch();
                conn.commit();
            } catch (Exception e) {
                // Undoes the deletes when an insert fails; rethrowing sends the error to the outer
                // catch.
                conn.rollback();
                throw e;
            } finally {
                // Leaves the connection in auto-commit before try-with-resources closes it.
                conn.setAutoCommit(true);
            }
        } catch (Exception e) {
            // Any failure, including a failed connection, is reported with the ERR_PRELOADS_BUSY
            // resource text.
            result.getErrLog().add(Resources.getResourceString("ERR_PRELOADS_BUSY"));
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Upsert preloads (if preload entry for provided respid already exists, replace data)
     */
    public IDUploadResult addPreloads(String surveyId, String[] header,
                                      Map<String, String[]> preloads, int preloadStart) {

        IDUploadResult result = new IDUploadResult();

        if (header == null || preloads == null || preloads.isEmpty()) {
            return result;
        }

        init(surveyId, header, preloadStart);

        String sqlDel = String.format("DELETE FROM %s WHERE id = ?;", TAB_NAME);
        String sqlAdd = String.format("INSERT INTO %s VALUES(%s);", TAB_NAME,
                StringUtils.repeat("?", ",", header.length - preloadStart + 1));

        try (Connection conn = dbAccess.getConfigConnection(surveyId);
             PreparedStatement preppedDel = conn.prepareStatement(sqlDel);
             PreparedStatement preppedAdd = conn.prepareStatement(sqlAdd)) {

            // The map keys are not used. Copying the values gives a fixed order, so index i of the
            // delete results maps back to the same line.
            List<String[]> dbEntries = new ArrayList<>(preloads.values());
            // in den batch für die ID-Tabelle die alten ids löschen
            for (String[] preloadLine: dbEntries) {

                // The id always comes from column 0 of the line; the preload values start at
                // preloadStart.
                preppedDel.setString(1, preloadLine[0]);
                preppedDel.addBatch();

                preppedAdd.setString(1, preloadLine[0]);

                int i = 2;
                // Binds columns preloadStart through the end of the line. For example, 6 header
                // columns with preloadStart 2 give ids 2..5, which is 4 values plus the id,
                // matching the 5 placeholders.
                for (int j = preloadStart; j < preloadLine.length; j++) {
                    preppedAdd.setString(i, preloadLine[j]);
                    i++;
                }

                preppedAdd.addBatch();
            }

            conn.setAutoCommit(false);
            try {
                // preloads löschen
                int[] resDel = preppedDel.executeBatch();

                for (int i = 0; i < resDel.length; i++) {
                    if (resDel[i] == 1) {
                        result.getPreloadsMerged().add(dbEntries.get(i)[0]);
                    } else {
                        result.getPreloadsAdded().add(dbEntries.get(i)[0]);
                    }
                }
                // Liste ids hinzufügen
                preppedAdd.executeBatch();
                conn.commit();
            } catch (Exception e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        } catch (Exception e) {
            result.getErrLog().add(Resources.getResourceString("ERR_PRELOADS_BUSY"));
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Updates the given columns of one respondent. It returns true only if exactly one row
     * changed. Missing input, no table, zero rows or a database error give false, and the last two
     * are written to the survey log.
     */
    public boolean changePreload(String surveyid, String respid,
            Map<String, String> preloads) {

        if (StringTools.anyNullOrEmpty(surveyid, respid) || preloads == null
                || preloads.isEmpty() || tableNotExists(surveyid)) {

            return false;
        }

        // Spaltennamen als quotierte Bezeichner, nur die Werte als Parameter
        StringBuilder setClause = new StringBuilder();
        for (String column : preloads.keySet()) {
            if (setClause.length() > 0) {
                setClause.append(",");
            }
            // Column names go into the SQL as double-quoted identifiers with inner quotes doubled,
            // so a"b becomes "a""b".
            setClause.append(String.format(" \"%s\" = ?", column.replace("\"", "\"\"")));
        }

        String sql = String.format("UPDATE %s SET%s WHERE id = ?;", TAB_NAME, setClause);

        try (Connection conn = DBAccess.getConnection(dbAccess.getServer(), surveyid + ".config");
                PreparedStatement prepped = conn.prepareStatement(sql)) {

            // values() iterates the same map in the same order as keySet() above, so parameter i
            // belongs to the i-th column of the SET clause. The respid becomes the last parameter.
            int i = 1;
            for (String value : preloads.values()) {
                // JDBC columns: (index, param)
                prepped.setString(i, value);
                i++;
            }

            prepped.setString(i, respid);

            if (prepped.executeUpdate() != 1) {
                // wäre schon bemerkenswert, wenn 0 updates
                dbAccess.addSurveyLog(LOGLEVEL.WARNING, surveyid, String
                        .format("Couldn't change preload(s) for respid %s [%s]", respid, preloads));
                return false;
            }
            return true;
        } catch (Exception e) {
            dbAccess.addSurveyLog(LOGLEVEL.ERROR, surveyid,
                    String.format("Error accessing database while changing preload(s) for respid %s [%s]", respid, preloads));
        }

        return false;

    }

    /**
     * Lösche die Preload-Tabelle einer bestimmten Survey.
     */
    public synchronized void clearPreloads(String surveyId) {

        // After the drop, the next upload creates the table again from its own header.
        if (StringTools.nullOrEmpty(surveyId) || tableNotExists(surveyId)) {
            return;
        }

        String sql = "DROP TABLE IF EXISTS " + TAB_NAME + ";";

        try (Connection conn = DBAccess.getConnection(dbAccess.getServer(), surveyId + ".config");
             PreparedStatement prepped = conn.prepareStatement(sql)) {

            prepped.executeUpdate();

            // Forgetting the survey makes init create the table again and tableNotExists probe
            // again.
            preloadTables.remove(surveyId);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes every listed respid in one batch and returns true even when some ids had no row.
     */
    public boolean removePreloads(String surveyId, Set<String> respids) {

        if (StringTools.nullOrEmpty(surveyId) || respids == null
                || respids.isEmpty() || tableNotExists(surveyId)) {

            return false;
        }

        String sql = String.format("DELETE FROM %s WHERE id = ?;", TAB_NAME);

        try (Connection conn = DBAccess.getConnection(dbAccess.getServer(), surveyId + ".config");
                PreparedStatement prepped = conn.prepareStatement(sql)) {

            for (String respid : respids) {
                prepped.setString(1, respid);
                prepped.addBatch();
            }

            prepped.executeBatch();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the row of one respondent as column name to value. The map is empty when input is
     * missing, there is no table, there is no row, or an error occurs.
     */
    public Map<String, String> getPreload(String surveyId, String respid) {

        Map<String, String> preloads = new HashMap<>();

        if (StringTools.anyNullOrEmpty(surveyId, respid) || tableNotExists(surveyId)) {
            return preloads;
        }

        String sql = String.format("SELECT * FROM %s WHERE id = ?;", TAB_NAME);

        try (Connection conn = DBAccess.getConnection(dbAccess.getServer(), surveyId + ".config");
                PreparedStatement prepped = conn.prepareStatement(sql);) {

            prepped.setString(1, respid);

            ResultSet res = prepped.executeQuery();

            if (res.next()) {
                ResultSetMetaData rMetaData = res.getMetaData();
                int columnCount = rMetaData.getColumnCount();
                // erste spalte "id" ist respid, nicht preload
                for (int i = 1; i < columnCount; i++) {
                    preloads.put(rMetaData.getColumnName(i + 1), res.getString(i + 1));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return preloads;
    }

    /**
     * Preloads für eine Liste von ids auslesen.
     */
    public Map<String, Map<String, String>> getPreloads(String surveyId,
                                                        Set<String> ids) {

        // Runs one query per id through getPreload; ids without a row map to empty maps.
        Map<String, Map<String, String>> preloads = new HashMap<>();

        if (tableNotExists(surveyId) || StringTools.nullOrEmpty(surveyId) || ids == null
                || ids.isEmpty()) {
            return preloads;
        }

        for (String respid : ids) {
            preloads.put(respid, getPreload(surveyId, respid));
        }

        return preloads;
    }

    public String[] getPreloadHeader(String surveyId) {

        // Stays empty when there is no table or reading fails.
        String[] header = new String[0];

        if (tableNotExists(surveyId) || StringTools.nullOrEmpty(surveyId)) {
            return header;
        }

        String sql = String.format("SELECT * FROM %s LIMIT 1;", TAB_NAME);

        try (Connection conn = DBAccess.getConnection(dbAccess.getServer(), surveyId + ".config");
                PreparedStatement prepped = conn.prepareStatement(sql)) {

            ResultSet res = prepped.executeQuery();
            ResultSetMetaData rMetaData = res.getMetaData();

            // Unlike getPreload, the names include the id column in first place.
            header = new String[rMetaData.getColumnCount()];

            for (int i = 1; i <= rMetaData.getColumnCount(); i++) {
                header[i - 1] = rMetaData.getColumnName(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return header;
    }

    /**
     * Erzeugt die Preload-Tabelle mit den evtl. vorhandenen Preloads
     */
    private synchronized void init(String surveyId, String[] header, int preloadStart) {

        if (preloadTables.contains(surveyId)) {
            return;
        }

        // erzeuge ggf. eine Datenbankdatei mit Namen aus surveyId

        DBAccess.tryCreateDB(surveyId + ".config");
        // erzeuge die Tabelle mit Idents U beenden
        tryCreateTable(surveyId, header, preloadStart);
    }

    private void tryCreateTable(String surveyId, String[] header, int preloadStart) {

        // With fewer than 3 header columns no table is created and the survey is not added to
        // preloadTables.
        if (StringTools.nullOrEmpty(surveyId) || header == null || header.length < 3) {
            return;
        }

        // The primary key allows one row per respondent id, which is why uploads delete an id
        // before inserting it.
        StringBuilder table = new StringBuilder("id text PRIMARY KEY");

        // erste Spalte ID
        for (int i = preloadStart; i < header.length; i++) {
            // Only headers from preloadStart onward become columns, quoted the same way as in
            // changePreload.
            table.append(String.format(", \"%s\" text", header[i].replace("\"", "\"\"")));
        }

        // Letzte Spalte hat kein Komma
        String sql = "CREATE TABLE IF NOT EXISTS " + TAB_NAME + " ( " + table.toString() + " );";

        try (Connection conn = DBAccess.getConnection(dbAccess.getServer(), surveyId + ".config");
                PreparedStatement prepped = conn.prepareStatement(sql)) {

            prepped.executeUpdate();

            // Marked only after CREATE succeeded, so a failed create is tried again on the next
            // upload.
            preloadTables.add(surveyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The memory knows the tables created here; a table of an earlier run is known once a probe
     * reads it. Without a table all reads return empty and changes return false.
     */
    private synchronized boolean tableNotExists(String surveyId) {
        // Probes only for unknown surveys whose database file exists. A successful SELECT proves
        // the table is there; an exception leaves the set unchanged, so the result stays true.
        if (!preloadTables.contains(surveyId) && StringTools.notNullOrEmpty(surveyId) && DBAccess.dbExists(surveyId + ".config"))
            try (Connection conn = DBAccess.getConnection(dbAccess.getServer(), surveyId + ".config");
                 PreparedStatement prepped = conn.prepareStatement(String.format("SELECT * FROM %s LIMIT 1;", TAB_NAME))) {
                prepped.executeQuery();
                preloadTables.add(surveyId);
            } catch (Exception e) {
                // no preload table yet
            }
        return !preloadTables.contains(surveyId);
    }

}
