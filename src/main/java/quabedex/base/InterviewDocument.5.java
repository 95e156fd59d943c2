package quabedex.base;
import de.jalvivan.q.webcati.enums.CATIHEADER;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import quabedex.base.colmap.Colmap;
import quabedex.base.colmap.ColmapResult;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.misc.StringTools;
import quabedex.base.qactions.QActionBlock;
import quabedex.base.qarrays.VarArray;
import quabedex.base.questions.Question;
import quabedex.base.quotas.PreQuotaVar;
import quabedex.base.quotas.QuotaGroup;
import quabedex.base.quotas.QuotaVar;
import quabedex.base.textentries.QTextList;
import quabedex.base.textentries.SimpleString;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.computation.ComputeVar;
import quabedex.base.variables.named.DurationVar;
import quabedex.base.variables.named.NamedVariable;
import quabedex.base.variables.named.TextElement;
import quabedex.base.variables.named.TextVar;
import quabedex.html.server.SurveyServer;
import quabedex.tokenizer.tokens.TokenConductor;

public class InterviewDocument {

    private boolean textReplace;

    private Integer missing;

    // showHelptext determines whether any helptexts will be shown
    private boolean showHelptext;

    // showInterviewerHelptext determines whether user or interviewer
    // helptexts will be shown
    private boolean showInterviewerHelptext;

    private String interviewer;

    private final List<String>    cQuota;

    public MainFrame mainframe;

    private ApplicationContext      appContext;
    private LinkedHashMap<String,Question> questionList;
    private LinkedHashMap<String,QScreen>  screenList;
    private LinkedHashMap<String,NamedVariable> variables;
    private Map<String,QuotaVar>    quotaVars;
    private Map<String,PreQuotaVar> preQuotaVars;
    private LinkedHashMap<String,QuotaGroup> quotaGroups;
    private LinkedList<TextEntity> textEntities;
    private Map<String,VarArray>    varArrays;
    private LinkedList<String>      languagesLoaded;
    private HashMap<Integer,List<String>> dbTables;
    private HashMap<Integer,String> dbMapping;
    private int dbNumerator;
    private LinkedList<NextScreenJump> nextScreenJumps;
    private String[] defines;
    private String whitelistFilename;
    private ElementList whitelist;
    private DurationVar duration;
    private DurationVar durationPp;
    private TextVar screenHistory;
    private TextVar screenStack;
    private PBarProperties pbar;
    public RoutingNode routing;
    private QActionBlock resumeActionBlock;
    private QActionBlock cmplActionBlock;
    private QActionBlock startActionBlock;
    private QActionBlock globalScreenPreAssertionActionBlock;
    private QActionBlock globalScreenInitActionBlock;
    private QActionBlock globalScreenContinueActionBlock;
    private QActionBlock globalScreenBackActionBlock;
    private QActionBlock globalPreAssertionActionBlock;
    private QActionBlock globalInitActionBlock;
    private QActionBlock globalContinueActionBlock;
    private QActionBlock globalBackActionBlock;
    private QActionBlock changeLanguageActionBlock;
    private Blacklist exportBlacklist;
    private NamedVariable currentVar;

    /**
     * initialize all screens
     */
    public void initScreens()
    {
        for (QScreen screen : screenList.values()) {
            screen.init();
        }
    }

    /**
     * get all known quotavars
     */
    public Map<String,QuotaVar> getQuotaVars()
    {
        return quotaVars;
    }

    /**
     * get all known preQuotavars
     */
    public Map<String,PreQuotaVar> getPreQuotaVars()
    {
        return preQuotaVars;
    }

    /**
     * retrieve list of loaded languages
     */
    public List<String> getLanguagesLoaded()
    {
        return languagesLoaded;
    }

    /**
     * get the list of database tables used in this questionnaire
     */
    public HashMap<Integer,List<String>> getDbTables()
    {
        return dbTables;
    }

    /**
     * add a prequota. type is derived from name of the prequota
     */
    private boolean addPreQuota(String preQuota, QuotaGroup qg)
    {
        String[] split = preQuota.split("\\.");
        // The name must contain exactly one dot, e.g. "q1.addr". A name without a dot or with two
        // dots is rejected with false and nothing is created.
        if (split.length != 2) {
            return false;
        }
        // the first part gets added as part of the varname. It acts as the
        // prefix part of exported vars of the same type
        String qsetPrefix = split[0];

        // now check if this var is already known
        PreQuotaVar pq = preQuotaVars.get(preQuota);
        if (pq == null) {
            // not known -> create and add to list
            pq = new PreQuotaVar(qsetPrefix,split[1],this);
            pq.setAsciiFormat(null);
            // add this as a variable and to known preQuotaVars
            addVariable(pq);
            preQuotaVars.put(pq.getName(),pq);
        }
        if (qg != null) {
            // now fill the prequota in the preQuota group (if available)
            if (!qg.contains(pq)) {
                qg.add(pq);
            }
        }
        // make sure the corresponding compute is available
        addCatiCompute(toCatiName(qsetPrefix));
        return true;
    }

    /**
     * add a prequota to a quota group. The name of the prequota is
     * generated from the given prefix and name
     */
    private boolean addPreQuota(String preQuota, String catiName, QuotaGroup qg)
    {
        // This overload builds the same "prefix.name" form that the one-argument variant expects
        // to split.
        String name = preQuota + "." + catiName;
        // now check if this var is already known
        PreQuotaVar pq = preQuotaVars.get(name);
        if (pq == null) {
            // not known -> create and add to list
            pq = new PreQuotaVar(preQuota,catiName,this);
            pq.setAsciiFormat(null);
            // add this as a variable and to known preQuotaVars
            addVariable(pq);
            preQuotaVars.put(pq.getName(),pq);
        }
        if (qg != null) {
            // now fill the prequota in the preQuota group (if available)
            if (!qg.contains(pq)) {
                qg.add(pq);
            }
        }
        // make sure the corresponding compute is available
        addCatiCompute(toCatiName(preQuota));
        return true;
    }

    /**
     * add a compute variable for a CATI address base, unless a variable of
     * that name already exists. The compute is initialized with 0, is not
     * written to the data and is not exported.
     */
    private boolean addCatiCompute(String baseName)
    {
        NamedVariable v = getVariableWithoutCheck(baseName);
        // An existing variable of another type is only reported as a debug syntax error. The
        // method still returns true and keeps the existing variable.
        if (v != null) {
            if (!(v instanceof ComputeVar)) {
                appContext.syntaxErrorOnDebug(String.format("Type clash with CATI address base [%s]",baseName));
            }
            return true;
        }
        try {
            // The compute is built from the single token "0", so it starts at zero.
            ComputeVar varName = new ComputeVar(baseName,null,TokenConductor.split("0"),this,Variable.VARTYPE.COMPUTE);
            varName.setAsciiFormat(null);
            varName.writeData(false);
            varName.setExportable(false);
            addVariable(varName);
            return true;
        }
        catch (Exception e) {
            appContext.syntaxErrorOnDebug(String.format("Couldn't create Compute [%s]", baseName));
        }
        return false;
    }

    /**
     * add a text element with the given name, unless a variable of that name
     * already exists
     */
    private void addCatiTextElement(String baseName)
    {
        NamedVariable v = getVariableWithoutCheck(baseName);
        // As with the compute, a name clash with a non-TextElement is reported but the existing
        // variable is kept.
        if (v != null) {
            if (!(v instanceof TextElement)) {
                appContext.syntaxErrorOnDebug(String.format("Type clash with CATI address base [%s]",baseName));
            }
            return;
        }
        TextElement te = new TextElement(baseName,this);
        te.setAsciiFormat(null);
        addVariable(te);
    }

    /**
     * register table in list of known DB tables
     */
    public void addDbTable(String dbname,String tablename)
    {
        // if dbname is not found, create a new entry and fill with a
        // new table with the given tablename
        if (!dbMapping.containsValue(dbname)) {
            // unknown database -> create new entry into mapping
            int newnum = ++dbNumerator;
            // Ids start at 1 because of the pre-increment, and each new database name gets the
            // next number. The per-database table list is created under that same id, so dbMapping
            // and dbTables keep the same key set.
            dbMapping.put(newnum,dbname);
            // also init a new (empty) list of tables for this database
            dbTables.put(dbNumerator,new LinkedList<String>());
        }
        // at this point the db name is known; look up its id
        int dbId = dbNumerator;
        // The id is found by value, because dbMapping maps id to name. Example: if "a" was
        // registered as 1 and "b" as 2, a later addDbTable("a","t2") finds id 1. The initial value
        // dbNumerator is only kept when the name was just added as the newest entry.
        for (Map.Entry<Integer,String> entry : dbMapping.entrySet()) {
            if (Objects.equals(entry.getValue(), dbname)) {
                dbId = entry.getKey();
                break;
            }
        }
        // now create a new table entry and fill it (if no entry with
        // the same name already exists)
        List<String> tables = dbTables.get(dbId);
        // A table name is stored once per database, and a repeated registration is ignored. The
        // same table name under two databases is kept in both lists.
        if (!tables.contains(tablename)) {
            tables.add(tablename);
        }
    }

    /**
     * get database name associated with the given id
     */
    public String getDbNameById(int id)
    {
        return dbMapping.get(id);
    }

    /**
     * add next screen jump
     */
    public void addNextJump(NextScreenJump jump)
    {
        nextScreenJumps.add(jump);
    }

    /**
     * remove all next jump definitions originating from the given id
     */
    public void removeNextJumps(String from)
    {
        // Matches are collected first and removed afterwards, because removing from the list while
        // iterating it would throw ConcurrentModificationException.
        Set<NextScreenJump> remove = new HashSet<>();
        for (NextScreenJump nsj : nextScreenJumps) {
            if (nsj.getFrom().equals(from)) {
                remove.add(nsj);
            }
        }
        // remove all that match
        nextScreenJumps.removeAll(remove);
    }

    /**
     * get next screen jumps defined
     */
    public LinkedList<NextScreenJump> getNextScreenJumps()
    {
        return nextScreenJumps;
    }

    public List<String> getCQuota()
    {
        return cQuota;
    }

    public TextVar getScreenHistory() {
        return screenHistory;
    }

    public TextVar getScreenStack() {
        return screenStack;
    }

    /**
     * Get the name of the mixed mode setting
     */
    public String getMode()
    {
        String mode = ConfigStuff.getMixedMode().name();
        return mode == null ? "" : mode;
    }

    /**
     * will call the id access
     */
    public String getInterviewer()
    {
        // The id access is asked only once per document. A null answer is cached as "", so it is
        // not queried again.
        if (interviewer == null) {
            interviewer = getIdAccess().getIdInterviewer(getSurveyName(), mainframe.getRespID());
            if (interviewer == null) {
                interviewer = "";
            }
        }
        return interviewer;
    }

    public String getEncryptedLfd()
    {
        return SurveyServer.encryptLfd(getLfd(), getSurveyName());
    }

    /**
     * provide access to current lfd
     */
    public String getLfd()
    {
        return mainframe.getLfd();
    }

    /**
     * take over external parameters ext1 ... ext30, uniquekey and idmode
     */
    public void setExtURLParams(RequestParams params)
    {
        // This loop covers ext1 to ext30 inclusive. A parameter missing from the request clears
        // its variable to "", and an undefined extN variable is skipped.
        for (int i = 1; i < 31; i++) {
            setExtURLParam(i,params.getValue("ext" + i));
        }
        // KEY part
        String key = params.getValue("uniquekey");
        // uniquekey and idmode are only written when present, so an absent parameter leaves the
        // previous value in place.
        if (key != null) {
            getVariable("_uniquekey").setText(key);
        }
        // id mode
        String mode = params.getValue("idmode");
        if (mode != null) {
            getVariable("_idmode").setText(mode);
        }
    }

    /**
     * set the content of the external parameter variable
     */
    private void setExtURLParam(int varidx,String value)
    {
        NamedVariable v = getVariableWithoutCheck("ext" + varidx);
        if (v != null) {
            v.setText((value == null) ? "" : value);
        }
    }

    /**
     * write one error entry to the surveylog
     */
    public void writeErrorLog(String error)
    {
        writeLog(LOGLEVEL.ERROR,error);
    }

    /**
     * write one entry to the surveylog at the given loglevel
     */
    public void writeLog(LOGLEVEL loglevel,String message)
    {
        getRessourceAccess().addSurveyLog(loglevel,this,message);
    }

    /**
     * show helptext
     */
    public boolean showHelptext()
    {
        return showHelptext;
    }

    /**
     * show interviewer helptext
     */
    public boolean showInterviewerHelptext()
    {
        return showInterviewerHelptext;
    }

    /**
     * run the action block of the _CMPL screen, if any
     */
    public void performCmplAction()
    {
        if (cmplActionBlock != null) {
            cmplActionBlock.perform();
        }
    }

    /**
     * load preload data and request meta data, then run the resume and/or
     * start action blocks
     */
    public void performStartup(QServletRequest request,boolean isEntry,boolean resume)
    {
        TextVar id = (TextVar) getVariable("_respid");
        // Preload data is read before the action blocks run, so resume and start actions already
        // see the preloaded values.
        Map<String,String> data = getIdAccess().getPreload(getSurveyName(),id.getText());
        if (!data.isEmpty()) {
            readExternalData(data);
        }
        if (request != null) {
            // add any meta data that might be present
            setRequestMetaData(request);
        }
        // Resume and start are independent. When both flags are set, the resume block runs first
        // and then the start block.
        if (resume) {
            if (resumeActionBlock != null) {
                resumeActionBlock.perform();
            }
        }
        if (isEntry) {
            if (startActionBlock != null) {
                startActionBlock.perform();
            }
        }
    }

    /**
     * will be called when the language will be changed.
     */
    public void performChangeLanguageAction()
    {
        if (changeLanguageActionBlock != null) {
            changeLanguageActionBlock.perform();
        }
    }

    /**
     * perform global 'back' button action
     */
    public void performGlobalBackAction()
    {
        if (globalBackActionBlock != null) {
            globalBackActionBlock.perform();
        }
    }

    /**
     * perform the global ("continue") action
     */
    public void performGlobalContinueAction()
    {
        if (globalContinueActionBlock != null) {
            globalContinueActionBlock.perform();
        }
    }

    /**
     * perform the global ("init") action
     */
    public void performGlobalInitAction()
    {
        if (globalInitActionBlock != null) {
            globalInitActionBlock.perform();
        }
    }

    /**
     * perform the global ("preassertion") action
     */
    public void performGlobalPreAssertionAction()
    {
        if (globalPreAssertionActionBlock != null) {
            globalPreAssertionActionBlock.perform();
        }
    }

    public void performGlobalScreenBackAction()
    {
        if (globalScreenBackActionBlock != null) {
            globalScreenBackActionBlock.perform();
        }
    }

    public void performGlobalScreenContinueAction()
    {
        if (globalScreenContinueActionBlock != null) {
            globalScreenContinueActionBlock.perform();
        }
    }

    public void performGlobalScreenInitAction(SCREENRENDERREASON reason)
    {
        // only run when screen is actually rendered (or ERROR'd)
        if (!reason.is(SCREENRENDERREASON.backwards,SCREENRENDERREASON.error,SCREENRENDERREASON.proceed,SCREENRENDERREASON.changelanguage)) {
            return;
        }
        if (globalScreenInitActionBlock != null) {
            globalScreenInitActionBlock.perform();
        }
    }

    public void performGlobalScreenPreAssertionAction()
    {
        if (globalScreenPreAssertionActionBlock != null) {
            globalScreenPreAssertionActionBlock.perform();
        }
    }

    private FinishForwardList forwardList;
    /*===================================================================
      routingOrder section
      ===================================================================*/
    public LinkedList<DataEntity> getRoutingOrder()
    {
        LinkedList<DataEntity> l = new LinkedList<>();
        routing.addOrder(l);
        return l;
    }

    /*===================================================================
      labelOrder section
      ===================================================================*/
    public LinkedList<DataEntity> getLabelOrder()
    {
        LinkedList<DataEntity> l = new LinkedList<>();
        for (Question q : questionList.values()) {
            // Only questions with randomized labels are recorded, each with its current label
            // order.
            if (q.hasRandomLabels()) {
                l.add(new DataEntity(q.getName(),q.getLabelOrder()));
            }
        }
        return l;
    }

    /*===================================================================
      screenOrder section
      ===================================================================*/
    public LinkedList<DataEntity> getScreenOrder()
    {
        LinkedList<DataEntity> l = new LinkedList<>();
        for (QScreen qs : screenList.values()) {
            // Only screens with randomized content are recorded.
            if (qs.hasRandomContent()) {
                l.add(new DataEntity(qs.getName(),qs.getContentOrder()));
            }
        }
        return l;
    }

    /**
     * get path at current position and below
     * @return the current path, or an empty string if the id is unknown
     */
    public String getCurrentPath(String id)
    {
        String result = "";
        // A null id and an id not found in the routing both yield "".
        if (id != null) {
            RoutingNode rn = routing.find(id);
            if (rn != null) {
                result = rn.getCurrentPath();
            }
        }
        return result;
    }

    /**
     * retrieve list of screens that are visited and posteditable
     */
    public List<QScreen> getCurrentPosteditables() {
        List<QScreen> result = new LinkedList<>();
        for (QScreen qs : getOrderedScreenList().values()) {
            // A screen is listed only when it is both visited and post-editable, in the order of
            // getOrderedScreenList.
            if (qs.isVisited() && qs.isPostEditable()) {
                result.add(qs);
            }
        }
        return result;
    }

    /**
     * see if we have current posteditables in this questionnaire
     */
    public boolean hasCurrentPosteditables() {
        return !getCurrentPosteditables().isEmpty();
    }

    public boolean hasDefine(String define)
    {
        // check if the given name is in the list of defines
        if (defines == null) {
            return false;
        }
        // Matching is exact and case-sensitive. A document without defines contains none.
        for (String def : defines) {
            if (def.equals(define)) {
                return true;
            }
        }
        return false;
    }

    public List<Question> getQuestions()
    {
        return routing.getQuestions();
    }

    public Question getQuestion(String name)
    {
        return questionList.get(name);
    }

    public QScreen getScreen(String name)
    {
        return screenList.get(name);
    }

    public NamedVariable getVariable(String name)
    {
        // Lookups through this method log unknown names. Known CATI header names that are not
        // exported trigger a deprecation warning. Use getVariableWithoutCheck to avoid both
        // messages.
        NamedVariable result = getVariableWithoutCheck(name);
        if (result == null) {
            appContext.syntaxErrorOnDebug("unknown variable: " + name);
        }
        else {
            CATIHEADER item = CATIHEADER.getInstance(name);
            if (item != null) {
                if (!item.export()) {
                    appContext.warningOnDebug(String.format("Use of variable is deprecated. [%s]",name));
                }
            }
        }
        return result;
    }

    /**
     * get the variable from the variable list. (no syntax check)
     */
    public NamedVariable getVariableWithoutCheck(String name){
        return variables.get(name);
    }

    /**
     * @param name the name to check
     * @return true if a variable of that name exists
     */
    public boolean hasVariable(String name){
        return variables.containsKey(name);
    }

    /**
     * retrieve whitelist filename
     */
    public String getWhitelistFilename()
    {
        return whitelistFilename;
    }

    public ElementList getWhitelist()
    {
        return whitelist;
    }

    public Colmap createColmap()
    {
        List<String> blackListEntry = new LinkedList<>();
        Colmap result = new Colmap();
        // Columns are 1-based. Each getColmapString call receives the next free column and returns
        // the column after its entry, so entries are laid out back to back.
        int l=1;

        for (NamedVariable v : getVariables()) {
            ColmapResult colmapString = v.getColmapString(l);
            if (colmapString != null) {
                // remove filtered entries from listing
                if ((exportBlacklist != null) && exportBlacklist.contains(v.name)) {
                    blackListEntry.add(v.name);
                }
                else {
                    result.addEntry(colmapString.line);
                    l = colmapString.col;
                }
            }
        }
        // __maxcol is the next free column plus 10. Example: if the last entry ends so that l is
        // 120, the line reads "__maxcol 130".
        l += 10;
        result.addEntry("__maxcol " + l);
        // insert missing value term
        if (missing != null) {
            result.addEntry("__missing " + missing);
        }
        // The blacklist line is always appended, even when no variable was filtered.
        result.addEntry(Colmap.getBlacklistedLine(blackListEntry));
        return result;
    }

    /**
     * get the lrs list for this questionnaire
     */
    public StringList createLrs(boolean addExportHeader)
    {
        if (!addExportHeader) {
            return createLrs();
        }
        StringList result = new StringList();

        // The header line is only added when Resources supplies one.
        String header = Resources.getCsvLrsHeader();
        if (header != null) {
            result.add(header);
        }

        // With the export header, entries follow getTextEntites, which orders by screen and keeps
        // one entity per name. Without it, createLrs() walks the raw creation-order list.
        for (TextEntity entity : getTextEntites().values()) {
            String lrsEntry = entity.getLrsEntry(true);
            if (!StringTools.nullOrEmpty(lrsEntry)) {
                result.add(lrsEntry);
            }
        }
        return result;
    }

    private StringList createLrs()
    {
        StringList result = new StringList();

        for (TextEntity entity : textEntities) {
            String lrsEntry = entity.getLrsEntry(false);
            if (!StringTools.nullOrEmpty(lrsEntry)) {
                result.add(lrsEntry);
            }
        }
        return result;
    }


    /**
     * retrieve the named quota group, or null if it doesn't exist
     */
    public QuotaGroup getQuotaGroup(String variant){
        return quotaGroups.get(variant);
    }

    /**
     * get all quota groups
     */
    public Map<String,QuotaGroup> getQuotaGroups() {
        return quotaGroups;
    }

    /**
     * Adds a variable into the global var map
     */
    public void addVariable(NamedVariable vo)
    {
        addVariable(vo, false);
    }

    /**
     * Adds a variable into the global var map and remembers it as the last
     * added variable
     * @param currentVar current or last added variable
     */
    public void addVariable(NamedVariable currentVar, boolean exportable)
    {
        // A null variable or a variable without a name is dropped without any message.
        if (currentVar == null) {
            return;
        }
        String name = currentVar.getName();
        if (name == null) {
            return;
        }
        // On a duplicate name the first variable stays registered, the export name is not added,
        // and currentVar is not moved to the rejected object.
        if (variables.containsKey(name)) {
            appContext.syntaxErrorOnDebug("duplicate variable: " + name);
            return;
        }
        // The export name is only recorded after the duplicate check, so a rejected variable never
        // reaches the export list.
        if (exportable) {
            addExportVarnames(currentVar);
        }
        variables.put(name,currentVar);
        this.currentVar = currentVar;
    }

    /**
     * add the export name of the variable into the list
     */
    public void addExportVarnames(NamedVariable var)
    {
        addExportVarname(var.getExportName());
    }

    public PBarProperties pBarProperties()
    {
        return pbar;
    }

    public String getPBarProperties()
    {
        return pbar.getDataString();
    }

    public String getPBarValues()
    {
        StringBuilder builder = new StringBuilder();
        for (QScreen qs : routing.getScreens().values()) {
            // Each screen contributes "(value) ", so the result ends with a trailing space. For
            // example, two screens give "(a) (b) ".
            builder.append("(");
            builder.append(qs.getPBarValue());
            builder.append(") ");
        }
        return builder.toString();
    }

    /**
     * get a valid ForwardEntity if there is one in place.
     */
    public ForwardEntity getValidForwardEntity() {
        // Without a forward list there is no forward entity and null is returned.
        return (forwardList != null) ? forwardList.getForwardEntity() : null;
    }

    /**
     * delete all pbar entries
     */
    public void clearPBar() {
        for (QScreen qs : routing.getScreens().values()) {
            qs.clearPBar();
        }
    }

    public VarArray getVarArray(String name) {
        return varArrays.get(name);
    }

    /**
     * retrieve randomid if it exists
     */
    public String getRandomID() {
        NamedVariable v = getVariableWithoutCheck("_randomid");
        // Null means no _randomid variable is defined.
        return (v == null) ? null : v.getText();
    }

    /**
     * update the duration variable
     */
    public void updateDuration() {
        duration.update();
    }

    /**
     * update the duration per page variable
     */
    public void updateDurationPp() {
        durationPp.update();
    }

    public TextEntity createTextEntity(String text,String name)
    {
        TextEntity result;
        if (textReplace) {
            result = new QTextList(text,name,this);
        }
        else {
            result = new SimpleString(text,name);
        }
        // Every call returns an entity, but only those with non-empty text are registered. Empty
        // ones are therefore skipped by initTextEntityVars and createLrs.
        if (!StringTools.nullOrEmpty(text)) {
            textEntities.add(result);
        }
        return result;
    }

    public void initTextEntityVars()
    {
        for (TextEntity entity : textEntities) {
            entity.initVar(this);
        }
    }

    public Map<String,TextEntity> getTextEntites() {
        Map<String,TextEntity> result = new LinkedHashMap<>();
        // Screen entities come first, in screen order. A later entity with an already used name
        // replaces the value, but the key keeps its first position because the map is a
        // LinkedHashMap.
        for (Iterator<QScreen> iterator = getScreenList().values().iterator(); iterator.hasNext(); ) {
            Iterable<TextEntity> entities = iterator.next().getTextEntities();
            for (TextEntity entity : entities) {
                result.put(entity.getName(), entity);
            }
        }
        // include all remaining entities
        for (TextEntity entity : textEntities) {
            // Entities from the global list only fill names not already taken by a screen, so the
            // screen's instance wins on a name clash.
            if (!result.containsKey(entity.getName())) {
                result.put(entity.getName(),entity);
            }
        }
        return result;
    }
}
