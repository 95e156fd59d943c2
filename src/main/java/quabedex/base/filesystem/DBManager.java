/*
 * Exports database tables as semicolon-separated CSV files written to download temp files.
 * dbTable2CsvInFile selects every row of one table, while getIAddresses reads the matching
 * survey's entries from the "iADDRESSES" database. getIAddresses first marks expired unconfirmed
 * entries as deleted, and afterwards marks each exported row as deleted. Both exports share
 * writeHeader and writeRows. These treat the first column as the respondent id and expand every
 * other column through the interview document's variable of the same name. Failures end up in the
 * caller's errors list or the server log, and a failed export returns null.
 */
package quabedex.base.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.database.DBAccess;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.FileTools;
import quabedex.html.server.SurveyServer;
import quabedex.interview.InterviewDocument;

public class DBManager {

    private final SurveyServer server;
    private final IResourceAccess ra;

    public DBManager(SurveyServer server, IResourceAccess ra) {
        this.server = server;
        this.ra = ra;
    }
    
    /**
     * The table name is lowercased in the query but kept as given in the file name. For example,
     * survey "S1" and table "Data" give the query "SELECT * FROM data;" and the file
     * "S1_Data.csv". On any exception, the message is added to errors and null is returned.
     */
    public synchronized File dbTable2CsvInFile(InterviewDocument doc, String db, String table, List<String> errors) {
        File tmpFile = this.ra.getDownloadTmpFile(String.format("%s_%s.csv", doc.getSurveyName(), table));
        String selStmt = String.format("SELECT * FROM %s;", table.toLowerCase());

        try (Connection conn = DBAccess.getConnection(server, db); PreparedStatement ps = conn.prepareStatement(selStmt)) {
            // The writer is nested inside the connection block so the file is flushed and closed
            // before the file is returned.
            try (OutputStreamWriter ow = FileTools.getUTF8FileOutputStreamWriter(tmpFile, false)) {
                ResultSet rs = ps.executeQuery();
                ResultSetMetaData meta = rs.getMetaData();
                StringBuilder sb = new StringBuilder();
                writeHeader(meta, sb, ow, doc);
                writeRows(meta, rs, sb, ow, doc, null);

            }
        } catch (Exception ex) {
            errors.add(ex.getMessage());
            return null;
        }

        return tmpFile;
    }

    /**
     * Each row becomes one line. The first column is wrapped in double quotes, with inner double
     * quotes turned into single ones. For example, ab"c becomes "ab'c". Each later column adds the
     * cells its variable returns, each preceded by ';'. A null first column throws, and callers
     * catch that as an error. Ids are collected only when RESPIDs is non-null.
     */
    private void writeRows(ResultSetMetaData meta, ResultSet rs, StringBuilder sb, OutputStreamWriter ow, InterviewDocument doc, List<String> RESPIDs) throws IOException, SQLException {
        while (rs.next()) {
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                if (i == 1) {
                    String respid = rs.getString(i).replace("\"", "'");
                    if (RESPIDs != null) {
                        RESPIDs.add(respid);
                    }
                    sb.append("\"").append(respid).append("\"");
                } else {
                    for (String cell : doc.getVariable(meta.getColumnName(i)).getCSVCells(rs.getString(i))) {
                        sb.append(";").append(cell);
                    }
                }
            }
            sb.append("\n");
            ow.write(sb.toString());
            // Resetting the builder lets one buffer serve every row without carrying the previous
            // line over.
            sb.setLength(0);
        }
    }

    /**
     * The header starts with '@' and the first column's name, then adds the variable's header
     * cells for each later column. These use the same column-to-variable lookup as writeRows.
     */
    private void writeHeader(ResultSetMetaData meta, StringBuilder sb, OutputStreamWriter ow, InterviewDocument doc) throws IOException, SQLException {
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (i == 1) {
                sb.append("@").append(meta.getColumnName(i));
            } else {
                for (String cell : doc.getVariable(meta.getColumnName(i)).getCSVHeader()) {
                    sb.append(";").append(cell);
                }
            }
        }
        sb.append("\n");
        ow.write(sb.toString());
        sb.setLength(0);
    }

    /**
     * Exports entries whose SURVEY matches and DELETED is "0", and whose DOI is "0" or CONFIRMED
     * is "1". The exported ids are then marked deleted, so a later call does not export them
     * again.
     */
    public synchronized File getIAddresses(String survey, String table, InterviewDocument doc, List<String> errors) {
        // Runs on every export, and its failures are only logged, so they never block the export.
        removeExpiredIAddresses(table);
        File tmpFile = this.ra.getDownloadTmpFile("_iADDRESSES.csv");
        List<String> RESPIDs = new LinkedList<>();
        String selStmt = "select * from " + table + " where SURVEY = ? and DELETED = ? and (DOI = ? or CONFIRMED = ? );";

        try (Connection conn = DBAccess.getConnection(server, "iADDRESSES"); PreparedStatement ps = conn.prepareStatement(selStmt)) {
            try (OutputStreamWriter ow = FileTools.getUTF8FileOutputStreamWriter(tmpFile, false)) {
                ps.setString(1, survey);
                ps.setString(2, "0");
                ps.setString(3, "0");
                ps.setString(4, "1");
                ResultSet rs = ps.executeQuery();
                ResultSetMetaData meta = rs.getMetaData();
                StringBuilder sb = new StringBuilder();
                writeHeader(meta, sb, ow, doc);
                writeRows(meta, rs, sb, ow, doc, RESPIDs);
            }
        } catch (Exception ex) {
            errors.add(ex.getMessage());
        }

        // Any entry in errors stops the method, including one already present when it was called.
        // The partial file is deleted, null is returned, and no row is marked deleted.
        if (!errors.isEmpty()) {
            if (!tmpFile.delete()) {
                ra.addServerLog(LOGLEVEL.ERROR, "Couldn't delete " + tmpFile.getAbsolutePath());
            }
            return null;
        }
        
        // Rows are marked deleted only after the file has been fully written and closed.
        removeIAddresses(table, RESPIDs);

        return tmpFile;
    }

    /**
     * Marks each id deleted with one reused statement. An update count other than 1 is logged for
     * that id. An exception stops the loop, keeps earlier updates and is only logged.
     */
    private void removeIAddresses(String table, List<String> RESPIDs) {
        String updStmt = "update " + table + " set DELETED = ? where id = ?;";
        try (Connection conn = DBAccess.getConnection(server, "iADDRESSES"); PreparedStatement ps = conn.prepareStatement(updStmt)) {
            for (String RESPID : RESPIDs) {
                ps.setString(1, "1");
                ps.setString(2, RESPID);
                int rows = ps.executeUpdate();
                if (rows != 1) {
                    ra.addServerLog(LOGLEVEL.ERROR, "Couldn't delete iAddress: " + RESPID);
                }
            }
        } catch (Exception ex) {
            ra.addServerLog(LOGLEVEL.ERROR, "Unexpected error while deleting iAddress: " + ex.getMessage());
        }
    }

    /**
     * Marks entries deleted when DOI is "1", CONFIRMED is "0", and TIMESAVED plus EXPIRE hours in
     * milliseconds is at or before now. For example, TIMESAVED 1000000 with EXPIRE 2 gives 1000000
     * + 7200000 = 8200000, so the entry expires once the current millisecond count reaches
     * 8200000.
     */
    private void removeExpiredIAddresses(String table) {
        long unixTime = new Date().getTime();
        String updStmt = "update " + table + " set DELETED = ? where DOI = ? and CONFIRMED = ? "
                + "and (TIMESAVED::numeric + (EXPIRE::numeric * 1000 * 60 * 60) <= ?);";
        
        try (Connection conn = DBAccess.getConnection(server, "iADDRESSES"); PreparedStatement ps = conn.prepareStatement(updStmt)) {
            ps.setString(1, "1");
            ps.setString(2, "1");
            ps.setString(3, "0");
            // Date.getTime gives milliseconds since the epoch, the same unit the query builds from
            // EXPIRE.
            ps.setLong(4, unixTime);
            ps.executeUpdate();
            
        } catch (Exception ex) {
            ra.addServerLog(LOGLEVEL.ERROR, "Unexpected error while deleting expired iAddresses: " + ex.getMessage());
        }
    }

}
