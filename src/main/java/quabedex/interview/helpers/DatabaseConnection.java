/*
 * Stores and loads interview variable values in a database table, with one row per interview id.
 * The constructor records the lowercased table name and the tokens naming the variables. init is
 * called lazily by read and write. It validates the table, database and variable names and
 * resolves each name to its interview variable in token order. In debug mode it also creates the
 * database and table and compares the table's columns with the variables. write replaces an id's
 * row with a delete and insert in one transaction, read loads that row back into the variables,
 * and each query string is built once and cached in a field.
 */
package quabedex.interview.helpers;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import quabedex.base.ApplicationContext;
import quabedex.base.database.DBAccess;
import quabedex.base.misc.StringTools;
import quabedex.html.server.SurveyServer;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * support for sql questions. Connect started interview with db to save or retrieve data.
 */
public class DatabaseConnection {
    /**
     * Upper bound for table, database and variable name lengths: 64 characters pass, 65 fail.
     */
    private static final int dbNameMaxLen = 64;

    /**
     * Variable name to interview variable, in token order. This order fixes both the column order
     * of a created table and the insert parameter order.
     */
    private Map<String, NamedVariable> vars;
    /**
     * Set only when every check in init passes, so an init that fails runs again on each later
     * read or write.
     */
    private boolean initialized = false;
    private String selectQuery = "";
    private String deleteQuery = "";
    private String insertQuery = "";

    private InterviewDocument interview;
    private SurveyServer server;
    private ApplicationContext ac;
    private String name, db, tableName;
    /**
     * Cleared after a successful init, since vars then holds the resolved variables.
     */
    private Token[] queryTokens;

    public DatabaseConnection(InterviewDocument intv, String name, String dbName, String table, Token[] tokens) {
        interview = intv;
        server = intv.getMainframe().getOwner();
        ac = intv.getApplicationContext();
        this.name = name;
        db = dbName;
        tableName = table.toLowerCase();
        queryTokens = tokens;
    }

    private boolean isValidDbName(String name) {
        return name.length() <= dbNameMaxLen;
    }

    /**
     * init on first call, single entry guarded by initialized flag
     */
    public void init() {
        if (initialized)
            return;

        boolean debug = ac.debug();

        if (StringTools.nullOrEmpty(tableName)) {
            debugErrors(1,null);
            return;
        }

        if (!isValidDbName(tableName)) {
            debugErrors(2, tableName);
            return;
        }

        String dbName = getDbName();
        if (StringTools.nullOrEmpty(dbName)){
            debugErrors(3,null);
            return;
        }

        if (!isValidDbName(dbName)) {
            debugErrors(4, dbName);
            return;
        }

        // compile list of query variables, stop if any name is too long, unknown or duplicate
        vars = new LinkedHashMap<>();
        boolean success = true;
        for (Token t : queryTokens) {
            String name = t.getText();

            // Checks run in the order length, existence, duplicate, and every token is examined,
            // so each bad name is reported rather than only the first.
            if (!isValidDbName(name)) {
                debugErrors(7, name);
                success = false;
                continue;
            }

            NamedVariable nv = interview.getVariableWithoutCheck(name);

            if (nv == null) {
                debugErrors(6, name);
                success = false;
                continue;
            }

            if (vars.containsKey(name)) {
                debugErrors(5, name);
                success = false;
                continue;
            }

            vars.put(name, nv);
        }

        // On failure vars keeps the valid names but initialized stays false.
        if (!success)
            return;

        // Creation and column checks happen only in debug mode; otherwise the table must already
        // exist.
        if (debug) {
            DBAccess.tryCreateDB(dbName);
            tryCreateTable();
            checkTableColumns();
        }

        initialized = true;
        queryTokens = null;
    }

    /**
     * Turns an error code into a syntax error message, but only in debug mode. Outside debug, and
     * for any unknown code, it does nothing.
     */
    private void debugErrors(int errorType, String fail) {
        if (ac.debug()) {
            String msg;
            switch (errorType) {
                case 1:
                    msg = String.format("DatabaseConnection %s: Missing DB table name parameter", name);
                    break;
                case 2:
                    msg = String.format("DatabaseConnection %s: Table name too long '%s'", name, fail);
                    break;
                case 3:
                    msg = String.format("DatabaseConnection %s: Missing DB name parameter", name);
                    break;
                case 4:
                    msg = String.format("DatabaseConnection %s: DB name too long '%s'", name, fail);
                    break;
                case 5:
                    msg = String.format("DatabaseConnection %s: Duplicate variable '%s'", name, fail);
                    break;
                case 6:
                    msg = String.format("DatabaseConnection %s: Unknown variable '%s'", name, fail);
                    break;
                case 7:
                    msg = String.format("DatabaseConnection %s: Variable name too long '%s'", name, fail);
                    break;
                default:
                    return;
            }
            ac.syntaxError(msg);
        }
    }

    /**
     * database name to use, the survey name if none was given
     * @return name or null
     */
    public String getDbName() {
        // Only null falls back to the survey name; an empty db string is returned as is.
        return db == null ? interview.getSurveyName() : db;
    }

    /**
     * get connection
     * @return connect to db named by getDBName
     * @throws SQLException db error
     */
    private Connection getConnection() throws SQLException, ClassNotFoundException {
        return DBAccess.getConnection(server, getDbName());
    }

    private void tryCreateTable() {
        // Every column is TEXT and id is the primary key, so one row per interview id. Variable
        // names are double-quoted, which in SQL keeps their case; the table name is not quoted.
        StringBuilder query = new StringBuilder(String.format("CREATE TABLE IF NOT EXISTS %s (", tableName));
        query.append(" id TEXT PRIMARY KEY, \"_caseid\" TEXT");

        for (String var : vars.keySet()) {
            query.append(String.format(", \"%s\" TEXT", var));
        }
        query.append(");");

        try (Connection conn = getConnection()) {
            try (PreparedStatement create = conn.prepareStatement(query.toString())) {
                create.executeUpdate();
            }
        } catch (Exception e) {
            // Failure is reported and printed, and init still goes on to the column check.
            ac.syntaxErrorOnDebug(String.format("DatabaseConnection %s: Error creating table '%s'", name, tableName));
            e.printStackTrace();
        }
    }

    private void checkTableColumns() {
        Set<String> columns = new LinkedHashSet<>();
        try (Connection conn = getConnection()) {
            DatabaseMetaData meta = conn.getMetaData();
            ResultSet colRS = meta.getColumns(null, null, tableName, null);
            // JDBC orders getColumns by ordinal position, so the first two rows are id and _caseid
            // as tryCreateTable defines them.
            colRS.next(); // skip id column
            colRS.next(); // skip _caseid column
            while (colRS.next()) {
                columns.add(colRS.getString("COLUMN_NAME"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // Compares both ways: columns with no variable, then variables with no column, each
        // reported as a separate syntax error.
        for (String col : columns) {
            if (!vars.containsKey(col)) {
                ac.syntaxError(String.format("DatabaseConnection %s: Table out of sync (variable '%s' missing)", name, col));
            }
        }

        for (String var : vars.keySet()) {
            if (!columns.contains(var)) {
                ac.syntaxError(String.format("DatabaseConnection %s: Table out of sync (column '%s' missing)", name, var));
            }
        }
    }

    public String getTableName() {
        return tableName;
    }

    public String getName() {
        return name;
    }

    private String getSelectQuery() {
        // The empty string marks a query that has not been built yet.
        if (selectQuery.equals(""))
            selectQuery = String.format("SELECT * FROM %s WHERE id = ?;", tableName);
        return selectQuery;
    }

    public void read(String interviewID) {
        init();
        String query = getSelectQuery();

        try (Connection conn = getConnection()) {
            try (PreparedStatement select = conn.prepareStatement(query)) {
                select.setString(1, interviewID);
                ResultSet result = select.executeQuery();
                ResultSetMetaData meta = result.getMetaData();

                Map<Integer, String> row = new HashMap<>();
                if (result.next()) {
                    // Starts at index 2, skipping the id column at index 1.
                    for (int i = 2; i <= meta.getColumnCount(); i++) {
                        row.put(i, result.getString(i));
                    }
                }
                // Each matched non-system variable is cleared even when no row exists, so an
                // unknown id empties those variables instead of keeping their old values.
                for (int i = 2; i <= meta.getColumnCount(); i++) {
                    NamedVariable nv = vars.get(meta.getColumnName(i));
                    if (nv != null && !nv.isSysVar()) {
                        nv.clear();
                        if (row.containsKey(i))
                            nv.setStringValue(row.get(i));
                    }
                }
                result.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getDeleteQuery() {
        if (deleteQuery.equals("")) {
            deleteQuery = String.format("DELETE FROM %s WHERE id = ?;", tableName);
        }
        return deleteQuery;
    }

    private String getInsertQuery() {
        if (insertQuery.equals("")) {
            insertQuery = String.format("INSERT INTO %s (", tableName);
        }
        return insertQuery;
    }

    public void write(String interviewID) {
        init();
        if (vars == null)
            return;
        String query = getDeleteQuery();
        // With variables a and b this builds INSERT INTO t (id, "_caseid", "a", "b")  VALUES (?,
        // ?, ?, ?);
        StringBuilder builder = new StringBuilder(getInsertQuery());
        builder.append("id, \"_caseid\"");
        StringBuilder values = new StringBuilder(" VALUES (?, ?");
        for(String var : vars.keySet()) {
            builder.append(", \"").append(var).append("\"");
            values.append(", ?");
        }
        builder.append(") ").append(values.append(");"));

        try (Connection conn = getConnection()) {
            // Auto-commit is saved here and restored in finally, so the connection leaves in the
            // mode it came in.
            boolean autoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement delete = conn.prepareStatement(query);
                 PreparedStatement insert = conn.prepareStatement(builder.toString())) {
                delete.setString(1, interviewID);
                delete.executeUpdate();

                insert.setString(1, interviewID);
                // _caseid takes the value of the mainframe's getLfd.
                insert.setString(2, interview.getMainframe().getLfd());
                // Parameters 1 and 2 are taken, so variables start at 3, in the same key order as
                // the column list.
                int i = 3;
                for (String var : vars.keySet()) {
                    String s = vars.get(var).getValueString();
                    insert.setString(i, s);
                    i++;
                }
                insert.executeUpdate();
                // Delete and insert commit together. On error they are rolled back and the
                // exception is rethrown, so the outer catch wraps it in a RuntimeException.
                conn.commit();
            } catch (Exception ex) {
                conn.rollback();
                throw ex;
            } finally {
                conn.setAutoCommit(autoCommit);
            }
        } catch (Exception ex) {
            throw new RuntimeException(String.format("DatabaseConnection %s: Error writing table '%s'", name, tableName), ex);
        }
    }

    /**
     * drops table with name tableName in the database named by getDbName
     */
    public synchronized void reset() {
        try (Connection conn = getConnection()) {
            try (PreparedStatement reset = conn.prepareStatement(String.format("DROP TABLE %s;", tableName))) {
                reset.executeUpdate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
