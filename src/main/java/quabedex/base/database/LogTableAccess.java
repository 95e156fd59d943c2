/*
 * Writes, exports and deletes rows in per-survey logging tables, each survey's tables living in
 * their own database named after the survey id plus the ".log" suffix. add2Logfile first makes
 * sure the database and table exist through tryCreateTable, then inserts one row of text values.
 * getLogfile streams a table into a semicolon-separated file, and the removal methods delete rows
 * by case id or respondent id across the tables that getLogfiles lists. reset drops the whole log
 * database and removes the id from the shared dbCache set, which tryCreateTable checks before
 * creating anything.
 */
package quabedex.base.database;

import java.io.File;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.FileTools;
import quabedex.base.misc.StringTools;

/**
 * Data access class for logfiles
 */
class LogTableAccess {

    /**
     * Appended to the survey id to form the name of the log database, both when creating it and
     * when connecting.
     */
    private static final String LOG_POSTFIX = ".log";
    /**
     * Survey ids looked up by tryCreateTable; an id found here skips database and table creation
     * entirely, and clearLogs removes the id after dropping the database.
     */
    private Set<String> dbCache = new HashSet<>();
    private DBAccess parent;

    public LogTableAccess(DBAccess parent) {
        this.parent = parent;
    }

    /**
     * Appends one row; values are bound in order, so the first six must match the fixed columns
     * timestamp, respid, caseid, screen, mode and interviewer, and any further ones fill data1,
     * data2 and so on.
     */
    public void add2Logfile(String id, String table, List<String> values)  {
        if (StringTools.anyNullOrEmpty(id, table) || values == null || values.isEmpty()) {
            parent.addSurveyLog(LOGLEVEL.ERROR, id, "Missing information to insert into database logging table: " + table);
            return;
        }
        tryCreateTable(id, table, values);

        // Builds one placeholder per value, so three values give "VALUES(?,?,?)"; the table name
        // cannot be a bind parameter and is quoted instead.
        String sql = String.format("INSERT INTO %s VALUES(%s);", quoteIdentifier(table), StringUtils.repeat("?", ",", values.size()));
        // Any failure, including a column count that does not match the table, is reported to the
        // survey log and swallowed, so callers get no signal.
        try (Connection conn2db = getLogConnection(id); PreparedStatement st = conn2db.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                st.setString(i + 1, values.get(i));
            }
            st.execute();
        } catch (Exception e) {
            parent.addSurveyLog(LOGLEVEL.ERROR, id, "Couldn't insert into database logging table: " + table);
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent writers do not race on the dbCache check and the create
     * statements.
     */
    private synchronized void tryCreateTable(String id, String table, List<String> values) {
        if (!dbCache.contains(id)) {
            // Runs before validation, so the log database may be created even when the table is
            // then rejected.
            DBAccess.tryCreateDB(id + LOG_POSTFIX);
            if (StringTools.anyNullOrEmpty(id, table) || values == null || values.isEmpty()) {
                parent.addSurveyLog(LOGLEVEL.ERROR, id, "Missing information to create database logging table: " + table);
                return;
            }
            StringBuilder sb = new StringBuilder();
            // The column count follows the first row written; with nine values the loop adds data1
            // to data3, giving nine columns, and IF NOT EXISTS leaves an existing table untouched
            // even if later rows are wider.
            sb.append("CREATE TABLE IF NOT EXISTS ").append(quoteIdentifier(table)).append(" ( timestamp text, respid text, caseid text, screen text, mode text, interviewer text");
            // six fixed columns, the remaining values go into data columns
            for (int i = 1; i <= values.size() - 6; i++) {
                sb.append(", data").append(i).append(" text");
            }
            sb.append(");");
            try (Connection conn2db = getLogConnection(id); PreparedStatement st = conn2db.prepareStatement(sb.toString())) {
                st.executeUpdate();
            } catch (Exception e) {
                parent.addSurveyLog(LOGLEVEL.ERROR, id, "Couldn't create database logging table: " + table);
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps a name in double quotes and doubles embedded quotes, so a"b becomes "a""b" and stays a
     * single identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns null for an empty id; callers then fail on prepareStatement and land in their catch
     * blocks.
     */
    private Connection getLogConnection(String id) throws SQLException {
        if (StringTools.nullOrEmpty(id)) {
            return null;
        }
        return DBAccess.getConnection(this.parent.getServer(), id + LOG_POSTFIX);
    }

    /**
     * Exports a logging table as csv file.
     * @param id            String surveyId
     * @param table         String table name
     * @param caseId        String case id, can be null, empty or actual value
     * @param messages      List<String> messages
     * @return              File or null
     */
    public File getLogfile(final String id, final String table, final String caseId, List<String> messages) {

        // The file name combines id and table, e.g. "s1_visits.csv" for survey s1 and table
        // visits.
        File result = this.parent.getDownloadTmpFile(String.format("%s_%s.csv", id, table));
        // Without a case id every row is exported; otherwise only rows whose caseid matches the
        // bound value.
        String sql = String.format("SELECT * FROM %s %s ORDER BY timestamp ASC;", quoteIdentifier(table),
                StringTools.nullOrEmpty(caseId) ? "" : "WHERE caseid = ?");

        try (Connection conn2db = getLogConnection(id); PreparedStatement st = conn2db.prepareStatement(sql)) {
            if (!StringTools.nullOrEmpty(caseId)) {
                st.setString(1, caseId);
            }
            // The second argument is passed as false, so an existing file of the same name is
            // overwritten rather than appended to.
            try (OutputStreamWriter out = FileTools.getUTF8FileOutputStreamWriter(result, false)) {
                ResultSet rs = st.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                StringBuilder sb = new StringBuilder();
                // The header row uses raw column names without quoting.
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    if (i > 1) sb.append(';');
                    sb.append(md.getColumnName(i));
                }
                out.write(sb.append("\n").toString());

                while (rs.next()) {
                    sb = new StringBuilder();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        if (i > 1) sb.append(';');
                        // Null values become empty strings and double quotes inside values turn
                        // into single quotes, so each field can be wrapped in double quotes
                        // without escaping.
                        sb.append("\"").append(StringUtils.defaultString(rs.getString(i)).replaceAll("\"", "'")).append("\"");
                    }
                    out.write(sb.append("\n").toString());
                }
            }
        } catch (Exception e) {
            // Errors go back to the caller through messages rather than the survey log, and the
            // partially written file is not returned.
            messages.add(e.getMessage());
            return null;
        }
        return result;
    }

    /**
     * Deletes log entries of a case from all logging tables, or of a respid if no case is given.
     * @param id        String surveyid
     * @param respId    String respid
     * @param caseId    String caseid, can be null, empty or actual value
     */
    public void removeFromLogfiles(final String id, final String respId, final String caseId) {


        // Null means either no log database or no tables, so there is nothing to delete.
        List<String> tables = getLogfiles(id);
        if (tables == null) {
              return;
        }
        // A case id takes precedence; the respondent id is used only when the case id is null or
        // empty.
        if (StringTools.notNullOrEmpty(caseId)) {
            for (String t : tables) {
                removeFromLogfile(id, t, caseId);
            }
        } else {
            for (String t : tables) {
                String sql = String.format("DELETE FROM %s WHERE respid = ?;", quoteIdentifier(t));
                try (Connection conn2db = getLogConnection(id); PreparedStatement st = conn2db.prepareStatement(sql)) {
                    st.setString(1, respId);
                    st.executeUpdate();
                } catch (Exception e) {
                    parent.addSurveyLog(LOGLEVEL.ERROR, id,
                            String.format("An unexpected error occured while deleting logs for respid %s from logtable %s",
                                    respId, t));
                }
            }
        }


    }

    /**
     * List of logfiles for a survey
     * @param id    String surveyid
     * @return      List&lt;String&gt;
     */
    public List<String> getLogfiles(final String id) {
        if (!DBAccess.dbExists(id + LOG_POSTFIX)) {
            return null;
        }

        // Lists ordinary tables in the public schema of the survey's log database, excluding
        // views.
        final String sql = "SELECT table_name FROM information_schema.tables WHERE table_schema='public' AND table_type='BASE TABLE'";
        List<String> result = new LinkedList<>();
        try (Connection conn2db = getLogConnection(id); PreparedStatement st = conn2db.prepareStatement(sql)) {
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        } catch (Exception e) {
            parent.addSurveyLog(LOGLEVEL.ERROR, id, "Couldn't retreive list of logfiles for " + id);
            e.printStackTrace();
        }
        // An empty list is turned into null, so callers test only for null.
        return !result.isEmpty() ? result : null;
    }

    /**
     * @param id        String surveyid
     * @param table     String table name (can be null or emtpy)
     * @param caseId    String caseid, can be null, empty or actual value
     */
    public void removeFromLogfile(final String id, final String table, final String caseId) {
        // Does nothing when any argument is missing, so callers can pass an empty case id safely.
        if (StringTools.anyNullOrEmpty(id, table, caseId)) {
            return;
        }
        String sql = String.format("DELETE FROM %s WHERE caseid = ?;", quoteIdentifier(table));
        try (Connection conn2db = getLogConnection(id); PreparedStatement st = conn2db.prepareStatement(sql)) {
            st.setString(1, caseId);
            st.executeUpdate();
        } catch (Exception e) {
            parent.addSurveyLog(LOGLEVEL.ERROR, id,
                    String.format("An unexpected error occured while deleting logs for case %s from logtable %s",
                            caseId, table));
        }
    }

    public void reset(String id) {
        clearLogs(id);
    }

    private synchronized void clearLogs(final String id) {
        // Dropping the database removes all logging tables at once; removing the id from dbCache
        // afterwards lets the next write pass the check and recreate them.
        parent.tryDropDB(id + LOG_POSTFIX);
        dbCache.remove(id);
    }

}
