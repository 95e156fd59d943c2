/*
 * Drops one database table for a survey and reports the outcome as a JSON ResponseFrame. process
 * turns the db parameter into a database name through the survey's interview document. It then
 * builds a DROP TABLE IF EXISTS statement with the name quoted by quoteIdentifier and runs it on a
 * connection that try-with-resources closes. Any SQLException, including a rejected name, becomes
 * a failed frame carrying the exception message.
 */
package quabedex.html.server.commands.adminUI;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.database.DBAccess;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.StringTools;
import quabedex.html.server.commands.base.Route;
import quabedex.html.server.commands.base.ServletCommand;
import quabedex.html.server.login.LoginID;

@Route("droptable")
public class DeleteTable extends ServletCommand {

	@Override
	public boolean checkPermission(LoginID login) {
		if (login==null)
			return false;
		else
			return login.hasRight(USERRIGHT.editsurvey);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		int connectionId=ParserTools.parseInt(request.getParameter("db"),-1);
		String sourceTabname=request.getParameter("tabname");
		String surveyname=request.getParameter("survey");

		String dbname=server.getDummyInterview(request, surveyname, null, null, false).getInterviewDocument().getDbNameById(connectionId);

		try (Connection connection = DBAccess.getConnection(server, dbname)) {
			final String query=String.format("DROP TABLE IF EXISTS %s;",quoteIdentifier(connection, sourceTabname));
			try (PreparedStatement stmt = connection.prepareStatement(query)) {
				// Because of IF EXISTS, a table that is not there still leads to the success
				// frame.
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			ResponseFrame errorFrame=new ResponseFrame(false);
			errorFrame.setData(e.getMessage());
			StringTools.writeJson(errorFrame, response.getWriter());
			return;
		}

		ResponseFrame success = new ResponseFrame(true);
		success.setData(Resources.getResourceString("DELETE_TABLE_SUCCESS_MSG"));
		StringTools.writeJson(success, response.getWriter());
	}

	/**
	 * Wraps each dot-separated part in the driver's identifier quote and doubles any quote inside
	 * a part, since a table name cannot be bound as a statement parameter. With the quote ",
	 * schema.t1 becomes "schema"."t1" and a"b becomes "a""b".
	 */
	private static String quoteIdentifier(Connection connection, String name) throws SQLException {
		String quote = connection.getMetaData().getIdentifierQuoteString();
		if (name == null || name.isEmpty() || quote == null || quote.trim().isEmpty())
			throw new SQLException("Invalid table name: " + name);

		StringBuilder sb = new StringBuilder();
		// The limit -1 keeps trailing empty parts, so names such as a. or a..b are rejected
		// instead of losing the empty segment.
		for (String part : name.split("\\.", -1)) {
			if (part.isEmpty())
				throw new SQLException("Invalid table name: " + name);
			if (sb.length() > 0)
				sb.append('.');
			sb.append(quote).append(part.replace(quote, quote + quote)).append(quote);
		}
		return sb.toString();
	}
}
