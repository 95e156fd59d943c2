package quabedex.interview.helpers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import quabedex.base.ApplicationContext;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/**
 * Read/write data between the interview session and a database.
 * 
 * See skript command simpledatabaseconnection.
 * 
 * The database must have primary keys for the supplied tables.
 */
public class SimpleDatabaseConnection {
	private boolean initalized = false;
	private ApplicationContext ac;
	private String name;
	private Token[] qt;
	private String dburl;
	private String dbuser;
	private String dbpass;
	private String tabname;
	private String pk;
	private String column;

	public SimpleDatabaseConnection(InterviewDocument doc, String name, Token[] args) {
		super();
		this.ac = doc.getApplicationContext();
		this.name = name;
		this.qt = args;
	}

	/**
	 * Initialize the connection settings from the script arguments
	 * {connection, user, password, table, pk colname, data column}.
	 */
	public void init() {
		// Bad arguments return without setting the flag, so the check and the error repeat on
		// every read or write, and the fields stay null.
		if (initalized) return;
		// Exactly six quoted strings separated by commas are expected; the values sit at even
		// indexes 0-10.
		if (!Token.checkTypes(qt, Tok.QUOTE, Tok.COMMA, Tok.QUOTE, Tok.COMMA, Tok.QUOTE, Tok.COMMA, Tok.QUOTE, Tok.COMMA, Tok.QUOTE, Tok.COMMA, Tok.QUOTE)) {
			ac.syntaxErrorOnDebug(String.format("SimpleDatabaseConnection %s: Bad arguments.", name));
			return;
		}
		dburl   = qt[0].getText();
		dbuser  = qt[2].getText();
		dbpass  = qt[4].getText();
		tabname = qt[6].getText();
		pk      = qt[8].getText();
		column  = qt[10].getText();
		qt = null;
		initalized = true;
	}

	private Connection getConnection() throws SQLException, ClassNotFoundException {
		// The SQL Server JDBC driver is loaded and a new connection is opened on every read and
		// write. Try-with-resources closes it.
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		return DriverManager.getConnection(dburl, dbuser, dbpass);
	}

	/**
	 * Read data from an SQL table and insert the value into the given variable.
	 *
	 * @param key    primary (record key), i.e. str(int())
	 * @param result result variable.
	 */
	public synchronized void read(String key, Variable result) {
		init();
		// Table, key and column names are placed into the SQL text; only the key value is bound as
		// a parameter.
		String sql = String.format("SELECT %s FROM %s WHERE %s = ?;", column, tabname, pk);
		try (Connection conn = this.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, key);
			ResultSet rs = stmt.executeQuery();
			// Only the first row is used. With no row, the result variable is left unchanged.
			if (rs.next()) {
				result.setText(rs.getString(1));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Write the given data into the given primary key field.
	 * If failing, a write access excepion may occur.
	 *
	 * @param key   primary
	 * @param value to write
	 */
	public synchronized void write(String key, Variable value) {
		init();
		String sql = String.format("UPDATE %s SET %s = ? WHERE %s = ?;", tabname, column, pk);
		try (Connection conn = this.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, value.getText());
			stmt.setString(2, key);
			// This is an UPDATE only: if no row has the key, nothing is written.
			stmt.executeUpdate();
		} catch (Exception ex) {throw new RuntimeException(String.format("SimpleDatabaseConnection %s: Error writing table '%s'", name, tabname), ex);}
	}
}
