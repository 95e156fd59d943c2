/*
 * Abstract base for one interview screen, which holds a content tree and the screen-level texts
 * around it. The content is either a column or row built from a five-token definition plus a
 * QTemplate, or the view of a single question. Incoming requests flow through captureData, which
 * applies JSON variable values before the content reads its form parameters. proceed and back
 * first record viewing time, then hand control to the owner RoutingNode, so setOwner must have
 * been called. initShow stamps the show time that setViewingTime and setTimeoutViewingTime later
 * turn into durations. Text getters prefer the screen's own entity and fall back to the content's
 * text, and most content-related calls do nothing when content is null.
 */
package quabedex.interview.screens;

import de.jalvivan.q.webcati.APIAccess;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.ApplicationContext;
import quabedex.base.NamedObject;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.TextEntityPosition;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.json.reporting.JScreen;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLProperties;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.InterviewTextEntities;
import quabedex.interview.NamedCounter;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.assertions.AssertionResultEntity;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.helpers.PBarProperties;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.questions.Question;
import quabedex.interview.routing.RoutingNode;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.interview.variables.named.SingleValueVariable;
import quabedex.tokenizer.tokens.Token;

public abstract class QScreen {
    /**
     * Request parameter whose value is a JSON object mapping variable names to string values;
     * readRequestJsonData reads it.
     */
    private static final String JSON_DATA_REQUEST_PARAM = "json.data";
    protected TextEntity htmlPre;
    protected TextEntity htmlPost;
    protected RoutingNode owner;
    protected TextEntity postHelptext;
    protected TextEntity postInterviewerHelptext;
    protected TextEntity preHelptext;
    protected TextEntity preInterviewerHelptext;
    protected TextEntity qtext;
    /**
     * controls whether the screen is shown during co-browsing or not
     */
    protected boolean coBrowsingShow = true;
    /**
     * Set on every non-cobrowse showQ, reset to null by init, and exposed through getStartTime.
     */
    private Calendar startDate;
    /**
     * Kept in step with the interview's next-jump list by setTemporaryNext.
     */
    protected String temporaryNext;
    protected int timesSubmitted;
    /**
     * Epoch milliseconds of the last counted display, set in initShow only when
     * interview.addViewingTime(name) is true; 0 means no display was stamped, and setViewingTime
     * then records a duration of 0.
     */
    private long ts_show;
    protected boolean visited;

    private int yOffset;

    protected InterviewDocument interview;

    protected String name;

    protected HTMLProperties properties;
    protected int propertyVersion;
    protected ApplicationContext appContext;

    private LinkedList<Assertion> assertions;
    private String sortID;

    protected QScreenElement content;

    /**
     * Screen-level filter from the template; the single-question constructor sets it to null,
     * which makes notFiltered skip straight to the content's condition.
     */
    private final ConditionNode flt;

    protected StringList src1;
    protected StringList src2;
    protected StringList src3;
    protected StringList src4;
    protected LabelGroup htmlLabels;
    /**
     * Restriction condition handed to htmlLabels.handleRestrict on each initShow.
     */
    protected ConditionNode restrictVar;
    /**
     * Replacement parameters keyed by parameter name, each value wrapping a TextEntity (see
     * createReplaceParams).
     */
    protected Map<String, NamedObject> replaceParams;
    /**
     * Progress value captured on a proceed render; -1 until then, and performContinueActionList
     * writes this value plus one back to the progress bar.
     */
    protected int pbarCounter;
    protected PBarProperties pbar;
    /**
     * Read from the interview at construction; when true, back() clears every question on the
     * screen before navigating.
     */
    private final boolean clearOnBack;
    protected boolean saveOnBack;
    protected TextEntity css;
    protected TextEntity javascript;
    protected TextEntity json;

    /**
     * The definition tokens are expected to be exactly five: tl[3] selects the layout ("column",
     * "row" or a question name) and tl[4] holds the parenthesised body for the layout cases.
     * Questions in h get this screen as their screen before the content is built. Template values
     * are copied after the content exists, because the sort order is applied to the content and to
     * the labels.
     */
    public QScreen(String name, QTemplate template, Token[] tl, Map<String, Question> h, InterviewDocument in, QScreenProperties screenProperties) {
        this.interview = in;
        this.name = name;
        properties = (HTMLProperties) screenProperties;
        propertyVersion = screenProperties.getCurrentVersion();

        appContext = interview.getApplicationContext();

        assertions = new LinkedList<>();
        sortID = null;

        if (h != null) {
            for (Question q : h.values()) {
                q.setScreen(this);
            }
        }

        // Any token count other than five is reported through syntaxErrorOnDebug with the screen
        // name.
        if (tl.length != 5) {
            appContext.syntaxErrorOnDebug("invalid screen definition: " + this.name);
        }

        if (tl[3].is("column") && tl[4].isParentheses()) {
            content = appContext.createQColumn(this, tl[4].toArray(), h, this.interview.screenProperties(), this, this.interview.getBlacklist());
        } else if (tl[3].is("row") && tl[4].isParentheses()) {
            content = appContext.createQRow(this, tl[4].toArray(), h, this.interview.screenProperties(), this, this.interview.getBlacklist());
        } else {
            Question q = h.get(tl[3].getText());
            if (q != null) {
                this.content = q.getView();
            }
        }
        if (content == null) {
            appContext.syntaxErrorOnDebug("Error in screen: " + this.name);
        }
        flt = template.flt();
        setQText(template.qtext());
        setPreHelptext(template.preHelptext());
        setPostHelptext(template.postHelptext());
        setPreInterviewerHelptext(template.preInterviewerHelptext());
        setPostInterviewerHelptext(template.postInterviewerHelptext());

        // Replaces the empty list created at the top of the constructor with the template's
        // assertions.
        assertions = template.getAssertions();
        src1 = template.src1();
        src2 = template.src2();
        src3 = template.src3();
        src4 = template.src4();
        setHTMLPreLabels(template.htmlPre());
        setHTMLPostLabels(template.htmlPost());
        htmlLabels = template.htmlLabels();
        restrictVar = template.restrict();

        sortID = template.sortID();

        // The same order string is applied to the content and, when both exist, to the HTML
        // labels, so both are arranged consistently.
        String order = template.sortOrder();
        content.setSortOrder(order);
        if (htmlLabels != null && order != null) {
            htmlLabels.setSortOrder(order);
        }
        // Built after the name is set, since entity names are derived from the template name.
        replaceParams = QScreen.createReplaceParams(template, interview);

        // -1 marks that no progress value has been captured yet.
        pbarCounter = -1;

        pbar = interview.pBarProperties();
        clearOnBack = interview.clearOnBack();
        saveOnBack = interview.saveOnBack();
        InterviewTextEntities te = interview.getTextEntities();
        // The css, js and json entities are registered under "css.", "js." and "json." plus the
        // screen name, and may be null; the css(), javascript() and json() getters return "" in
        // that case.
        css = te.createTextEntityIfExistsNoLrs("css." + getName(), template.css());
        javascript = te.createTextEntityIfExistsNoLrs("js." + getName(), template.javascript());
        json = te.createTextEntityIfExistsNoLrs("json." + getName(), template.json());
        coBrowsingShow = template.getCoBrowsingShow();
    }


    /**
     * creates a screen for a single question
     */
    public QScreen(Question q, InterviewDocument mf) {
        this.interview = mf;
        appContext = interview.getApplicationContext();

        properties = (HTMLProperties) this.interview.screenProperties();
        clearOnBack = this.interview.clearOnBack();
        saveOnBack = this.interview.saveOnBack();
        pbar = this.interview.pBarProperties();

        if (q != null) {
            name = q.getName();
            content = q.getView();
            // The sort ID, source lists, replacement parameters, property version and co-browsing
            // flag come from the question rather than from a template.
            sortID = q.sortID;                      //sort ID per Frage
            src1 = q.src1();
            src2 = q.src2();
            src3 = q.src3();
            src4 = q.src4();
            replaceParams = q.replaceParams();
            propertyVersion = q.getPropertyVersion();
            q.setScreen(this);
            coBrowsingShow = q.getCoBrowsingShow();
        }
        flt = null;
        pbarCounter = -1;
        assertions = new LinkedList<>();
    }

    public boolean getCoBrowsingShow() {
        return coBrowsingShow;
    }

    public void setCoBrowsingShow(boolean aValue) {
        coBrowsingShow = aValue;
    }

    /**
     * Each template replacement parameter becomes a TextEntity named templateName + "_repl_" +
     * key, stored under key. For example, template "S1" with parameter city=Berlin yields an
     * entity "S1_repl_city" stored under "city". A repeated key keeps only the last value put into
     * the HashMap, and a template with no parameters gives an empty map.
     */
    public static Map<String, NamedObject> createReplaceParams(QTemplate template, InterviewDocument in) {
        Map<String, NamedObject> result = new HashMap<>();
        RequestParams params = template.replaceParams();
        InterviewTextEntities te = in.getTextEntities();
        for (DataEntity param : params.getAll()) {
            String key = param.getName();
            String value = param.getValue();
            TextEntity vt = te.createTextEntity(template.name() + "_repl_" + key, value);
            result.put(key, new NamedObject(key, vt));
        }
        return result;
    }

    /**
     * returns the trimmed default or translated string of a textentity;
     * if the textentity is null the fallback textentity is used;
     * if both are null an empty string is returned
     *
     * @param textentity textentity used in preference
     * @param fallback   fallback textentity in case the primary is null
     * @param def        whether the default string is to be extracted
     * @return the trimmed string; empty if both textentities are null
     */
    private static String getString(TextEntity textentity, TextEntity fallback, boolean def) {
        // Preference order is primary entity, then fallback, then "". The def flag picks
        // getDefString over toString, and the result is always trimmed.
        if (textentity != null) {
            return (def ? textentity.getDefString() : textentity.toString()).trim();
        } else if (fallback == null) {
            return "";
        } else {
            return (def ? fallback.getDefString() : fallback.toString()).trim();
        }
    }

    /**
     * return content screen
     *
     * @return screen content; maybe null
     */
    public QScreenElement getContent() {
        return content;
    }

    /**
     * Returns a fresh list on each call, filled by the content tree; it is empty when there is no
     * content. Callers such as clear, setVisited and incSubmits iterate it, so changes to the
     * returned list do not affect the screen.
     */
    public List<Question> getQuestionList() {
        List<Question> res = new LinkedList<>();
        if (content != null) {
            content.getQuestionList(res);
        }
        return res;
    }

    /**
     * eine Zeichenkette, welche die aktuelle Anordnung der Inhalte beinhaltet.
     * Wird mit der Methode setContentOrder() wieder hergestellt.
     */
    public String getContentOrder() {
        // Paired with setContentOrder: the string returned here can be passed back later to
        // restore the same arrangement.
        if (content == null) {
            return null;
        } else {
            return content.getOrder();
        }
    }

    /**
     * stellt eine gespeicherte Anordnung der Screeninhalte wieder her.
     *
     * @param order
     * @param mf
     */
    public void setContentOrder(String order, InterviewDocument mf) {
        // Without content there is nothing to reorder, so a stored order is silently ignored.
        if (content == null) {
            return;
        }
        content.setOrder(order, mf);
    }

    /**
     * shuffles the screen content
     */
    public void shuffleScreencontent() {
        if (content != null) {
            content.shuffle();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on the screen name alone, so two screens with the same name are equal
        // whatever their content; hashCode matches by hashing the same name, and returns 0 for a
        // null name.
        if (!(o instanceof QScreen)) {
            return false;
        }

        QScreen other = (QScreen) o;
        return getName().equals(other.getName());
    }

    @Override
    public int hashCode() {
        return getName() != null ? getName().hashCode() : 0;
    }

    /**
     * Report definition with the screen name and the questions contributed by the content; without
     * content the question list stays empty.
     */
    public JScreen getReportDefinition() {
        JScreen scr = new JScreen();
        scr.setName(name);
        List<JQuestion> qlist = scr.getQuestions();
        if (content != null) {
            content.getReportDefinition(qlist);
        }
        return scr;
    }

    public void getReportData(List<JAnswer> jO) {
        if (content != null) {
            content.getReportData(jO);
        }
    }

    /**
     * @return dump of screen content
     */
    @Override
    public String toString() {
        if (content == null) {
            return "QScreen:\nnull\n";
        }
        return "QScreen:\n" + content + "\n";
    }

    /**
     * JSON-supplied variable values are applied first, and the content then captures its own form
     * parameters, so the content's capture runs last for any variable set by both.
     */
    public void captureData(RequestParams params) {
        readRequestJsonData(params);
        if (content != null) {
            content.captureData(params, interview);
        }
    }

    /**
     * Read json data passed in request through GET or POST.
     * This allows the request to contain values for any number of variables as a map contained in JSON data structure.
     *
     * @param params GET or POST form request parameters
     */
    private void readRequestJsonData(RequestParams params) {
        // Missing or empty parameter means no work. Each entry is applied only if its name is
        // non-empty and either the interview's limit set is empty, which allows every name, or it
        // contains the name. Example: with limit {age} and JSON {"age":"30","x":"1"}, age is set
        // to "30" and x is logged as forbidden. A value rejected by setStringValue or an unknown
        // variable is logged per entry, while a parse failure is logged once and stops processing.
        String json = params.getValue(JSON_DATA_REQUEST_PARAM);
        if (StringTools.nullOrEmpty(json)) {
            return;
        }
        try {
            Set<String> limit = interview().getJsonDataLimit();
            Map<String, String> map = StringTools.fromJson(json, Map.class);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String varName = entry.getKey();
                boolean allowed = limit.isEmpty() || limit.contains(varName);
                if (!StringTools.nullOrEmpty(varName) && allowed) {
                    String value = entry.getValue();
                    Variable var = interview.getVariable(varName);
                    if (var != null) {
                        try {
                            var.setStringValue(value);
                        } catch (Exception e) {
                            interview.writeErrorLog(String.format("Request JsonData variable rejected value [var:%s, val:%s]: %s", varName, value, e));
                        }
                    } else {
                        interview.writeErrorLog(String.format("Request JsonData variable doesn't exist [var:%s, val:%s]", varName, value));
                    }
                } else {
                    interview.writeErrorLog(String.format("Request JsonData variable invalid or forbidden [%s]", varName));
                }
            }
        } catch (Exception e) {
            interview.writeErrorLog("Couldn't read request JsonData: " + e);
        }
    }

    /**
     * Viewing time is recorded before the owner routes onward, while ts_show still belongs to this
     * display.
     */
    protected void proceed(PrintWriter out, ApplicationContext context, QServletRequest request) throws Exception {
        setViewingTime();
        owner.proceed(out, this, context, request);
    }

    /**
     * Order matters: viewing time is recorded, answers are cleared if clearOnBack is set, and then
     * the owner tries to go back.
     */
    protected void back(PrintWriter out, QServletRequest request) throws Exception {
        setViewingTime();
        if (clearOnBack && content != null) {
            clear();
        }
        // If the owner refuses the back navigation, an invalid result carrying the interview's
        // invalid-navigation message is built and passed to postInvalidMessage, which does nothing
        // in this class.
        if (!owner.back(out, this, appContext, request)) {
            AssertionResult res = new AssertionResult();
            res.exit = false;
            res.setValid(false);
            res.entities.add(new AssertionResultEntity(interview.getTextEntities().getInvalidNavMsg().toString(), Assertion.OWNER_SCREEN, getName()));
            postInvalidMessage(res, out);
        }
    }

    /**
     * performs the global and the content pre-assertion actions
     */
    public void performPreAssertActBlk() {
        // The interview-wide pre-assertion action runs before the content's own actions.
        interview.performGlobalScreenPreAssertionAction();
        if (content != null) {
            content.performPreAssertActBlk();
        }
    }

    /**
     * The content validates first; the screen's assertions of type step run only while the result
     * is still valid, so a content failure suppresses screen-level messages.
     */
    public void isValid(AssertionResult res, int step) {
        if (content != null) {
            content.isValid(res, step);
        }
        if (res.isValid()) {
            for (Assertion curAssert : assertions) {
                if (curAssert.getType() == step) {
                    curAssert.validate(res);
                }
            }
        }
    }

    /**
     * Defines the styling information for the screen
     */
    public String css() {
        return css == null ? "" : css.toString();
    }

    public String javascript() {
        return javascript == null ? "" : javascript.toString();
    }

    /**
     * returns the json data string of the screen
     *
     * @param def whether the default or translated string is calculated
     * @return the json string; empty if none
     */
    public String json(boolean def) {
        // Returns "" both when no json entity exists and when the chosen string is null.
        if (json == null) {
            return "";
        }
        String res = def ? json.getDefString() : json.toString();
        return res == null ? "" : res;
    }

    private TextEntity createTextEntity(String name, String value) {
        return interview.getTextEntities().createTextEntity(name, value);
    }


    /**
     * return help text for screen
     */
    public String getPostHelptext() {
        return getPostHelptext(false);
    }

    /**
     * Passing null removes the screen-level text, so the getter falls back to the content's text.
     * The entity name uses the screen name, which must already be set.
     */
    public void setPostHelptext(String string) {
        if (string == null) {
            postHelptext = null;
            return;
        }
        postHelptext = createTextEntity(name + "_sposthelptext", string);
    }

    /**
     * Returns "" whenever there is no content, even if a screen-level help text exists.
     */
    public String getPostHelptext(boolean def) {
        if (content == null) {
            return "";
        }
        return getString(postHelptext, content.getPostHelptext(), def);
    }

    /**
     * return help text for screen
     */
    public String getPreHelptext() {
        return getPreHelptext(false);
    }

    public void setPreHelptext(String string) {
        if (string == null) {
            preHelptext = null;
            return;
        }
        preHelptext = createTextEntity(name + "_sprehelptext", string);
    }

    public String getPreHelptext(boolean def) {
        if (content == null) {
            return "";
        }
        return getString(preHelptext, content.getPreHelptext(), def);
    }

    /**
     * return help text for interviewer
     */
    public String getPostInterviewerHelptext() {
        return getPostInterviewerHelptext(false);
    }

    public void setPostInterviewerHelptext(String string) {
        if (string == null) {
            postInterviewerHelptext = null;
            return;
        }
        postInterviewerHelptext = createTextEntity(name + "_spostinterviewerhelptext", string);
    }

    public String getPostInterviewerHelptext(boolean def) {
        if (content == null) {
            return "";
        }
        return getString(postInterviewerHelptext, content.getPostInterviewerHelptext(), def);
    }

    /**
     * return help text for interviewer
     */
    public String getPreInterviewerHelptext() {
        return getPreInterviewerHelptext(false);
    }

    public void setPreInterviewerHelptext(String string) {
        if (string == null) {
            preInterviewerHelptext = null;
            return;
        }
        preInterviewerHelptext = createTextEntity(name + "_spreinterviewerhelptext", string);
    }

    public String getPreInterviewerHelptext(boolean def) {
        if (content == null) {
            return "";
        }
        return getString(preInterviewerHelptext, content.getPreInterviewerHelptext(), def);
    }

    public String getQText(boolean def) {
        if (content == null) {
            return "";
        }
        return getString(qtext, content.getQText(), def);
    }

    public String getQText() {
        return getQText(false);
    }

    /**
     * Screen question text stored as name + "_sqtext"; null clears it, so getQText falls back to
     * the content's text.
     */
    public void setQText(String string) {
        if (string != null) {
            qtext = createTextEntity(name + "_sqtext", string);
        } else {
            qtext = null;
        }
    }


    /**
     * return screen name
     *
     * @return the name of the screen
     */
    public String getName() {
        return name;
    }

    /**
     * The screen count always increases, but only questions whose fltCondition() is true have
     * their own counts increased.
     */
    public void incSubmits() {
        timesSubmitted++;
        for (Question q : getQuestionList()) {
            if (q.fltCondition()) {
                q.incSubmits();
            }
        }
    }

    public int timesSubmitted() {
        return timesSubmitted;
    }

    public void setTimesSubmitted(int submits) {
        timesSubmitted = submits;
    }

    /**
     * Is called by showQ; a possible place for manipulating the questiontree
     *
     * @param isOpen   whether the screen is to be marked as visited
     * @param renderId what kind of render operation is going on (proceed, back, liveinterview, emptyscreen, automatic navigation, etc)
     */
    public void initShow(boolean isOpen, SCREENRENDERREASON renderId) throws Exception {
        // Co-browse renders change nothing: no time stamp, no visited flag and no navigation
        // event.
        if (renderId == SCREENRENDERREASON.cobrowse) {
            return;
        }
        if (interview.addViewingTime(name)) {
            ts_show = System.currentTimeMillis();
        }
        // The label restriction is applied before the content is initialised, and the labels are
        // ordered only at the end.
        if (htmlLabels != null) {
            htmlLabels.handleRestrict(restrictVar);
        }
        // With content present, the interview init, the global init action and the content init
        // run in that order. The visited flag is set only when isOpen is true. A CATI enter event
        // is sent for any reason other than "other", carrying the screen name only for postedit
        // renders.
        if (content != null) {
            interview.initShow(this, renderId);
            interview.performGlobalScreenInitAction(renderId);
            content.init_show(renderId);
            if (isOpen) {
                setVisited(true);
            }
            if (renderId != SCREENRENDERREASON.other) {
                sendCatiNavigationEvent(renderId == SCREENRENDERREASON.postedit ? name : null, true);
            }
        }
        if (htmlLabels != null) {
            htmlLabels.order();
        }
    }

    /**
     * returns if randomization options are found or not
     *
     * @return whether there exist randomization options
     */
    public boolean hasRandomContent() {
        // Calls content directly, so it requires a non-null content.
        return content.hasRandomContent();
    }

    /**
     * initShow runs first and returns early itself on cobrowse, which this method then mirrors
     * before touching the start date, progress or rescue data.
     */
    public void showQ(PrintWriter pw, AssertionResult res, SCREENRENDERREASON renderId, ValueHolder vh) throws Exception {
        initShow(true, renderId);

        if (renderId == SCREENRENDERREASON.cobrowse) {
            return;
        }

        startDate = Calendar.getInstance();

        // The progress value is captured only on forward navigation, so performContinueActionList
        // later advances from the value seen on entry.
        if (renderId == SCREENRENDERREASON.proceed) {
            pbarCounter = pbar.getCurrent();
        }

        if (interview.writeRescueData()) {
            interview.getMainframe().writeRescueData();
        }
    }

    /**
     * Only the submit counters are updated here.
     */
    public void triggerNext(PrintWriter out, RequestParams params, QServletRequest request) throws Exception {
        incSubmits();
    }

    public void triggerBack(PrintWriter out, RequestParams params, QServletRequest request) throws Exception {

    }

    /**
     * subordinate content trees need to be initialized too
     */
    public void initConditions() {
        // Binds the screen filter, every assertion condition, the content conditions and the label
        // conditions to the interview.
        if (flt != null) {
            flt.init(interview);
        }

        for (Assertion curAssert : assertions) {
            curAssert.initCondition(interview);
        }

        if (content != null) {
            content.initConditions(interview);
        }
        if (htmlLabels != null) {
            htmlLabels.initConditions(interview);
        }

    }

    /**
     * The screen filter is checked first, then the content's condition. When the screen ends up
     * filtered out and the interview auto-changes progress, the progress bar is advanced by one
     * for the skipped screen.
     */
    public boolean notFiltered() {
        boolean result = flt == null || flt.fltValue();
        if (result && content != null) {
            result = content.fltCondition();
        }
        if (!result && interview.isAutochangePBar()) {
            interview.pBarProperties().changeCurrent(1);
        }
        return result;
    }

    public String getSurveyName() {
        return owner.getMainFrame().getSurveyName();
    }

    public String getRespID() {
        return owner.getMainFrame().getRespID();
    }

    public String getLfd() {
        return owner.getMainFrame().getLfd();
    }

    public Calendar getStartTime() {
        return startDate;
    }

    /**
     * shuffles the html labels when they exist
     */
    public void shuffleLabels() {
        if (htmlLabels != null) {
            htmlLabels.shuffle();
        }
    }

    /**
     * Clears the answers of every question the content tree lists.
     */
    public void clear() {
        for (Question q : getQuestionList()) {
            q.clear();
        }
    }

    public boolean isVisited() {
        return visited;
    }

    /**
     * The flag is pushed down to every question, so the screen and its questions never disagree
     * after this call.
     */
    public void setVisited(boolean visited) {
        this.visited = visited;
        for (Question q : getQuestionList()) {
            q.setVisited(visited);
        }
    }

    /**
     * @return whether the screen contains any postedits
     */
    public boolean isPostEditable() {
        for (Question question : getQuestionList()) {
            if (question.isPostEditable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets only the start date; counters, the visited flag and the show stamp are left as they
     * are.
     */
    public void init() {
        startDate = null;
    }

    /**
     * handle pre labels
     *
     * @return prelabel content
     */
    public String getHTMLPreLabels(boolean def) {
        if (htmlPre == null) {
            return "";
        } else {
            return htmlPre.getText(def);
        }
    }

    /**
     * set pre labels;
     *
     * @param string pre labels
     */
    public void setHTMLPreLabels(String string) {
        // A null value leaves any existing htmlPre entity unchanged, unlike the help-text setters,
        // which clear it.
        if (string == null) {
            return;
        }
        htmlPre = createTextEntity(name + "_htmlpre", string);
    }

    /**
     * handle post labels
     *
     * @return postlabel content
     */
    public String getHTMLPostLabels(boolean def) {
        if (htmlPost == null) {
            return "";
        } else {
            return htmlPost.getText(def);
        }
    }

    /**
     * set post labels;
     *
     * @param string post labels
     */
    public void setHTMLPostLabels(String string) {
        // Like setHTMLPreLabels, null keeps the current htmlPost entity.
        if (string == null) {
            return;
        }
        htmlPost = createTextEntity(name + "_htmlpost", string);
    }

    /**
     * return HTML Labels
     */
    public LabelGroup getHTMLLabels() {
        return htmlLabels;
    }


    /**
     * return list of asserts
     *
     * @return assertlist
     */
    public List<Assertion> getAsserts() {
        return assertions;
    }

    public String getTemporaryNext() {
        return temporaryNext;
    }

    /**
     * Any existing next jumps for this screen are removed first, and a new jump is added only for
     * a non-empty target, so null or "" cancels the temporary jump.
     */
    public void setTemporaryNext(String temporaryNext) {
        interview().removeNextJumps(getName());
        if (StringTools.notNullOrEmpty(temporaryNext)) {
            interview().addNextJump(new NextScreenJump(getName(), temporaryNext));
        }
        this.temporaryNext = temporaryNext;
    }

    /**
     * sets global _timeoutts variable based on when current screen was displayed to the user
     */
    public void setTimeoutViewingTime() {
        // Copies the raw show timestamp, not a duration, into the "_timeoutts" variable, and only
        // for screens whose viewing time is tracked.
        if (interview.addViewingTime(name)) {
            SingleValueVariable durVar = (SingleValueVariable) interview.getVariable("_timeoutts");
            durVar.setValueHolder(new ValueHolder(ts_show));
        }
    }

    public void setNotFlt() {
        if (content == null) {
            return;
        }
        content.setNotFlt();
    }

    /**
     * Duration is now minus ts_show, or 0 when never stamped. Mode "first" writes only if the
     * stored value is at most 0, mode "last" overwrites, and mode "all" adds. Example: 4000 ms
     * stored and a revisit of 2500 ms gives 4000 under first, 2500 under last, and 6500 under all.
     */
    public void setViewingTime() {
        if (interview.addViewingTime(name)) {
            SingleValueVariable durVar = (SingleValueVariable) interview.getVariable(Resources.getDurationVarName(name));
            long duration = ts_show == 0L ? 0L : System.currentTimeMillis() - ts_show;
            if (interview.getViewingTimeMode() == OCCURENCE.first) {
                if (durVar.getValueHolder().getValue() <= 0) {
                    durVar.setValueHolder(new ValueHolder(duration));
                }
            } else if (interview.getViewingTimeMode() == OCCURENCE.last) {
                durVar.setValueHolder(new ValueHolder(duration));
            } else if (interview.getViewingTimeMode() == OCCURENCE.all) {
                durVar.setValueHolder(new ValueHolder(durVar.getValueHolder().getValue() + duration));
            }
        }
    }

    public void getNotFilteredQuestionNames(Set<String> set) {
        if (content == null) {
            return;
        }
        content.getNotFilteredQuestionNames(set);
    }

    public void cleanData(Set<String> set) {
        if (content == null) {
            return;
        }
        content.cleanData(set);
    }

    public void getVarList(List<NamedVariable> varlist) {
        if (content == null) {
            return;
        }
        content.getVarList(varlist);
    }

    public void countQuestions(Map<String, NamedCounter> typeMap) {
        if (content == null) {
            return;
        }
        content.countQuestions(typeMap);
    }

    /**
     * No-op in this class; back() routes its refusal message here.
     */
    public void postInvalidMessage(AssertionResult ar, PrintWriter out) throws Exception {
    }

    public void performBackActionList() {
        interview.performGlobalScreenBackAction();
        if (content != null) {
            content.performBackActionList();
        }
        sendCatiNavigationEvent(false);
    }

    public void performContinueActionList() {
        // Writes the progress captured on entry plus one, so a screen never reached by proceed
        // (pbarCounter -1) sets the progress to 0.
        pbar.setCurrent(pbarCounter + 1);
        interview.performGlobalScreenContinueAction();
        if (content != null) {
            content.performContinueActionList();
        }
        sendCatiNavigationEvent(false);
    }

    public void setPBar() {
    }

    public void sendCatiNavigationEvent(boolean screenEntered) {
        sendCatiNavigationEvent(null, screenEntered);
    }

    public void sendCatiNavigationEvent(String postedit, boolean screenEntered) {
        // Events are sent only in web CATI mode; a failed send is logged as an "enter" or "exit"
        // event according to screenEntered.
        if (ConfigStuff.isWebCati() && !APIAccess.sendNavigationEvent(interview, postedit, screenEntered)) {
            interview.writeErrorLog(String.format("CATIAPIAccess: Couldn't send screen %s event.", screenEntered ? "enter" : "exit"));
        }
    }

    /**
     * clears the progressbar value and sets the current progress to one
     */
    public void clearPBar() {
        // Resets both the captured progress value and the bar's current position.
        setPBarValue(0);
        pbar.setCurrent(1);
    }

    public InterviewDocument interview() {
        return interview;
    }

    public ConditionNode getFlt() {
        return flt;
    }

    public String sortID() {
        return sortID;
    }

    public RoutingNode getOwner() {
        return owner;
    }

    public void setOwner(RoutingNode owner) {
        this.owner = owner;
    }

    public int getPBarValue() {
        return pbarCounter;
    }

    public void setPBarValue(int value) {
        pbarCounter = value;
    }

    public QScreenProperties getProperties() {
        return properties;
    }

    public int getPropertyVersion() {
        return propertyVersion;
    }

    public int getyOffset() {
        return yOffset;
    }

    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    /**
     * Each added entity gets the current list size as its position, so positions run 0, 1, 2 and
     * so on; null entities are skipped and use no position.
     */
    protected void add(TextEntity te, List<TextEntityPosition> result) {
        if (te != null && result != null) {
            result.add(new TextEntityPosition(te, name, result.size(), "", 0));
        }
    }

    protected void add(TextEntity te, List<TextEntityPosition> result, String qname, int mpos) {
        if (te != null && result != null) {
            result.add(new TextEntityPosition(te, name, result.size(), qname, mpos));
        }
    }

    /**
     * Collects the screen's text entities in display order, each tagged with its position. The
     * order is the five screen texts, then each question's entities with question name and a
     * 1-based index, then the HTML pre entity, label entities, HTML post entity, assertion
     * messages, and finally css, javascript and json.
     */
    public List<TextEntityPosition> getTextEntityPositions() {
        List<TextEntityPosition> result = new LinkedList<>();
        add(preHelptext, result);
        add(preInterviewerHelptext, result);
        add(qtext, result);
        add(postInterviewerHelptext, result);
        add(postHelptext, result);
        for (Question q : getQuestionList()) {
            int i = 0;
            for (TextEntity te : q.getTextEntities()) {
                add(te, result, q.getName(), ++i);
            }
        }
        add(htmlPre, result, "", 0);
        if (htmlLabels != null) {
            for (TextEntity te : htmlLabels.getTextEntities()) {
                add(te, result);
            }
        }
        add(htmlPost, result);
        for (Assertion assertion : assertions) {
            add(assertion.getMsg(), result);
        }
        add(css, result);
        add(javascript, result);
        add(json, result);
        return result;
    }
}
