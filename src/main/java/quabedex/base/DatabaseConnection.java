/*
 * Maps a fixed list of interview variables onto one table row per survey number. Every value is
 * stored as TEXT, in a column named after its variable, next to an id key and a _caseid column.
 * init resolves and checks the names once and, only in debug mode, creates the database and table
 * and compares the table's columns with the variables. read and write call init first: read loads
 * the row whose id equals the given number into the variables, write replaces that row in one
 * transaction, and reset drops the table.
 */
package quabedex.base;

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

import quabedex.base.database.DBAccess;
import quabedex.base.misc.StringTools;
import quabedex.base.variables.named.NamedVariable;
import quabedex.html.server.SurveyServer;
import quabedex.tokenizer.tokens.Token;

public class DatabaseConnection {
	private boolean initialized = false;
	/**
	 * Longest accepted length for table, database and variable names; isValidDbName checks length
	 * only.
	 */
	private final static int dbNameMaxLen = 64;
	
	private String name;
	private String db;
	private String tableName;
	
	/**
	 * Variables keyed by name in token order, which fixes the column order in CREATE TABLE and the
	 * parameter order in INSERT. Stays null until init gets past the table and database name
	 * checks.
	 */
	private Map<String,NamedVariable> vars;
	
	/**
	 * Released once init succeeds, since the resolved variables are then held in vars.
	 */
	private Token[] varTokens;
	private InterviewDocument interview;
	private SurveyServer server;
	private ApplicationContext applicationContext;
	
	private String selectQuery = "";
	private String deleteQuery = "";
	private String insertQuery = "";
	
	public DatabaseConnection(InterviewDocument interview, String name,
			String db, String tableName, Token[] varTokens) {
		super();
		this.interview = interview;
		this.server = interview.mainframe.getOwner();
		this.applicationContext = interview.getApplicationContext();
		this.name = name;
		this.db = db;
		// Stored lowercased so the generated SQL and the metadata column lookup use the same
		// spelling.
		this.tableName = tableName.toLowerCase();
		this.varTokens = varTokens;
	}

	private boolean isValidDbName(String s) {
		return s.length() <= dbNameMaxLen;
	}
	
	/**
	 * Any failed check returns without setting initialized, so the next read or write runs every
	 * check again.
	 */
	public void init() {
		if (initialized) {
			return;
		}

		boolean debug = applicationContext.debug();

		if (StringTools.nullOrEmpty(new String[] { tableName })) {
			debugErrors(1,null);
			return;
		}

		if (!isValidDbName(tableName)) {
			debugErrors(2, tableName);
			return;
		}
		
		String dbName = getDbName();
		if (StringTools.nullOrEmpty(dbName)) {
			debugErrors(3, null);
			return;
		}
		
		if (!isValidDbName(dbName)) {
			debugErrors(4, dbName);
			return;
		}
		
		vars = new LinkedHashMap<>();
		
		boolean error = false;
		// Each bad token is reported and the loop goes on, so all problems show up in one pass;
		// vars keeps the valid entries even when init then stops.
		for (Token token : varTokens) {
			String varName = token.getText();
			if (isValidDbName(varName)) {
				NamedVariable var = interview.getVariableWithoutCheck(varName);
				if (var != null) {
					if (!vars.containsKey(varName)) {
						vars.put(varName, var);
						// Skips the error flag below; every other branch falls through to it.
						continue;
					} else {
						debugErrors(5, varName);
					}
				} else {
					debugErrors(6, varName);
				}
			} else {
				debugErrors(7, varName);
			}
			error = true;
		}
		
		if (error) {
			return;
		}
		
		// Schema setup runs only in debug mode; otherwise the database and table must already
		// exist.
		if (debug) {
			DBAccess.tryCreateDB(dbName);
			tryCreateTable();
			checkTableColumns();
		}
		
		initialized = true;
		varTokens = null;
	}

	/**
	 * Turns an error code 1 to 7 into a syntax error message, only in debug mode; unknown codes
	 * report nothing.
	 */
	private void debugErrors(int i, String param) {
		if (applicationContext.debug()) {
			String msg = null;
			switch (i) {
			case 1:
				msg = String.format("DatabaseConnection %s: Missing DB table name parameter", name);
				break;
			case 2:
				msg = String.format("DatabaseConnection %s: Table name too long '%s'", name, param);
				break;
			case 3:
				msg = String.format("DatabaseConnection %s: Missing DB name parameter", name);
				break;
			case 4:
				msg = String.format("DatabaseConnection %s: DB name too long '%s'", name, param);
				break;
			case 5:
				msg = String.format("DatabaseConnection %s: Duplicate variable '%s'", name, param);
				break;
			case 6:
				msg = String.format("DatabaseConnection %s: Unknown variable '%s'", name, param);
				break;
			case 7:
				msg = String.format("DatabaseConnection %s: Variable name too long '%s'", name, param);
				break;
			default:
				return;
			}
			
			applicationContext.syntaxError(msg);
		}
	}

	public String getDbName() {
		// With no explicit database name, the survey name is used.
		return db == null ? interview.getSurveyName() : db;
	}
	
	private Connection getConnection() throws SQLException, ClassNotFoundException {
		return DBAccess.getConnection(server, getDbName());
	}

	private void tryCreateTable() {
		// For table t with variables a and b this yields CREATE TABLE IF NOT EXISTS t ( id TEXT
		// PRIMARY KEY, "_caseid" TEXT, "a" TEXT, "b" TEXT);
		StringBuilder sb = new StringBuilder(String.format("CREATE TABLE IF NOT EXISTS %s (", tableName));
		sb.append(" id TEXT PRIMARY KEY, \"_caseid\" TEXT");
		
		for (String var : vars.keySet()) {
			sb.append(String.format(", \"%s\" TEXT", var));
		}
		
		sb.append(");");
		
		try (Connection conn = getConnection();
				PreparedStatement pStmt = conn.prepareStatement(sb.toString())) {
			pStmt.executeUpdate();
		} catch (Exception e) {
			// A failure is reported but does not stop init from marking the connection
			// initialized.
			applicationContext.syntaxErrorOnDebug(String.format("DatabaseConnection %s: Error creating table '%s'", name, tableName));
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the table's remaining columns with vars in both directions and reports each
	 * mismatch. If reading the metadata fails, columns stays empty and every variable is reported
	 * as a missing column.
	 */
	private void checkTableColumns() {
		Set<String> columns = new LinkedHashSet<>();
		
		try (Connection conn = getConnection()) {
			DatabaseMetaData metadata = conn.getMetaData();
			ResultSet resultSet = metadata.getColumns(null, null, tableName, null);
			// skip the id and _caseid columns
			resultSet.next();
			resultSet.next();
			while (resultSet.next()) {
				columns.add(resultSet.getString("COLUMN_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for (String var : columns) {
			if (!vars.containsKey(var)) {
				applicationContext.syntaxError(String.format("DatabaseConnection %s: Table out of sync (variable '%s' missing)", name, var));
			}
		}

		for (String var : vars.keySet()) {
			if (!columns.contains(var)) {
				applicationContext.syntaxError(String.format("DatabaseConnection %s: Table out of sync (column '%s' missing)", name, var));
			}
		}
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public String getName() {
		return this.name;
	}

	private String getSelectQuery() {
		// Built once and reused, since the table name does not change after construction.
		if (selectQuery.equals("")) {
			selectQuery = String.format("SELECT * FROM %s WHERE id = ?;", tableName);
		}
		
		return selectQuery;
	}
	
	public synchronized void read(String surveyNo) {
		init();
		
		String query = getSelectQuery();
		try (Connection conn = getConnection();
				PreparedStatement pStmt = conn.prepareStatement(query)) {
			pStmt.setString(1, surveyNo);
			String s;
			ResultSet resultSet = pStmt.executeQuery();
			ResultSetMetaData md = resultSet.getMetaData();
			HashMap<Integer, String> data = new HashMap<>();
			if (resultSet.next()) {
				// Starts at column 2 to skip id; _caseid is copied too but only matters if a
				// variable has that name.
				for (int i = 2; i <= md.getColumnCount(); i++) {
					data.put(i, resultSet.getString(i));
				}
			}
			
			// Runs even when no row was found, so every mapped non-system variable is then cleared
			// and left empty.
			for (int i = 2; i <= md.getColumnCount(); i++) {
				NamedVariable v = vars.get(md.getColumnName(i));
				if (v != null && !v.isSysVar()) {
					v.clear();
					if (data.containsKey(i)) {
						s = data.get(i);
						v.setStringValue(s);
					}
				}
			}
			resultSet.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private String getDeleteQuery() {
		if (deleteQuery.equals("")) {
			deleteQuery = String.format("DELETE FROM %s WHERE id = ?;", tableName);
		}
		
		return deleteQuery;
	}
	
	private String getInsertQuery() {
		// Only the prefix is cached; the column list and placeholders are rebuilt on each write.
		if (insertQuery.equals("")) {
			insertQuery = String.format("INSERT INTO %s (", tableName);
		}
		
		return insertQuery;
	}
	
	public synchronized void write(String surveyNo) {
		init();
		// Null only when init stopped before building vars, in which case nothing is written.
		if (vars == null) {
			return;
		}
		
		String deleteQuery = getDeleteQuery();

		StringBuilder sbInsertQuery = new StringBuilder(getInsertQuery());
		sbInsertQuery.append("id");
		sbInsertQuery.append(", \"_caseid\"");

		StringBuilder sbFillerQuery = new StringBuilder(" VALUES (");
		sbFillerQuery.append("?");
		sbFillerQuery.append(", ?");

		for (String var : vars.keySet()) {
			sbInsertQuery.append(", \"" + var + "\"");
			sbFillerQuery.append(", ?");
		}
		
		sbInsertQuery.append(") ");
		sbFillerQuery.append(");");
		
		// With variables a and b the statement is INSERT INTO t (id, "_caseid", "a", "b")  VALUES
		// (?, ?, ?, ?);
		sbInsertQuery.append(sbFillerQuery);
				
		try (Connection conn = getConnection();
				PreparedStatement pStmtDeleteQuery = conn.prepareStatement(deleteQuery);
				PreparedStatement pStmtFillerQuery = conn.prepareStatement(sbInsertQuery.toString())) {
			boolean autoCommit = conn.getAutoCommit();
			// Delete and insert run as one transaction, so a failed insert rolls back the delete
			// and leaves the old row in place.
			conn.setAutoCommit(false);
			try {
			pStmtDeleteQuery.setString(1, surveyNo);
			pStmtDeleteQuery.executeUpdate();
			
			pStmtFillerQuery.setString(1, surveyNo);
			pStmtFillerQuery.setString(2, interview.mainframe.getLfd());

			// Parameters 1 and 2 are id and _caseid, so the variables start at 3 in the same order
			// as the column list.
			int counter = 3;
			for (String var : vars.keySet()) {
				pStmtFillerQuery.setString(counter, vars.get(var).getValueString());
				counter++;
			}
			pStmtFillerQuery.executeUpdate();
			conn.commit();
			} catch (Exception e) {
				conn.rollback();
				throw e;
			} finally {
				// Restores the connection's previous auto-commit mode whether the write succeeded
				// or not.
				conn.setAutoCommit(autoCommit);
			}
		} catch (Exception e) {
			// Unlike read and reset, write propagates failures to the caller.
			throw new RuntimeException(String.format("DatabaseConnection %s: Error writing table '%s'", name, tableName), e);
		}
	}

	/**
	 * Drops the table and only prints failures. initialized is left as it is, so later reads and
	 * writes do not recreate the table through init.
	 */
	public synchronized void reset() {
		try (Connection conn = getConnection();
				PreparedStatement pStmtDrop = conn.prepareStatement(String.format("DROP TABLE %s;", tableName))) {
			pStmtDrop.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
