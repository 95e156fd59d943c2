/*
 * Keeps the respondent ids of each survey slot in one table inside the database named slot +
 * ".config", reached through the parent DBAccess, and opens a new connection for each call. Single
 * rows carry a state, password hash, mode and interviewer, while multi rows keep an empty state.
 * Most methods first pass through tableNotExists or init, which create the database and table once
 * per slot and record the slot in idTables; clear drops the table and removes the slot from that
 * set. startOnce and startMulti admit a respondent by reading the stored state, switching fresh
 * single ids to active and taking an lfd from the file id manager. Uploads either append rows
 * through the varargs add, or rewrite the whole table in one transaction through the list add.
 */
package quabedex.base.database;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import quabedex.base.IDRequest;
import quabedex.base.StringList;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.filesystem.IDManager;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.EntryChangeResult;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.IDUploadResult;
import quabedex.base.json.model.PreloadContent;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.EncryptUtils;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLMainFrame;

class IdTableAccess {
    /**
     * Table name; it is formatted into the SQL text, while all values are bound through ?
     * parameters.
     */
    private static final String TABNAME = "respid";
    /**
     * Slots whose table this process has created or confirmed. Every access happens inside a
     * synchronized method: init, clear, tableNotExists, or tryCreateTable, which only init calls.
     */
    private final Set<String> idTables = new HashSet<>();
    /**
     * Source of connections (through getServer), survey settings, the file id manager and preload
     * storage.
     */
    private DBAccess parent;

    public IdTableAccess(DBAccess dbAccess){
        parent = dbAccess;
    }

    /**
     * Admits a multi-use id. getState reports fresh for any existing multi row, so a known id is
     * accepted whenever the file id manager returns an lfd above 0. The row is not changed, so the
     * same id can start again. An unknown id stays invalid with state undef.
     */
    public void startMulti(String slot, IDRequest idrequest){
        IDSTATE s = getState(slot, idrequest.id, true);
        idrequest.state = s;
        // valid starts out false, so every early return leaves the request rejected.
        idrequest.valid = false;
        if (s != IDSTATE.fresh)
            return;

        long jid = parent.getFileIdManager().getLfd(slot);
        if (jid > 0){
            idrequest.lfd = jid;
            idrequest.valid = true;
        }
    }

    /**
     * Admits a single-use id by its stored state. Active and cancelled rows are valid without a
     * new lfd. Fresh rows get an lfd and are switched to active. Any other state, including undef
     * for an unknown id, falls to the default branch.
     */
    public void startOnce(String slot, IDRequest idrequest){
        IDSTATE s = getState(slot, idrequest.id, false);
        idrequest.state = s;
        idrequest.valid = false;
        switch(s){
            default:
                // check if unknown respids are accepted
                SurveySettings ss = parent.getSurveySettings(slot);
                if (ss != null){
                    // When unknown ids are not accepted, lfd stays 0 and the && below skips the
                    // insert.
                    long lfd = ss.getAcceptUnknownIDs() ? parent.getFileIdManager().getLfd(slot) : 0;
                    // The id is inserted as an active single row with accunknown true, so a later
                    // reset deletes it again. If the insert fails, the request stays invalid.
                    if (lfd > 0 && (add(slot, false, IDSTATE.active, true,idrequest.id))){
                        // The caller sees fresh, as on a first start, although the row is stored
                        // as active.
                        idrequest.state = IDSTATE.fresh;
                        idrequest.lfd = lfd;
                        idrequest.valid = true;
                        return;
                    }
                }
                break;
            case cancelled:
                idrequest.valid = true;
                break;
            case active:
                idrequest.valid = true;
                break;
            case fresh:
                // The lfd is drawn before the state switch. If the switch does not update exactly
                // one row, the drawn lfd is not used and the request stays invalid.
                long jid = parent.getFileIdManager().getLfd(slot);
                if(jid > 0){
                    if (changeState(slot,idrequest.id, IDSTATE.active)){
                        idrequest.lfd = jid;
                        idrequest.valid = true;
                    }
                }
                break;
        }

    }

    /**
     * generates and writes single respids to the id table.
     * @param slot the survey to write to.
     * @return a new object containing all generated ids.
     */
    public IDUploadResult generateAndWriteRespID(String slot, boolean numeric, int countToGen,  long from, long toOrLen, int distance){
        // Only single ids are handed to genRespID as the existing entries.
        List<IDEntry> existingEntries = getAll(slot,false).stream().map(IDEntry::new).collect(Collectors.toList());
        IDUploadResult generated = IDManager.genRespID(existingEntries, numeric, countToGen, from, toOrLen, distance);
        String[] respids = generated.getIdsAdded().toArray(new String[0]);
        // Generated ids are inserted as fresh single rows without the accunknown flag. If the
        // batch fails, idsAdded is emptied, so the result lists nothing as added.
        if (!add(slot,false,IDSTATE.fresh,false,respids))
            generated.getIdsAdded().clear();
        return generated;
    }

    /**
     * Replaces the whole table with entries, so callers must pass every row they want to keep. An
     * empty list returns true at once and leaves the table as it is rather than emptying it.
     */
    private boolean add(String slot, List<IDEntry> entries){
        if (entries.isEmpty())
            return true;
        init(slot);
        final String INSERTSTMT = String.format("INSERT INTO %s VALUES(?, ?, ?, ?, ?, ?, ?);",TABNAME);
        // All rows are deleted and the entries inserted in one transaction, so a failure keeps the old rows.
        final String DELETESTMT = String.format("DELETE FROM %s", TABNAME);
        try (Connection connection = DBAccess.getConnection(parent.getServer(), slot + ".config");
             PreparedStatement deleteStatement = connection.prepareStatement(DELETESTMT);
             PreparedStatement preparedStatement = connection.prepareStatement(INSERTSTMT)) {
            // With autocommit off, the delete and the batch commit together. The finally block
            // turns autocommit back on before the connection closes.
            connection.setAutoCommit(false);
            try {
                deleteStatement.executeUpdate();
                for (IDEntry id: entries)
                    addIDEntryToPSMBatch(id, preparedStatement);
                preparedStatement.executeBatch();
                connection.commit();
            } catch (Exception e) {
                connection.rollback();
                // Rethrown so that the outer catch reports false.
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Appends rows as one batch and deletes nothing. Multi rows get an empty state and accunknown
     * false, whatever state and acceptUnknown say. Password, mode and interviewer start as empty
     * strings. An empty id list returns true without creating the table.
     */
    private boolean add(String slot, boolean isMulti, IDSTATE state, boolean acceptUnknown, String ... ids) {
        /* batch insert of ids */
        if (ids.length == 0) // nothing to do
            return true;
        init(slot);
        final String INSERTSTMT = String.format("INSERT INTO %s VALUES(?, ?, ?, ?, ?, ?, ?);", TABNAME);
        try (Connection conn = DBAccess.getConnection(parent.getServer(), slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(INSERTSTMT)) {
            for (String id : ids) {
                pstmt.setString(1, id);
                pstmt.setBoolean(2, isMulti);
                pstmt.setString(3, isMulti ? "" : state.name());
                pstmt.setString(4, "");
                pstmt.setString(5, "");
                pstmt.setString(6, "");
                pstmt.setBoolean(7, isMulti ? false : acceptUnknown);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A non-empty password is stored as given, which is already its hash, and an empty one is stored as "".
     * accunknown is always false, so reset keeps these rows.
     */
    private void addIDEntryToPSMBatch(IDEntry in, PreparedStatement ps) throws SQLException {
        String pw = StringTools.nullOrEmpty(in.getPassword())? "" : in.getPassword();
        // id text PRIMARY KEY, multi boolean, state text, password text, mode text, interviewer text, accunknown boolean );
        ps.setString(1, in.getRespid());
        ps.setBoolean(2,in.isMulti());
        // Multi entries store an empty state, matching the varargs add.
        ps.setString(3, !in.isMulti()?in.getState().name():"");
        ps.setString(4, pw);
        ps.setString(5,in.getMode().name());
        ps.setString(6,in.getInterviewer());
        ps.setBoolean(7, false);
        ps.addBatch();
    }

    /**
     * Merges an upload into the full table, single and multi rows alike. An id failing the syntax
     * check is ignored. An id already stored, or seen earlier in the same list, is merged into
     * that entry. Any other id is added. Example: stored {a} and list [a, b, b] give merged [a,
     * b], added [b], and a and b written back.
     */
    public IDUploadResult addIDList(List<IDEntry> idList, String slot, Boolean multi, boolean overridePasswords, boolean overrideModes){
        IDUploadResult ret = new IDUploadResult();
        if (idList == null || idList.isEmpty())
            return ret;
        Map<String, IDEntry> idmap = getIdMap(slot, null);
        for(IDEntry ie: idList){
            String respid = ie.getRespid();
            if (!IDEntry.syntaxValid(respid)){
                ret.getIdsIgnored().add(respid);
            } else
                if (idmap.containsKey(respid)){
                    IDEntry idExisting = idmap.get(respid);
                    // When merge returns true, the stored entry changed, so any running interview
                    // frame for this id is timed out. A failure there goes to that interview's
                    // error log and does not stop the upload.
                    if (idExisting.merge(ie, overridePasswords, overrideModes)){
                        // timeout already running frame
                        HTMLMainFrame activeFrame = parent.getServer().getHtmlMainFrameByRespId(slot, respid);
                        if (activeFrame != null){
                            try {
                                activeFrame.timeout();

                            }catch (Exception e){
                                activeFrame.getInterviewDocument().writeErrorLog("Timeout failed.");
                                e.printStackTrace();
                            }
                        }

                    }
                    // Counted as merged whether or not merge changed anything.
                    ret.getIdsMerged().add(respid);
                } else {
                    idmap.put(ie.getRespid(), ie);
                    ret.getIdsAdded().add(ie.getRespid());
                }
        }
        // The map is empty only when the table held no rows and no listed id passed the syntax
        // check; nothing is written then.
        if (idmap.isEmpty())
            return ret;
        // Every row is deleted and the merged map is written back in one transaction. A plain INSERT
        // of an id already present would break the PRIMARY KEY on id and fail the whole batch.
        // Rows are written back with accunknown false, so ids that came in as unknown lose that
        // flag and survive a later reset. The result is null when the reinsert fails, and the old rows stay.
        return (add(slot, new ArrayList<>(idmap.values())))? ret:null;
    }

    /**
     * Keys all rows of the given type (null for both types) by respid. The PRIMARY KEY on id keeps
     * the keys unique, so no entry replaces another.
     */
    public Map<String, IDEntry> getIdMap(String slot, Boolean multi){
        List<IDEntry> all = getFullTableContent(slot, multi);
        Map<String, IDEntry> ret = new HashMap<>();
        for(IDEntry ie : all)
            ret.put(ie.getRespid(),ie);
        return ret;
    }

    /**
     * Parses a preload upload and first writes its single and multi ids through addIDList. The
     * same entries, with the header and start index, then go to DBAccess.addPreloads. Both results
     * are folded into the parser's result. A null stream gives an empty result.
     */
    public IDUploadResult addPreloads(InputStream stream, String slot, boolean overridePasswords, boolean overrideModes){
        if (stream == null)
            return new IDUploadResult();

        PreloadContent pc = IDEntry.getPreloadContents(stream, slot, parent);
        IDUploadResult ret = pc.getRet();
        List<IDEntry> todo = new ArrayList<>();
        todo.addAll(pc.getSIds());
        todo.addAll(pc.getMIds());
        IDUploadResult addRet = addIDList(todo, slot, null, overridePasswords, overrideModes);
        ret.add(addRet);
        IDUploadResult prelRet = parent.addPreloads(slot, pc.getHead(), todo, pc.getPreloadStartIndex());
        ret.add(prelRet);
        return ret;
    }

    /**
     * Appends only new ids of one type, all as fresh with accunknown false; existing rows are
     * never touched. An id already stored with that type, repeated in the list, or failing the
     * syntax check is reported as ignored. Example: stored {a} and list [a, b, b] add b and ignore
     * a and the second b.
     */
    public IDUploadResult mergeIds(String slot, List<IDEntry> ids, boolean isMulti){
        IDUploadResult ret = new IDUploadResult();
        if (ids == null || ids.isEmpty() || tableNotExists(slot))
            return ret;
        Set<String> currentIds = getAll(slot, isMulti);
        StringList toAdd = new StringList();
        for(IDEntry idEntry: ids){
            String id = idEntry.getRespid();
            if (!currentIds.contains(id) && IDEntry.syntaxValid(id)){
                currentIds.add(id);
                toAdd.add(id);
                ret.getIdsAdded().add(id);
            } else {
                ret.getIdsIgnored().add(id);
            }
        }
        // If the insert fails, every id reported as added is moved to ignored.
        if (!add(slot, isMulti, IDSTATE.fresh, false, toAdd.getStrings())){
            ret.getIdsIgnored().addAll(ret.getIdsAdded());
            ret.getIdsAdded().clear();
        }
        return ret;
    }

    /**
     * Returns the ids of one type only. A missing table gives an empty set, and a query error
     * gives the rows read so far, not an exception.
     */
    private Set<String> getAll(String slot, boolean isMulti){
        Set<String> content = new HashSet<>();
        if(tableNotExists(slot))
            return content;
        final String SELECTSTMT = String.format("SELECT id FROM %s WHERE multi = ?;",TABNAME);
        try (Connection conn = DBAccess.getConnection(parent.getServer(),
                slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(SELECTSTMT)) {
            pstmt.setBoolean(1, isMulti);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                String ret = rs.getString(1);
                content.add(ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Serves one page of a DataTables request. The type filter comes from its single and multi
     * flags, start and length become OFFSET and LIMIT, and getTableContent fills in the request's
     * record counts.
     */
    public List<IDEntry> getIds(String slot, DataTablesRequest dtr){
        return getTableContent(slot, getTypeFilter(dtr), dtr.getStart(), dtr.getLength(), dtr);
    }

    /**
     * Both flags or neither give null, meaning no type filter. Only single gives false and only
     * multi gives true, matching the multi column.
     */
    private Boolean getTypeFilter(DataTablesRequest dtr){
        Boolean multi_filter_value = null;
        if (dtr.getSingle() == true && dtr.getMulti() == true) {
            multi_filter_value = null;
        } else {
            if (dtr.getSingle() == true) {
                multi_filter_value = Boolean.valueOf(false);
            }
            if (dtr.getMulti() == true) {
                multi_filter_value = Boolean.valueOf(true);
            }
        }
        return  multi_filter_value;
    }

    /**
     * A start and length of 0 make getTableContent skip LIMIT and OFFSET, so every matching row is
     * returned.
     */
    public List<IDEntry> getFullTableContent(String slot, Boolean multi){
        return getTableContent(slot, multi,0,0, null);
    }

    /**
     * Matches single and multi rows alike. The columns are selected in the order fromResultSet
     * reads them. A missing table or any SQL error gives null.
     */
    IDEntry getID(String slot, String respid){
        // id text PRIMARY KEY, multi boolean, state text, password text, mode text,
        // interviewer text, accunknown boolean
        if (tableNotExists(slot))
            return null;
        final String SELECTSTMT = String.format("SELECT id, state, password, mode, interviewer, multi" +
                " FROM %s WHERE id = ? ;",TABNAME);
        try (Connection conn = DBAccess.getConnection(parent.getServer(),
                slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(SELECTSTMT)) {
            pstmt.setString(1 ,respid);
            ResultSet rs = pstmt.executeQuery();
            rs.next();
            return fromResultSet(rs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the SELECT from up to three optional filters: the multi type, a substring search on
     * id, and a state match. Their parameters are bound below in the same order in which they were
     * appended.
     */
    private List<IDEntry> getTableContent(String slot, Boolean multi, int start, int length, DataTablesRequest dtr){
        boolean search_active = false;
        if (dtr != null) {
            search_active = StringTools.notNullOrEmpty(dtr.getSearchValue());
        }
        boolean state_filter_active = dtr != null && dtr.getState() != null;
        init(slot);
        List<IDEntry> content = new ArrayList<>();
        String the_Select_Statement = null;
        if (multi != null) {
            // count(*) OVER() gives every returned row the number of rows that match the WHERE
            // clause before LIMIT applies; it is read below for the record counts.
            the_Select_Statement = String.format("SELECT %s, count(*) OVER() AS full_count" + " FROM %s WHERE multi = ?", "id, state, password, mode, interviewer, multi", TABNAME);
            if (search_active) {
                the_Select_Statement += " AND id like ?";
            }
            if (state_filter_active) {
                the_Select_Statement = the_Select_Statement + " AND state like ?";
            }
        } else {
            // Without a type filter, the first filter appended must open with WHERE and the second
            // one with AND.
            the_Select_Statement = String.format("SELECT  %s, count(*) OVER() AS full_count" + " FROM %s", "id, state, password, mode, interviewer, multi", TABNAME);
            if (search_active) {
                the_Select_Statement += " WHERE id like ?";
                if (state_filter_active) {
                    the_Select_Statement = the_Select_Statement + " AND state like ?";
                }
            } else if (state_filter_active) {
                the_Select_Statement = the_Select_Statement + " WHERE state like ?";
            }
        }
        String SELECTSTMT = the_Select_Statement + " ORDER BY " + "id";
        // Paging applies when either value is non-zero. Example: start 20 and length 10 append
        // LIMIT 10 OFFSET 20, which returns rows 21 to 30 in id order.
        if ((start != 0) || (length != 0)) {
            SELECTSTMT = SELECTSTMT + String.format(" LIMIT %d OFFSET %d", length, start);
        }
        try (Connection conn = DBAccess.getConnection(parent.getServer(), slot + ".config"); PreparedStatement
                pstmt = conn.prepareStatement(SELECTSTMT)) {
            if (multi != null) {
                pstmt.setBoolean(1, multi.booleanValue());
            }
            if (search_active) {
                if (multi != null) {
                    // With a type filter, the search pattern is the second parameter; otherwise it
                    // is the first. The % wildcards make it a substring match.
                    pstmt.setString(2, "%" + dtr.getSearchValue() + "%");
                } else {
                    pstmt.setString(1, "%" + dtr.getSearchValue() + "%");
                }
            }
            if (state_filter_active) {
                // state parameter follows the optional multi and search parameters
                int stateIndex = 1 + (multi != null ? 1 : 0) + (search_active ? 1 : 0);
                pstmt.setString(stateIndex, String.valueOf(dtr.getState()));
            }
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                IDEntry ret = fromResultSet(rs);
                if (dtr != null) {
                    // Both totals get the filtered count. When no row comes back, the request's
                    // counts are left as they were.
                    int rows = rs.getInt("full_count");
                    dtr.setRecordsFiltered(rows);
                    dtr.setRecordsTotal(rows);
                }
                content.add(ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Reads columns 1 to 6 by position, so every SELECT feeding it must list id, state, password,
     * mode, interviewer and multi first, in that order, with extra columns such as full_count
     * after them. A null result set gives an empty entry.
     */
    IDEntry fromResultSet(ResultSet rs) throws SQLException {
        IDEntry ie = new IDEntry();
        if (rs == null)
            return ie;
        ie.setRespid(rs.getString(1));
        ie.setState(ie.getStateFromString(rs.getString(2)));
        ie.setPassword(rs.getString(3));
        ie.setMode(ie.getModeFromString(rs.getString(4)));
        ie.setInterviewer(rs.getString(5));
        ie.setMulti(rs.getBoolean(6));
        return ie;
    }

    /**
     * Returns undef when the table is missing, when no row of that type matches, or when the
     * stored text is not an IDSTATE name (valueOf throws and the catch keeps undef). A matching
     * multi row always reports fresh, since multi rows store an empty state.
     */
    private IDSTATE getState(String slot, String respid, boolean is_multi) {
        IDSTATE state = IDSTATE.undef;
        if (tableNotExists(slot))
            return state;
        String SELECTSTMT = String.format("SELECT state FROM %s WHERE id = ? AND multi = ?;", TABNAME);
        try (Connection conn = DBAccess.getConnection(parent.getServer(),
                slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(SELECTSTMT)) {
            pstmt.setString(1, respid);
            pstmt.setBoolean(2,is_multi);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                state = (is_multi)?IDSTATE.fresh:IDSTATE.valueOf(rs.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Drops the whole table and removes the slot from idTables, so the next init recreates the
     * table empty.
     */
    public synchronized void clear(String slot){
        if (tableNotExists(slot))
            return;
        String DELETESTMT = String.format("DROP TABLE IF EXISTS %s;", TABNAME);
        try (Connection conn = DBAccess.getConnection(parent.getServer(),
                slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(DELETESTMT)) {
            pstmt.executeUpdate();
            idTables.remove(slot);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates single rows only. It returns true only when exactly one row changed, so an unknown
     * id or a multi id gives false.
     */
    public boolean changeState(String slot, String respId, IDSTATE newState){
        if (tableNotExists(slot))
            return false;
        String UPDATESTMT = String.format("UPDATE %s SET state = ? WHERE id = ? AND multi = ?;", TABNAME);
        boolean ret = false;
        try (Connection conn = DBAccess.getConnection(parent.getServer(),
                slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(UPDATESTMT)) {
            pstmt.setString(1, newState.name());
            pstmt.setString(2, respId);
            pstmt.setBoolean(3, false);
            int rows = pstmt.executeUpdate();
            if (rows == 1) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Applies an edit to one id and reports which fields changed. It returns null for a null or
     * "test" id, a missing table or row, no change at all, or an update that did not hit exactly
     * one single row.
     */
    public EntryChangeResult changeID(String slot, String respid, IDSTATE newState, String newPW, MIXEDMODE newMode, String newIA){
        if (respid == null || respid.equals("test") || tableNotExists(slot))
            return null;
        EntryChangeResult ret = null;
        IDEntry entryToChange = getID(slot, respid);
        if (entryToChange == null)
            return ret;
        ret = new EntryChangeResult(entryToChange);
        if (newState != null && newState != entryToChange.getState()){
            ret.setStateChanged(true);
            entryToChange.setState(newState);
        }
        // null and empty mean "no password" here, and "*****" means keep the stored one.
        if (StringTools.nullOrEmpty(newPW)){
            newPW = "";
        }
        if (!newPW.equals("*****")){
            // Any non-empty new password counts as a change, even one equal to the stored
            // password. An empty one counts only when a password was stored. Example: a stored
            // hash with new "" is changed and stored as "", while nothing stored with new "" is
            // unchanged.
            ret.setPasswordChanged(!newPW.isEmpty() || (!StringTools.nullOrEmpty(entryToChange.getPassword())));
            String pwHash = newPW.isEmpty()? "" : EncryptUtils.getPwHash(newPW);
            entryToChange.setPassword(pwHash);

            // newPW now holds the hash, which is the value the UPDATE binds.
            newPW = entryToChange.getPassword();
        }
        // A null or undef mode leaves the mode flag unset.
        if (newMode != null && newMode != MIXEDMODE.undef && newMode != entryToChange.getMode()) {
            ret.setMixedModeChanged(true);
            entryToChange.setMode(newMode);
        }

        // Changed when exactly one side is empty, or when both are non-empty and differ; null and
        // "" count as equal. Example: stored "ia1" with new null is changed, and stored null with
        // new "" is unchanged.
        if (StringTools.nullOrEmpty(newIA) ^ StringTools.nullOrEmpty(entryToChange.getInterviewer())
                || (!StringTools.nullOrEmpty(newIA) && !newIA.equals(entryToChange.getInterviewer()))){
            ret.setInterviewerChanged(true);
            entryToChange.setInterviewer(newIA);
        }
        boolean changed = ret.isStateChanged() || ret.isPasswordChanged() || ret.isMixedModeChanged() || ret.isInterviewerChanged();
        if (!changed)
            return null;
        boolean rowsAffected;
        // The password column is in the SET list only when it changed, which shifts every later
        // parameter by one. With it, mode is 3, interviewer 4, id 5 and multi 6; without it, 2, 3,
        // 4 and 5.
        String PW_Substitution = ret.isPasswordChanged()?", password = ?":"";
        String UPDATESTMT = String.format("UPDATE %s SET state = ?%s, mode = ?, interviewer = ? WHERE id = ? AND multi = ?;", TABNAME, PW_Substitution);
        try (Connection conn = DBAccess.getConnection(parent.getServer(),
                slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(UPDATESTMT)) {
            // Mode and interviewer are written from the arguments, not from entryToChange. A null
            // or undef mode is stored as "", and a null interviewer as "".
            String modeString = newMode != null && newMode != MIXEDMODE.undef? newMode.name():"";
            String interviewer = newIA == null ? "":newIA;
            pstmt.setString(1, entryToChange.getState().name());
            int pw_substitution_cntr = 0;
            if (ret.isPasswordChanged()){
                pstmt.setString(2, newPW);
                pw_substitution_cntr++;
            }
            pstmt.setString(2 + pw_substitution_cntr, modeString);
            pstmt.setString(3 + pw_substitution_cntr, interviewer);
            pstmt.setString(4 + pw_substitution_cntr, respid);
            pstmt.setBoolean(5 + pw_substitution_cntr, false);
            int rows = pstmt.executeUpdate();
            rowsAffected = rows == 1;
        } catch (Exception e) {
            e.printStackTrace();
            rowsAffected = false;
        }
        return (rowsAffected)? ret:null;
    }

    /**
     * Stored passwords are hashes from EncryptUtils.getPwHash, so the stored value is compared with
     * the hash of passwordToCheck. Rows with an empty stored password never match.
     */
    public boolean checkPassword(String slot, String respid, String passwordToCheck){
        boolean ret = false;
        // A null or empty password is rejected before the lookup.
        if(StringTools.nullOrEmpty(passwordToCheck) || tableNotExists(slot))
            return ret;
        String SELECTSTMT = String.format("SELECT password FROM %s WHERE id = ? AND multi = ?;", TABNAME);
        try (Connection conn = DBAccess.getConnection(parent.getServer(),
                slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(SELECTSTMT)) {
            pstmt.setString(1, respid);
            // Only single rows are checked, so a multi id finds no row and gives false.
            pstmt.setBoolean(2, false);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()){
                String pwInDB = rs.getString(1);
                if (StringTools.notNullOrEmpty(pwInDB)){
                    ret = pwInDB.equals(EncryptUtils.getPwHash(passwordToCheck));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Updates single rows only. A null newMode throws inside the try and is reported as false,
     * like any SQL error.
     */
    public boolean changeMixedMode(String slot, String respId, MIXEDMODE newMode){
        if (tableNotExists(slot))
            return false;
        String UPDATESTMT = String.format("UPDATE %s SET mode = ? WHERE id = ? AND multi = ?;", TABNAME);
        boolean ret = false;
        try (Connection conn = DBAccess.getConnection(parent.getServer(),
                slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(UPDATESTMT)) {
            pstmt.setString(1, newMode.name());
            pstmt.setString(2, respId);
            pstmt.setBoolean(3, false);
            int rows = pstmt.executeUpdate();
            if (rows == 1) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Stores the hash of newPassword, or "" for null or empty, after which checkPassword fails for
     * that id. Updates single rows only and returns true only when exactly one row changed.
     */
    public boolean changePassword(String slot, String respId, String newPassword){
        if (tableNotExists(slot))
            return false;
        String UPDATESTMT = String.format("UPDATE %s SET password = ? WHERE id = ? AND multi = ?;", TABNAME);
        boolean ret = false;
        try (Connection conn = DBAccess.getConnection(parent.getServer(),
                slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(UPDATESTMT)) {
            pstmt.setString(1, StringTools.nullOrEmpty(newPassword)?"":EncryptUtils.getPwHash(newPassword));
            pstmt.setString(2, respId);
            pstmt.setBoolean(3, false);
            int rows = pstmt.executeUpdate();
            if (rows == 1) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * resets the states of all single respids to fresh and removes those which were added as unknown ids.
     */
    public boolean reset(String slot){
        boolean ret = true;
        // A slot whose table cannot be created counts as successfully reset.
        if (tableNotExists(slot))
            return ret;
        String DELETESTMT = String.format("DELETE FROM %s WHERE accunknown = ?;", TABNAME);
        String UPDATESTMT = String.format("UPDATE %s SET state = ? WHERE multi = ?;", TABNAME);
        try (Connection conn = DBAccess.getConnection(parent.getServer(), slot + ".config");
             PreparedStatement dlt_pstmt = conn.prepareStatement(DELETESTMT);
             PreparedStatement upd_pstmt = conn.prepareStatement(UPDATESTMT)) {
            dlt_pstmt.setBoolean(1, true);
            upd_pstmt.setString(1, IDSTATE.fresh.name());
            upd_pstmt.setBoolean(2, false);
            // Rows flagged accunknown are deleted first; only single rows can carry that flag,
            // since the varargs add forces it false for multi. The update then sets every
            // remaining single row to fresh.
            dlt_pstmt.executeUpdate();
            upd_pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Returns true only when exactly one row of the given type was deleted. No init runs here, so
     * a table that was never created makes the DELETE fail and return false.
     */
    public boolean removeById(String slot, String respid, boolean isMulti){
        boolean ret = true;
        final String DELETESTMT = String.format("DELETE FROM %s WHERE id = ? AND multi = ?;", TABNAME);
        try (Connection conn = DBAccess.getConnection(parent.getServer(), slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(DELETESTMT)) {
            pstmt.setString(1, respid);
            pstmt.setBoolean(2, isMulti);
            int rows = pstmt.executeUpdate();
            if (rows != 1) {
                ret = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * null deletes every row; otherwise only rows of that type are deleted. Errors are printed,
     * not reported.
     */
    public void removeByType(String slot, Boolean isMulti){
        String DELETESTMT = String.format("DELETE FROM %s WHERE multi = ?;", TABNAME);
        if (isMulti == null)
            DELETESTMT = String.format("DELETE FROM %s", TABNAME);
        try (Connection conn = DBAccess.getConnection(parent.getServer(),
                slot + ".config");
             PreparedStatement pstmt = conn.prepareStatement(DELETESTMT)) {
            if (isMulti != null)
                pstmt.setBoolean(1, isMulti);
            pstmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the slot's database and table on first use per slot in this process. Later calls
     * return at once after the idTables check.
     */
    private synchronized void init(String slotn){
        if (idTables.contains(slotn))
            return;
        DBAccess.tryCreateDB(slotn + ".config");
        tryCreateTable(slotn);
    }

    /**
     * The slot is recorded in idTables only after CREATE TABLE IF NOT EXISTS succeeds, so a
     * failure is tried again on the next init. A null or empty slot is never recorded, so
     * tableNotExists reports it as missing.
     */
    private void tryCreateTable(String slotNr){
        if (StringTools.nullOrEmpty(slotNr))
            return;
        try (Connection c = DBAccess.getConnection(parent.getServer(),
                slotNr + ".config")) {
            // The column order here fixes the positions used by the seven-parameter INSERTs.
            try (PreparedStatement ps = c
                    .prepareStatement("CREATE TABLE IF NOT EXISTS " + TABNAME +
                            " ( id text PRIMARY KEY, multi boolean, state text, password text," +
                            " mode text, interviewer text, accunknown boolean );")) {
                ps.executeUpdate();
            }
            idTables.add(slotNr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Batches one UPDATE per map entry with no multi filter, so single and multi rows with that id
     * both change. An id not in the table updates nothing and still counts as success; false comes
     * back only when a statement throws.
     */
    public boolean changeIDInterviewers(String surveyname, Map<String, String> IDtoIAMapping) {
        if (tableNotExists(surveyname))
            return false;
        boolean ret = true;
        final String UPDATESTMT = String.format("UPDATE %s SET interviewer = ? WHERE id = ?;",TABNAME);

        try (Connection conn = DBAccess.getConnection(parent.getServer(), surveyname + ".config");
            PreparedStatement pstmt = conn.prepareStatement(UPDATESTMT)) {
            for (Map.Entry<String, String> m : IDtoIAMapping.entrySet()){
                pstmt.setString(1, m.getValue());
                pstmt.setString(2, m.getKey());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * The in-memory set only knows this process, so init first confirms (or creates) the table of
     * the slot; it counts as missing only when that fails.
     */
    private synchronized boolean tableNotExists(String slot){
        // init shares this object's monitor, and the reentrant lock lets it run inside this
        // synchronized method.
        init(slot);
        return !idTables.contains(slot);
    }
}
