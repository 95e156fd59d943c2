/*
 * Stores respondent IDs, logfile lines and preloads in a database by passing each call on to one
 * of three table helpers that the constructor builds around this instance; survey files are
 * handled by the FileAccess parent. The static part keeps one Hikari connection pool per database
 * name, keyed in connectionPools. getConnection creates each pool on first use and marks it
 * touched on every later use, and checkTimeoutOnPools closes pools that have sat idle too long.
 * The server is kept in a static field set by the constructor, and the static methods read it, so
 * a DBAccess must be constructed before they are called. Existence checks and create or drop
 * statements are sent through the "postgres" database.
 */
package quabedex.base.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.ApplicationContext;
import quabedex.base.IDRequest;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.filesystem.FileAccess;
import quabedex.base.filesystem.IDManager;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.EntryChangeResult;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.IDUploadResult;
import quabedex.base.json.model.LogRequest;
import quabedex.base.misc.StringTools;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.login.LoginID;

public class DBAccess extends FileAccess {
	/**
	 * Appended to an instrument name to name its config database, so "survey1" uses
	 * "survey1.config".
	 */
	protected static final String CFG_POSTFIX = ".config";
	/**
	 * 10 * 60 * 1000 ms is ten minutes of idleness before checkTimeoutOnPools closes a pool.
	 */
	private static final long POOL_TIMEOUT = 10 * 60 * 1000;

	/**
	 * Names that tryCreateDB created in this process, used to skip the existence query on later
	 * calls. It is guarded by the DBAccess.class monitor, which the static synchronized methods
	 * hold, and tryDropDB takes the same monitor explicitly.
	 */
	private static final Set<String> databases = new HashSet<>();
	/**
	 * Guarded by synchronizing on the map itself, not on the class, so pool lookups do not wait on
	 * database creation.
	 */
	private static final Map<String, DBAccess.ConnectionPool> connectionPools = new HashMap<>();

	private static class ConnectionPool {
		/**
		 * Time of the last handout through getConnection, compared with POOL_TIMEOUT to find idle
		 * pools.
		 */
		private long touched;
		private final HikariDataSource dataSource;

		ConnectionPool(HikariDataSource dataSource) {
			this.touched = System.currentTimeMillis();
			this.dataSource = dataSource;
		}

		public HikariDataSource getDataSource() {
			return dataSource;
		}

		public void updateTouched() {
			touched = System.currentTimeMillis();
		}

		public long getTouched() {
			return touched;
		}
	}

	private final IdTableAccess idManager;
	private final LogTableAccess logManager;
	private final PreloadTableAccess preloadManager;

	/**
	 * Static, so every instance and every static method shares the server from the most recently
	 * constructed DBAccess.
	 */
	private static SurveyServer server;

	public DBAccess(SurveyServer server, String datadir, String database, String user, String password,
			ApplicationContext context, File xmlFile, String xmlFileName) {
		super(server, datadir, database, user, password, context, xmlFile, xmlFileName);
		DBAccess.server = server;
		// The helpers receive this instance and are built after the parent constructor, so they
		// must not be used by that constructor.
		this.idManager = new IdTableAccess(this);
		this.logManager = new LogTableAccess(this);
		this.preloadManager = new PreloadTableAccess(this);
	}

	/*
	 * check for database existence
	 */
	public static synchronized boolean dbExists(String database) {
		// Any driver other than PostgreSQL makes every name count as existing, so callers go on to
		// open it directly.
		if (server.getJdbcStorageDriver() != JDBC_DRIVER.PostgreSQL) return true;
		if (StringTools.nullOrEmpty(database))
			return false;

		boolean result = false;
		// The maintenance database "postgres" also goes through getConnection, so it gets its own
		// pooled entry like any survey database.
		try (Connection connection = getConnection(server, "postgres");
				PreparedStatement statementWithParam = connection
						.prepareStatement("SELECT datname FROM pg_database WHERE datname = ?;")) {
			statementWithParam.setString(1, database);
			// A row is returned only for an exact name match, so next() alone tells whether the
			// database exists.
			result = statementWithParam.executeQuery().next();
		} catch (SQLException e) {
			// An SQL error is printed and the method returns false, the same answer as for a
			// missing database.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * check if database exists and create if not
	 *
	 * @param database
	 *            database to create
	 */
	public static synchronized void tryCreateDB(String database) {
		if (StringTools.nullOrEmpty(database) )
			return;

		// A cache hit returns before any driver check or query.
		if (databases.contains(database))
			return;

		if (server.getJdbcStorageDriver() != JDBC_DRIVER.PostgreSQL) return;

		// quotes inside the identifier are doubled
		String sql = String.format("CREATE DATABASE \"%s\";", database.replace("\"", "\"\""));
		// The existence query and the CREATE statement share one connection; the CREATE is only
		// executed when the query finds no row.
		try (Connection connection = getConnection(server, "postgres");
				PreparedStatement existStatement = connection
						.prepareStatement("SELECT datname FROM pg_database WHERE datname = ?;");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			existStatement.setString(1, database);
			if (!existStatement.executeQuery().next()) {
				statement.executeUpdate();
				// Only databases created by this call are cached, so a database that already
				// existed is queried again on each call.
				databases.add(database);
			}
		} catch (Exception e) {
			// Failures are only printed, so the caller continues and a later getConnection on that
			// name may fail.
			e.printStackTrace();
		}
	}

	public static void checkTimeoutOnPools() {
		synchronized (connectionPools) {
			List<String> poolsToRemove = new ArrayList<>();
			long now = System.currentTimeMillis();
			// Loops over a copy of the keys and removes entries afterwards, so the map is never
			// changed while it is being iterated.
			for (String key : new HashSet<>(connectionPools.keySet())) {
				ConnectionPool pool = connectionPools.get(key);
				// A pool last touched at time 0 is closed when now reaches 600000, and not at
				// 599999.
				if (now - pool.getTouched() >= POOL_TIMEOUT) {
					pool.getDataSource().close();
					poolsToRemove.add(key);
				}
			}
			for (String key : poolsToRemove) {
				connectionPools.remove(key);
			}

		}
	}

	/**
	 * Synchronized on this instance rather than the class, and it does not check the driver before
	 * issuing DROP.
	 */
	public synchronized void tryDropDB(String database) {
		if (StringTools.nullOrEmpty(database))
			return;
		// quotes inside the identifier are doubled
		String sql = String.format("DROP DATABASE IF EXISTS \"%s\";", database.replace("\"", "\"\""));
		synchronized (connectionPools) {
			// The pool for the database is removed and closed before the DROP, because PostgreSQL
			// refuses to drop a database that still has connections open.
			ConnectionPool oldPool = connectionPools.remove(database);
			if (oldPool != null)
				oldPool.getDataSource().close();
		}
		try (Connection connection = getConnection(server, "postgres");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.execute();
			// Takes the class monitor so this removal cannot interleave with tryCreateDB reading
			// or adding names.
			synchronized (DBAccess.class) {
				databases.remove(database);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Besides the stack trace, an error entry naming the database is written to the server
			// log.
			addServerLog(LOGLEVEL.ERROR, "Couldn't drop database : " + database);
		}
	}

	/**
	 * Hands out a connection from the database's pool, creating the pool first if needed; callers
	 * must close it, as the try-with-resources blocks here do, to return it to the pool.
	 */
	public static Connection getConnection(SurveyServer server, String database) throws SQLException {
		HikariDataSource hds;
		synchronized (connectionPools) {
			ConnectionPool pool = connectionPools.get(database);
			if (pool == null) {
				pool = initConnectionPool(server, database);
			}
			// A null pool here means initConnectionPool caught a failure while building the data
			// source.
			if (pool == null)
				throw new SQLException("Couldn't create connection pool for database : " + database);
			hds = pool.getDataSource();
			// The touch happens under the map lock, so checkTimeoutOnPools sees either the old
			// time or the new one, never a partly updated pool.
			pool.updateTouched();
		}
		// Taken outside the lock, so waiting for a free connection in one pool does not block
		// lookups for other databases.
		return hds.getConnection();
	}

	/**
	 * Called only from getConnection while the connectionPools lock is held, so the put below
	 * cannot race with another put.
	 */
	private static ConnectionPool initConnectionPool(SurveyServer server, String database) {
		String driver = server.getJdbcStorageDriver().getDriver();
		String url = server.getStorageDbUrl(database);

		HikariConfig config = new HikariConfig();
		config.setDriverClassName(driver);
		config.setJdbcUrl(url);
		config.setUsername(server.getJdbcUser());
		config.setPassword(server.getJdbcPassword());
		// These data source properties are passed on to the JDBC driver to turn on its prepared
		// statement caching and batched rewrites.
		config.addDataSourceProperty("cachePrepStmts", "true");
		config.addDataSourceProperty("prepStmtCacheSize", "250");
		config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
		config.addDataSourceProperty("rewriteBatchedStatements", "true");
		ConnectionPool pool = null;
		try {
			// Building the HikariDataSource starts the pool; if that throws, nothing is put into
			// the map and null is returned.
			pool = new ConnectionPool(new HikariDataSource(config));
			connectionPools.put(database, pool);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return pool;
	}

	/**
	 * Returns null for a null or empty instrument; otherwise it makes sure the config database
	 * exists, then connects to it.
	 */
	public Connection getConfigConnection(String instrument) throws SQLException {
		if (StringTools.nullOrEmpty(instrument)) return null;

		tryCreateDB(instrument + CFG_POSTFIX);
		return getConnection(server, instrument + CFG_POSTFIX);
	}

	public IDManager getFileIdManager() {
		return this.fileIdManager;
	}

	public IDUploadResult addPreloads(String survey, String[] header, List<IDEntry> preloads, int preloadStart) {
		return this.preloadManager.addPreloads(survey, header, preloads, preloadStart);
	}

	public SurveyServer getServer() {
		return DBAccess.server;
	}

	@Override
	public void add2Logfile(LogRequest request) {
		if (request == null)
			return;
		// The case id is turned into text by concatenation, and the request's own columns are
		// appended after the common log columns.
		List<String> base = StringTools.getCsvLogBase(request.getRespid(), request.getCaseid() + "", request.getScreen(),
				request.getMode(), request.getInterviewer());
		base.addAll(Arrays.asList(request.getColumns()));
		add2Logfile(request.getSurvey(), request.getFilename(), base);
	}

	/*
	 * logfile functions
	 */
	@Override
	public void add2Logfile(String survey, String filename, List<String> logfileLine) {
		this.logManager.add2Logfile(survey, filename, logfileLine);
	}

	@Override
	public List<String> getLogfiles(String survey) {
		return this.logManager.getLogfiles(survey);
	}

	@Override
	public void removeFromLogfile(String survey, String filename, String caseid) {
		this.logManager.removeFromLogfile(survey, filename, caseid);
	}

	@Override
	public void removeFromLogfiles(String survey, String respid) {
		removeFromLogfiles(survey, respid, null);
	}

	@Override
	public void removeFromLogfiles(String survey, String respid, String caseid) {
		this.logManager.removeFromLogfiles(survey, respid, caseid);
	}

	@Override
	public File getLogfile(String survey, String filename, List<String> head) {
		return this.logManager.getLogfile(survey, filename, null, head);
	}

	@Override
	public File getLogfile(String survey, String filename, String caseid, List<String> head) {
		return this.logManager.getLogfile(survey, filename, caseid, head);
	}

	@Override
	public IDUploadResult addPreloads(InputStream stream, String survey, boolean overridePasswords, boolean overrideModes) {
		return this.idManager.addPreloads(stream, survey, overridePasswords, overrideModes);
	}

	@Override
	public IDUploadResult addPreloads(String survey, String[] header, Map<String, String[]> records, int preloadStart) {
		return this.preloadManager.addPreloads(survey, header, records, preloadStart);
	}

	@Override
	public boolean changePreload(String survey, String respid, Map<String, String> values) {
		return this.preloadManager.changePreload(survey, respid, values);
	}

	@Override
	public boolean changePreloads(String survey, Map<String, Map<String, String>> values) {
		// Every entry is attempted even after a failure; the result is false if any change failed,
		// and true for null or empty input.
		boolean ok = true;

		if ((values == null) || values.isEmpty())
			return ok;
		for (String respid : values.keySet()) {
			if (!this.preloadManager.changePreload(survey, respid, values.get(respid)))
				ok = false;
		}
		return ok;
	}

	@Override
	public void clearPreloads(String survey) {
		this.preloadManager.clearPreloads(survey);
	}

	@Override
	public boolean removePreloads(String survey, Set<String> respIDs) {
		return this.preloadManager.removePreloads(survey, respIDs);
	}

	@Override
	public IDUploadResult addRespID(List<IDEntry> ids, String survey, boolean multi) {
		return this.idManager.mergeIds(survey, ids, multi);
	}

	@Override
	public IDUploadResult addRespID(List<IDEntry> ids, String survey, boolean multi, boolean overridePasswords,
			boolean overrideModes) {
		return this.idManager.addIDList(ids, survey, multi, overridePasswords, overrideModes);
	}

	@Override
	public void clearRespID(String survey) {
		// Clearing the IDs also clears the survey's preloads, but not its logfiles.
		this.idManager.clear(survey);
		this.preloadManager.clearPreloads(survey);
	}

	@Override
	public boolean removeID(String survey, String respid, boolean multi) {
		// The id "test" is never removed, and a null id returns false without reaching the table.
		if ((respid == null) || respid.equals("test"))
			return false;
		return this.idManager.removeById(survey, respid, multi);
	}

	@Override
	public boolean changeIDInterviewers(String survey, Map<String, String> updateValues) {
		return this.idManager.changeIDInterviewers(survey, updateValues);
	}

	@Override
	public boolean changeIDMixedMode(String survey, String respid, MIXEDMODE mixedMode) {
		return this.idManager.changeMixedMode(survey, respid, mixedMode);
	}

	@Override
	public boolean changeIDMixedModes(String survey, Map<String, MIXEDMODE> updateValues) {
		boolean ok = true;

		if ((updateValues == null) || updateValues.isEmpty())
			return ok;
		for (String respid : updateValues.keySet()) {
			if (!this.idManager.changeMixedMode(survey, respid, updateValues.get(respid)))
				ok = false;
		}
		return ok;
	}

	@Override
	public boolean changeIDPassword(String survey, String respid, String password) {
		return this.idManager.changePassword(survey, respid, password);
	}

	@Override
	public boolean changeIDState(String survey, String respid, IDSTATE state) {
		return this.idManager.changeState(survey, respid, state);
	}

	@Override
	public EntryChangeResult changeID(String survey, String respid, IDSTATE state, String password, MIXEDMODE mixedMode,
			String interviewer) {
		return this.idManager.changeID(survey, respid, state, password, mixedMode, interviewer);
	}

	@Override
	public boolean checkIDPassword(String survey, String respid, String password) {
		return this.idManager.checkPassword(survey, respid, password);
	}

	@Override
	public void resetLogfiles(String survey) {
		this.logManager.reset(survey);
	}

	@Override
	public void resetSurvey(LoginID loginID, String survey) {
		// The parent reset runs first, then the ID table is reset; logfiles and preloads are left
		// as they are.
		super.resetSurvey(loginID, survey);
		this.idManager.reset(survey);
	}

	@Override
	public void deleteSurvey(String survey) {
		// Deleting a survey clears the ID, log and preload tables after the parent has removed the
		// survey itself.
		super.deleteSurvey(survey);
		this.idManager.clear(survey);
		this.logManager.reset(survey);
		this.preloadManager.clearPreloads(survey);
	}

	@Override
	public Map<String, String> getPreload(String survey, String respid) {
		return this.preloadManager.getPreload(survey, respid);
	}

	@Override
	public Map<String, Map<String, String>> getPreloads(String survey, Set<String> respids) {
		return this.preloadManager.getPreloads(survey, respids);
	}

	@Override
	public String[] getPreloadHeader(String survey) {
		return this.preloadManager.getPreloadHeader(survey);
	}

	@Override
	public void startSurvey(String survey, IDRequest id) {
		// An empty id does nothing, and so does any mode other than ID_MULTI or ID_ONCE.
		if (StringTools.nullOrEmpty(id.id))
			return;
		if (id.mode == IDRequest.ID_MULTI) {
			this.idManager.startMulti(survey, id);
		}
		if (id.mode == IDRequest.ID_ONCE) {
			this.idManager.startOnce(survey, id);
		}
	}

	@Override
	public void idFinished(String survey, String id, boolean finished) {
		// The "test" id never changes state; otherwise true records it as finished and false as
		// cancelled.
		if (id.equals("test"))
			return;
		this.idManager.changeState(survey, id, finished ? IDSTATE.finished : IDSTATE.cancelled);
	}

	@Override
	public void idResume(String survey, String id) {
		this.idManager.changeState(survey, id, IDSTATE.active);
	}

	@Override
	public IDEntry getId(String survey, String respid, boolean multi) {
		IDEntry useridEntry = this.idManager.getID(survey, respid);
		// An entry is returned only when its multi flag matches the argument, so multi lookups see
		// only multi-use IDs and the others see only single-use IDs.
		if ((useridEntry == null) || (useridEntry.isMulti() != multi))
			return null;
		return useridEntry;
	}

	@Override
	public List<IDEntry> getIds(String survey, DataTablesRequest request) {
		return this.idManager.getIds(survey, request);
	}

	@Override
	public MIXEDMODE getIdMixedMode(String survey, String respid) {
		IDEntry idEntry = this.idManager.getID(survey, respid);
		// An unknown respid gives MIXEDMODE.undef rather than null.
		return idEntry == null ? MIXEDMODE.undef : idEntry.getMode();
	}

	@Override
	public String getIdInterviewer(String survey, String respid) {
		IDEntry idEntry = this.idManager.getID(survey, respid);
		return (idEntry != null) ? idEntry.getInterviewer() : null;
	}

	@Override
	public List<IDEntry> getIdList(String survey, boolean multi) {
		// Gives the same result as getFullIdList: both read the full table content.
		return this.idManager.getFullTableContent(survey, multi);
	}

	@Override
	public List<IDEntry> getFullIdList(String survey, boolean multi) {
		return this.idManager.getFullTableContent(survey, multi);
	}

	@Override
	public IDUploadResult genAlphaRespID(String survey, int countToGen, int length, int distance) {
		// The fifth argument carries the ID length for alphabetic IDs, while for numeric IDs it
		// carries the upper bound of the range; the start is 0 here.
		return this.idManager.generateAndWriteRespID(survey, false, countToGen, 0, length, distance);
	}

	@Override
	public IDUploadResult genNumericRespID(String survey, int countToGen, long from, long to, int distance) {
		return this.idManager.generateAndWriteRespID(survey, true, countToGen, from, to, distance);
	}
}
