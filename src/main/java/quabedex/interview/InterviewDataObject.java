/*
 * Holds the saved state of one interview session and converts it between a running
 * InterviewDocument and a line-based text format. The private constructor reads lines of the form
 * "key value". A bare section keyword (info, variables, routing, labels, screens, pbar) switches
 * the current section, and each later line goes to that section's parser. getStringList writes the
 * same sections back in that order. getInstance parses once without quote stripping, then parses
 * again with stripping when the revision read from the _revision variable is below 2310.
 * getAllData flattens the dates, the variables and the three order lists into one list with
 * prefixed names.
 */
package quabedex.interview;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import quabedex.base.ParserTools;
import quabedex.base.StringList;
import quabedex.base.enums.DATANAME;
import quabedex.base.enums.SYSVARS;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.misc.StringTools;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreen;
import quabedex.interview.variables.Variable.VARTYPE;
import quabedex.interview.variables.named.NamedVariable;

/**
 * converts saved interview data lines to an object
 */
public class InterviewDataObject {

    /**
     * the key of the contained interview data
     */
    private String               survey, lfd;
    /**
     * the current questionname
     */
    private String               currentQuestion;
    private String               startDate;
    private String               endDate;
    /**
     * user's id
     */
    private String               respID;
    /**
     * Kept as text; the document constructor formats the count with DecimalFormat("0"), so a count
     * of 3 is stored as "3".
     */
    private String               breakCount;
    private boolean              completed;
    private boolean              sendInfomailOnUpload;
    /**
     * variable name -> data
     */
    private final Map<String, DataEntity>          variables2DataEntryMap;
    /**
     * Question name to number of submits; parsing a numSubmits line replaces the whole map with
     * the JSON content.
     */
    private Map<String,Integer>  questionsSent;
    private Map<String,Integer>  screensSent;
    /**
     * Names of visited questions and screens, in the order they were added or read from the
     * shownQs and shownScreens JSON.
     */
    private List<String>         questionsVisited, screensVisited;

    /**
     * languages loaded in the session
     */
    private final List<String>          languagesLoaded;

    /**
     * Replaced as a whole when a nextScreens JSON line is parsed.
     */
    private List<NextScreenJump> nextScreenJumps;
    /**
     * name of each cquota hit
     */
    private final List<String>          cQuota;
    /**
     * order of questions asked so far
     */
    private final List<DataEntity>      routingOrder;
    /**
     * info concerning block and unit names
     */
    private final List<DataEntity>      labelOrder;
    /**
     * order of screens shown so far
     */
    private final List<DataEntity>      screenOrder;

    public final Map<String, DATANAME> keyMap;

    /**
     * the followup definition's finishcode if it's followup exec interview<br>
     * null if not
     */
    private String               followUpInitialExitcode;

    /**
     * screenname pointing to the current screen page at init invite
     */
    private String               followUpPreviousScreen;

    /**
     * the defines loaded
     */
    private String               defines;

    /**
     * Whitelist filename; the document constructor turns null into an empty string, so
     * getStringList writes "whitelist " instead of "whitelist null".
     */
    private String               whitelist;
    /**
     * separators as loaded from interview
     */
    private char decimalSeparator, groupingSeparator;
    /**
     * save date of this object
     */
    private String               saveDate;

    private String               currentPath;
    /**
     * pbar1 is returned by getPBarProperties and pbar2 by getPBarValues; both are read in the pbar
     * section.
     */
    private String               pbar1, pbar2;

    /**
     * interview revision from file; older revisions have quoted keys and values
     */
    private int                  revision;

    /**
     * removeQuotes strips surrounding double quotes from keys and values. The state starts at
     * START, so lines before the first section keyword fall to the default branch and are ignored.
     */
    private InterviewDataObject(Iterable<String> inputLines, boolean removeQuotes) {
        this.variables2DataEntryMap = new LinkedHashMap<>();
        this.questionsSent = new HashMap<>();
        this.screensSent = new HashMap<>();
        this.questionsVisited = new ArrayList<>();
        this.screensVisited = new ArrayList<>();
        this.keyMap = new HashMap<>();
        this.routingOrder = new ArrayList<>();
        this.labelOrder = new ArrayList<>();
        this.screenOrder = new ArrayList<>();
        this.languagesLoaded = new ArrayList<>();
        this.nextScreenJumps = new ArrayList<>();
        this.cQuota = new ArrayList<>();
        DATANAME state = DATANAME.START;
        for (String line : inputLines) {
            // Splits only at the first space, so values may contain spaces: "lrs de en" gives key
            // "lrs" and value "de en". An empty line gives no tokens and is skipped below.
            String[] split = StringUtils.split(line, " ", 2);
            if (split.length != 1 && split.length != 2) {
                continue;
            }
            String key = getKey(removeQuotes, split);
            DATANAME stateEnum = getStateEnum(key);
            // A section keyword alone on its line switches the state. A section keyword followed
            // by a value, or any other key alone on its line, is handled as data; for example, a
            // bare "current" inside info sets the current question to "".
            if (split.length == 1 && isState(stateEnum)) {
                state = stateEnum;
            } else {
                String value = getValue(removeQuotes, split);
                // INFO lines are dispatched by the key's DATANAME, VARIABLES lines keep the raw
                // key, and the three order sections store the raw key/value pairs in file order.
                switch (state) {
                case INFO:
                    parseInfo(stateEnum, value);
                    break;
                case VARIABLES:
                    parseVariables(removeQuotes, key, value);
                    break;
                case ROUTING:
                    routingOrder.add(new DataEntity(key, value));
                    break;
                case LABELS:
                    labelOrder.add(new DataEntity(key, value));
                    break;
                case SCREENS:
                    screenOrder.add(new DataEntity(key, value));
                    break;
                case PBAR:
                    parsePbar(stateEnum, value);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /* builds the data object from a running interview document */
    public InterviewDataObject(InterviewDocument id, String current, String startDate, String endDate, String respID, boolean completed ) {
    	this.variables2DataEntryMap = new LinkedHashMap<>();
        this.questionsSent = new HashMap<>();
        this.screensSent = new HashMap<>();
        this.questionsVisited = new ArrayList<>();
        this.screensVisited = new ArrayList<>();
        this.keyMap = new HashMap<>();
        this.survey = id.getSurveyName();
        this.lfd = id.getLfd();
        this.languagesLoaded = id.getLanguagesLoaded();
        this.nextScreenJumps = id.getNextScreenJumps();
        this.cQuota = id.getCQuota();
        this.currentQuestion = current;
        this.startDate = startDate;
        this.endDate = endDate;
        this.respID = respID;
        // DecimalFormat("0") rounds half-even to a whole number with no grouping, so the count is
        // stored as a plain integer string.
        this.breakCount = new DecimalFormat("0").format(id.getBreakCount());
        this.completed = completed;
        this.sendInfomailOnUpload = id.sendInfomailOnUpload();
        if ( id.getFollowUp() != null ) {
            Double initialExitcode = id.getFollowUp().getInitialExitcode();
            if ( initialExitcode != null ) {
                // A finish code of 3.0 is stored as "3"; it stays null when the follow-up has no
                // initial exit code.
                this.followUpInitialExitcode = new DecimalFormat( "0" ).format( initialExitcode );
            }
            if ( StringTools.notNullOrEmpty( id.getFollowUp().getFollowUpPreviousScreen() ) ) {
                this.followUpPreviousScreen = id.getFollowUp().getFollowUpPreviousScreen();
            }
        }
        this.defines = id.getDefines();
        this.whitelist = id.getWhitelistFilename();
        if ( this.whitelist == null) {
            this. whitelist ="";
        }
        this.decimalSeparator = id.getDecimalSeparator();
        this.groupingSeparator = id.getGroupingSeparator();
        this.currentPath = id.getCurrentPath( current );
        // Only variables that report writeData and have a non-null value string are stored, keyed
        // by name in the document's list order.
        for (NamedVariable var : id.getVarsAsList()) {
            if (var.writeData()) {
                String t = var.getValueString();
                if (t != null) {
                    VARTYPE vtype = var.getType();
                    if ((vtype == VARTYPE.TEXTELEMENT) || (vtype == VARTYPE.UNDEFINED) 
                            || (vtype == VARTYPE.OPENLABEL) || (vtype == VARTYPE.TEXT)) {
                        // Line breaks in text-like values become spaces, because the saved format
                        // is read back one line per entry and a newline would split the entry.
                        t = t.replaceAll("[\\r\\n]", " ");
                    }
                    this.variables2DataEntryMap.put(var.getName(), new DataEntity(var.getName(), t));
                }
            }
        }
        // Records the submit count of each question and, for visited ones, adds the name to the
        // visited list; the loop below does the same for screens.
        for (Question q : id.questionList().values()) {
        	this.questionsSent.put(q.getName(),q.timesSubmitted());
        	if (q.visited) {
        		this.questionsVisited.add(q.getName());
        	}
        }

        for (QScreen qs : id.getScreens()) {
        	this.screensSent.put(qs.getName(),qs.timesSubmitted());
        	if (qs.isVisited()) {
        		this.screensVisited.add(qs.getName());
        	}
        }

        this.routingOrder = id.getRoutingOrder();
        this.labelOrder = id.getLabelOrder();
        this.screenOrder = id.getScreenOrder();

        this.pbar1 = id.getPBarProperties();
        this.pbar2 = id.getPBarValues();       
    }
    
    /**
     * If the file has no _revision variable, the revision stays 0 and the lines are parsed a
     * second time with quote stripping. For that reason inputLines must be iterable twice.
     */
    public static InterviewDataObject getInstance(Iterable<String> inputLines) {
        InterviewDataObject interviewDataObject = new InterviewDataObject(inputLines,false);
        if ( interviewDataObject.revision < 2310 )   // older revisions have quoted keys and values
            interviewDataObject = new InterviewDataObject(inputLines,true);
        return interviewDataObject;
    }

    /**
     * The key is lowercased, so "startDate" and "STARTDATE" both map to STARTDATE. Unrecognised
     * keys give UNKNOWN, which parseInfo and isState ignore.
     */
    private DATANAME getStateEnum(String name) {
        String nname = name.toLowerCase();
        switch (nname) {
        case "variables":
            return DATANAME.VARIABLES;
        case "routing":
            return DATANAME.ROUTING;
        case "labels":
            return DATANAME.LABELS;
        case "startdate":
            return DATANAME.STARTDATE;
        case "enddate" :
            return DATANAME.ENDDATE;
        case "followupdeffinishcode":
            return DATANAME.FOLLOWUPDEFFINISHCODE;
        case "followuppreviousscreen":
            return DATANAME.FOLLOWUPPREVIOUSSCREEN;
        case "surveyname":
            return DATANAME.SURVEYNAME;
        case "respid":
            return DATANAME.RESPID;
        case "id":
            return DATANAME.ID;
        case "breakcount":
            return DATANAME.BREAKCOUNT;
        case "savedate":
            return DATANAME.SAVEDATE;
        case "current":
            return DATANAME.CURRENT;
        case "defines":
            return DATANAME.DEFINES;
        case "decimalseparator" :
            return DATANAME.DECIMALSEPARATOR;
        case "groupingseparator":
            return DATANAME.GROUPINGSEPARATOR;
        case "lrs":
            return DATANAME.LRS;
        case "nextscreens":
            return DATANAME.NEXTSCREENS;
        case "cquota":
            return DATANAME.CQUOTA;
        case "numsubmits":
        	return DATANAME.NUMSUBMITS;
        case "numscreensubmits":
        	return DATANAME.NUMSCREENSUBMITS;        	
        case "shownqs":
        	return DATANAME.SHOWNQS;
        case "shownscreens":
        	return DATANAME.SHOWNSCREENS;
        case "screens" :
            return DATANAME.SCREENS;
        case "start":
            return DATANAME.START;
        case "info":
            return DATANAME.INFO;
        case "whitelist" :
            return DATANAME.WHITELIST;
        case "pbar":
            return DATANAME.PBAR;
        case "pbar1":
            return DATANAME.PBAR1;
        case "pbar2" :
            return DATANAME.PBAR2;
        case "currentpath" :
            return DATANAME.CURRENTPATH;
        case "completed":
            return DATANAME.COMPLETED;
        case "sendinfomailonupload":
            return DATANAME.SENDINFOMAILONUPLOAD;
        default:
            return DATANAME.UNKNOWN;
        }
    }

    /**
     * Only PBAR1 and PBAR2 keys are used. For pbar2, spaces are removed and runs of three or more
     * parentheses are reduced to two. getStringList reduces runs of two or more to one and wraps
     * the result in parentheses, so "(x)" is written as "pbar2 ((x))" and reads back unchanged as
     * "((x))".
     */
    private void parsePbar(DATANAME state, String value) {

        if ( state == DATANAME.PBAR1) {
            this.pbar1=value;
        }

        if (state== DATANAME.PBAR2) {
          this.pbar2=value;

          if (StringTools.notNullOrEmpty(value)) {
              this.pbar2 = StringUtils.remove(this.pbar2, " ");
              this.pbar2 = pbar2.replaceAll("\\({3,}","((");
              this.pbar2 = pbar2.replaceAll("\\){3,}","))");
          }
        }
    }

    /**
     * Every variable line is stored; a repeated name replaces the entity but keeps its first
     * position in the linked map. The revision is taken only on the unquoted pass, and only from
     * the first _revision line.
     */
    private void parseVariables(boolean removeQuotes, String key, String value) {
        variables2DataEntryMap.put(key, new DataEntity(key, value));
        if ( !removeQuotes && revision == 0 && key.equals("_revision")) {
            this.revision = ParserTools.parseInt(value);
        }
    }

    /**
     * Keys not listed here, including UNKNOWN, are ignored, so unknown info lines do nothing.
     */
    private void parseInfo(DATANAME state, String value) {
        switch (state) {
        case CURRENT:
            this.currentQuestion = value;
            break;
        case STARTDATE:
            this.startDate = value;
            break;
        case ENDDATE:
            this.endDate = value;
            break;
        case BREAKCOUNT:
            this.breakCount = value;
            break;
        case SURVEYNAME:
            this.survey = value;
            break;
        case RESPID:
            this.respID = value;
            break;
        case ID:
            this.lfd = value;
            break;
        case FOLLOWUPDEFFINISHCODE:
            this.followUpInitialExitcode = value;
            break;
        case FOLLOWUPPREVIOUSSCREEN:
            this.followUpPreviousScreen = value;
            break;
        case CURRENTPATH:
            this.currentPath = value;
            break;
        case LRS:
            // Space-separated language codes are appended to the list, so "de en" adds two
            // entries.
            this.languagesLoaded.addAll(Arrays.asList(StringUtils.split(value, " ")));
            break;
        case NEXTSCREENS:
            Type typeNSJ = new TypeToken<List<NextScreenJump>>(){
            }.getType();
            // Each JSON-valued key below uses a TypeToken so that Gson restores the generic
            // element types; the resulting collection replaces the field.
            this.nextScreenJumps = (List<NextScreenJump>) StringTools.fromJson(value, typeNSJ);
            break;
        case CQUOTA:
            // Quota names are space-separated; empty tokens are skipped.
            for (String color : StringUtils.split(value, " ")) {
                if (StringTools.notNullOrEmpty(color)) {
                    this.cQuota.add(color);
                }
            }
            break;
        case NUMSUBMITS:
        	Type typeNS = new TypeToken<Map<String,Integer>>(){
        	}.getType();
        	this.questionsSent = (Map<String,Integer>) StringTools.fromJson(value, typeNS);
        	break;
        case NUMSCREENSUBMITS:
        	Type typeSS = new TypeToken<Map<String,Integer>>(){
            }.getType();
        	this.screensSent = (Map<String,Integer>) StringTools.fromJson(value, typeSS);
        	break;
        case SHOWNQS:
        	Type typeQ = new TypeToken<List<String>>(){
            }.getType();
        	this.questionsVisited = (List<String>) StringTools.fromJson(value, typeQ);
        	break;
        case SHOWNSCREENS:
        	Type typeS = new TypeToken<List<String>>(){
            }.getType();
        	this.screensVisited = (List<String>) StringTools.fromJson(value, typeS);
        	break;
        case DEFINES:
            this.defines = value;
            break;
        case WHITELIST:
          this.whitelist = value;
          break;
        case DECIMALSEPARATOR:
            // Accepted only when the value is exactly one character; otherwise the earlier value
            // is kept, which is the zero char if none was set.
            if (value.length() == 1) {
                this.decimalSeparator = value.charAt(0);
            }
            break;
        case GROUPINGSEPARATOR:
            if (value.length() == 1) {
                this.groupingSeparator = value.charAt(0);
            }
            break;
        case SAVEDATE:
            this.saveDate = value;
            break;
        case COMPLETED:
            // Only the exact text "true" yields true, so "TRUE" or an empty value gives false.
            this.completed = value.equals("true");
            break;
        case SENDINFOMAILONUPLOAD:
            this.sendInfomailOnUpload = value.equals("true");
            break;
        default:
            break;
        }

    }

    /**
     * A key with no value yields "". Quotes are stripped only when at least two characters are
     * present, so a lone quote is kept.
     */
    private String getValue(boolean removeQuotes, String[] split) {
        String value;
        if (split.length == 2) {
            value = split[1];
        } else {
            value = "";
        }
        if (removeQuotes && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        } else {
            return value;
        }
    }

    private String getKey(boolean removeQuotes, String[] split) {
        String key = split[0];

        return removeQuotes && key.startsWith("\"") && key.endsWith("\"")
                ? key.substring( 1,key.length() - 1 )
                : key;

        }

    /**
     * Exactly the six section keywords switch the parse state; every other key is handled as data.
     */
    private boolean isState(DATANAME stateEnum) {
        switch (stateEnum) {
        case VARIABLES:
        case ROUTING:
        case LABELS:
        case INFO:
        case SCREENS:
        case PBAR:
            return true;
        default:
            break;
        }
        return false;
    }

    /**
     * converts all information inside this object to a single stringlist
     */
    public StringList getStringList() {
        // The info section comes first and the other sections follow in the order the parser
        // expects. Fields are joined with string concatenation, so a null field is written as the
        // text "null".
        StringList s = new StringList();
        s.add("info");
        s.add("startDate " + this.startDate);
        s.add("endDate " + this.endDate);
        s.add("surveyname " + this.survey);
        s.add("respID " + this.respID);
        s.add("id " + this.lfd);
        s.add("current " + this.currentQuestion);
        s.add("breakCount " + this.breakCount);
        s.add("currentPath " + this.currentPath);     
        s.add("defines "+this.defines);
        s.add("saveDate " + this.saveDate);
        s.add("completed " + completed);
        // The follow-up lines are written only when set, so files without a follow-up leave those
        // fields null when read back.
        if (this.followUpInitialExitcode!=null) {
            s.add("followUpDefFinishcode " + this.followUpInitialExitcode);
        }
        if ( StringTools.notNullOrEmpty( this.followUpPreviousScreen ) ) {
            s.add("followUpPreviousScreen " + this.followUpPreviousScreen);
        }
        s.add("whitelist " + this.whitelist);
        // Space-joined lists and JSON values match how parseInfo reads lrs, cQuota and the JSON
        // keys.
        s.add("lrs " + String.join(" ", this.languagesLoaded));
        s.add("nextScreens " + StringTools.toJson(this.nextScreenJumps));
        s.add("numSubmits " + StringTools.toJson(this.questionsSent));
        s.add("shownQs " + StringTools.toJson(this.questionsVisited));
        s.add("numScreenSubmits " + StringTools.toJson(this.screensSent));
        s.add("shownScreens " + StringTools.toJson(this.screensVisited));
        s.add("cQuota "+String.join(" ", this.cQuota));
        
        s.add("decimalSeparator " + this.decimalSeparator);
        s.add("groupingSeparator " + this.groupingSeparator);
        s.add("sendInfomailOnUpload " + this.sendInfomailOnUpload);

        s.add("variables");
        // Each entity is written through its own serialize method in the current order of the map
        // or list.
        add(s, this.variables2DataEntryMap.values());
        s.add("routing");
        add(s, this.routingOrder);
        s.add("labels");
        add(s, this.labelOrder);
        s.add("screens");
        add(s, this.screenOrder);
        s.add("pbar");
        s.add("pbar1 "+this.pbar1);
        // The pbar2 value is normalised into a local copy for output; the pbar2 field itself is
        // left unchanged.
        String tmpPbar2 = this.pbar2;
        if ( StringTools.notNullOrEmpty(tmpPbar2) ) {
            tmpPbar2 = StringUtils.replace( tmpPbar2, " ","" );
            tmpPbar2 = tmpPbar2.replaceAll( "\\({2,}" , "(" );
            tmpPbar2 = tmpPbar2.replaceAll( "\\){2,}" , ")" );
        }
        s.add( "pbar2 ("+tmpPbar2+")");
        return s;
    }

    private int getInitialCapacity() {
        // Two extra slots hold the startDate and endDate entries added first in getAllData.
        return 2 + this.variables2DataEntryMap.size() + this.routingOrder.size() + this.labelOrder.size() + this.screenOrder.size();
    }

    private void addAllWithPrefix(List<DataEntity> dataEntities, List<DataEntity> list, String prefix) {
        for ( DataEntity entity : dataEntities ) {
            list.add( new DataEntity(prefix+entity.getName(),entity.getValue()));
        }
    }

    /**
     * Routing, label and screen entries get the prefixes "block_", "_" and "screen_", so a routing
     * entry "B1" becomes "block_B1"; variables keep their names.
     */
    public List<DataEntity> getAllData() {
        List<DataEntity> list = new ArrayList<>(getInitialCapacity());
        list.add(new DataEntity("startDate",startDate));
        list.add(new DataEntity("endDate",endDate));
        list.addAll(this.variables2DataEntryMap.values());
        addAllWithPrefix(this.routingOrder,list,"block_");
        addAllWithPrefix(this.labelOrder,list,"_");
        addAllWithPrefix(this.screenOrder,list,"screen_");
        return list;
    }

    private void add(StringList s, Collection<DataEntity> varlist) {
        for (DataEntity varInfo : varlist) {
            s.add(varInfo.serialize());
        }
    }


    /**
     * After inserting, all entities are sorted by DataEntity's natural order and the map is
     * rebuilt, so iteration and serialization follow sorted order. Each call costs a full sort.
     */
    public void addVariable(DataEntity de) {
        variables2DataEntryMap.put(de.getName(), de);
        List<DataEntity> tmp = new ArrayList<>(variables2DataEntryMap.values());
        Collections.sort(tmp);
        variables2DataEntryMap.clear();
        for ( DataEntity entity : tmp ) {
            variables2DataEntryMap.put(entity.getName(),entity); 
        }
    }

    public String getSurveyName() {
        return this.survey;
    }

    public String getLfd() {
        return this.lfd;
    }

    public String getRespID() {
        return this.respID;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getCurrentQuestion() {
        return this.currentQuestion;
    }

    public String getCurrentPath() {
        return this.currentPath;
    }

    public boolean completed() {
        return this.completed;
    }

    /**
     * Returns a new list holding the entities in map order.
     */
    public List<DataEntity> getVariables2DataEntryMap() {
        return new ArrayList<>( this.variables2DataEntryMap.values() );
    }

    /**
     * For example, an lfd of "17" gives "/r_17.dat".
     */
    public String getRescueFilename() {
        return "/r_"+getLfd()+".dat";
    }

    /**
     * These iterators run over the internal lists in stored order.
     */
    public Iterator<DataEntity> getRoutingOrder() {
        return this.routingOrder.iterator();
    }

    public Iterator<DataEntity> getLabelOrder() {
        return this.labelOrder.iterator();
    }

    public Iterator<DataEntity> getScreenOrder() {
        return this.screenOrder.iterator();
    }

    /**
     * The internal list is returned as is, so changes made through it appear in later
     * serialization; the same holds for the getters below that return lists and maps.
     */
    public List<String> getLanguagesLoaded() {
        return this.languagesLoaded;
    }

    public List<NextScreenJump> getNextScreenJumps() {
        return this.nextScreenJumps;
    }

    public List<String> getCQuota() {
        return this.cQuota;
    }

    public String getPBarProperties() {
        return this.pbar1;
    }

    public String getPBarValues() {
        return this.pbar2;
    }

    public Map<String,Integer> getQuestionsSent() {
    	return this.questionsSent;
    }    
    
    public List<String> getQuestionsVisited() {
    	return this.questionsVisited;
    }
    
    public Map<String,Integer> getScreensSent() {
    	return this.screensSent;
    }
    
    public List<String> getScreensVisited() {
    	return this.screensVisited;
    }    
    
    /**
     * Returns null when no variable of that name is stored.
     */
    public DataEntity getVariable(String name) {
        return this.variables2DataEntryMap.get(name);
    }

    public String getDefines() {
        return this.defines;
    }

    public String getWhitelist() {
    	return this.whitelist;
    }
    
    public String getEndDate() {
        return this.endDate;
    }

    public String getSaveDate() {
        return this.saveDate;
    }

    public char getDecimalSeparator() {
        return this.decimalSeparator;
    }

    public char getGroupingSeparator() {
        return this.groupingSeparator;
    }

    public String getFollowUpInitialExitcode() {
        return this.followUpInitialExitcode;
    }

    public String getFollowUpPreviousScreen() {
        return this.followUpPreviousScreen;
    }

    public void setSaveDate(String saveDate) {
        this.saveDate = saveDate;
    }

    public boolean sendInfomailOnUpload() {
        return this.sendInfomailOnUpload;
    }

    public void sendInfomailOnUpload(boolean sendInfomail) {
        this.sendInfomailOnUpload = sendInfomail;
    }

    /**
     * sets the variable _infomailsentts to the specified value,
     * creating it if it doesn't exist
     * @param timestamp : the current timestamp
     */
    public void setInfomailSentTs(String timestamp) {
        // When the variable is missing, it is created with a placeholder value and inserted
        // through addVariable, which re-sorts the map. The value is then set on the same entity
        // object that the map holds.
        DataEntity infomailsentVar = getVariable(SYSVARS._infomailsentts.name());
        if (infomailsentVar == null) {
            infomailsentVar = new DataEntity(SYSVARS._infomailsentts.name(), "m");
            addVariable(infomailsentVar);
        }
        infomailsentVar.setValue(timestamp);
    }

}
