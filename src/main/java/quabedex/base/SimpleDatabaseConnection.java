/*
 * Reads and writes one text column of a single table row, chosen by case id, using settings taken
 * from a token list. init runs at the start of every read and write but does its work only once,
 * copying six texts into fields and dropping the tokens. Each call opens its own connection, runs
 * one parameterised statement and closes it; both calls are synchronized on the instance.
 */
package quabedex.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

public class SimpleDatabaseConnection {

	private ApplicationContext ac;
	private String name;
	private Token[] qt;
	
	private boolean initalized=false;

	private String dburl;
	private String dbuser;
	private String dbpass;
	private String tabname;
	private String pk;
	private String column;

	
	public SimpleDatabaseConnection(InterviewDocument idoc, String name, Token[] qt){
		this.ac=idoc.getApplicationContext();
		this.name=name;
		this.qt=qt;	
	}
	
	
	public void init() {
		
		if (initalized) return;
		
		// six values separated by delimiter tokens: url, user, password, table, key column, data column
		if (!Token.checkTypes(qt, 3, 7, 3, 7,
				3, 7, 3,
				7, 3, 7, 3)) {
			ac.syntaxErrorOnDebug(String.format("SimpleDatabaseConnection %s: Bad arguments.", name));
			return;
		}
		
		// Values sit at the even indices 0 to 10; the odd indices hold the delimiters checked
		// above.
		dburl=qt[0].getText();
		dbuser=qt[2].getText();
		dbpass=qt[4].getText();
		tabname=qt[6].getText();
		pk=qt[8].getText();
		column=qt[10].getText();
		
		qt=null;
		
		initalized=true;
	}
	
	
	private Connection getConnection() throws SQLException, ClassNotFoundException {
		
	    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");	
		Connection c = DriverManager.getConnection(dburl, dbuser, dbpass);
		return c;
	}
	

	public synchronized void read(String caseid, Variable data) {
		
			init();

			String query=String.format("SELECT %s FROM %s WHERE %s = ?;", 
							column,tabname,pk);
		
			try (Connection c=getConnection();PreparedStatement ps=c.prepareStatement(query)){
				ps.setString(1, caseid);
				ResultSet result=ps.executeQuery();
				
				// Only the first matching row is read; with no match, data keeps its current text.
				if (result.next()) {
					data.setText(result.getString(1));
				}
				
			} catch (Exception e) {
				// A failed read is only printed, while a failed write below is rethrown with the
				// connection name and table.
				e.printStackTrace();
			}
		
	}
	
	
	public synchronized void write(String caseid, Variable data) {
		
		init();
		
		String query=String.format("UPDATE %s SET %s = ? WHERE %s = ?;", 
				tabname,column,pk);

		try (Connection c=getConnection();PreparedStatement ps=c.prepareStatement(query)){
			ps.setString(1, data.getText());
			ps.setString(2, caseid);
			ps.executeUpdate();
		} catch (Exception e) {
			throw new RuntimeException(String.format("SimpleDatabaseConnection %s: Error writing table '%s'", name, tabname), e);
		} 

	}
}
