/*
 * Converts a QScreen into an exportable screen element in two steps. The constructor collects the
 * question text, help texts, HTML label blocks, a row-by-row layout grid and the questions that
 * should be shown. addRendererContent, called separately, adds the form target, hidden params,
 * template placeholders, buttons, the cancel menu and progress. It reads the screen's
 * HTMLProperties at the screen's property version and evaluates button conditions against the
 * interview. Each text is normalised by turning runs of line breaks into one space and trimming,
 * and an empty result becomes null. The add methods create their collections on first use, so
 * those collections stay null until then.
 */
package quabedex.base.json.export;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.html.qview.HTMLProperties;
import quabedex.html.qview.HTMLQContainer;
import quabedex.html.qview.HTMLScreenContent;
import quabedex.interview.InterviewDocument;
import quabedex.interview.InterviewTextEntities;
import quabedex.interview.conditions.FilterConditionNode;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreen;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.TextElement;

public class JsonScreen extends JsonQElement {

    protected String htmlPreLabels;
    protected List<JsonLabelEntity> htmlLabels;
    protected String htmlPostLabels;
    /**
     * Progress percentage, set by addRendererContent from the progress-bar properties.
     */
    private Integer process;
    private Integer autoforward;
    private String autoforwardUrl;
    private String method;
    private String servlet;
    private String backbutton;
    private String cancelbutton;

    /**
     * Stays null when no finish code was given or the given code is missing.
     */
    private Double finishCode;
    private Map<String, String> params;
    private Map<String, String> placeholder;
    private Boolean isFinishedScreen;

    private List<JsonQuestion> screenContent = new LinkedList<>();
    /**
     * One inner list per table row, with each cell naming its question and spans; it stays empty
     * when the screen content is not an HTMLQContainer.
     */
    private List<List<JsonScreenElement>> screenLayout = new LinkedList<>();

    /**
     * Keys 1..n hold the menu entries, and key 99999 holds the default entry.
     */
    private Map<Integer, String> cancelmenu;

    private String continuebutton;
    private String message;

    private List<String> exception;

    private List<String> errorMessages;

    public JsonScreen(QScreen screen, boolean filterHandling) {
        super(screen, filterHandling);
        // Every run of CR/LF becomes one space before trimming, so "Line one\r\n\r\nLine two "
        // becomes "Line one Line two".
        this.text = screen.getQText(filterHandling).replaceAll("[\\r\\n]+", " ").trim();
        if (this.text.length() == 0) this.text = null;
        // Help texts are set only when the interview enables them; otherwise this constructor
        // leaves those fields untouched.
        if (screen.interview().showHelptext()) {
            this.preHelptext = screen.getPreHelptext(filterHandling).replaceAll("[\\r\\n]+", " ").trim();
            if (this.preHelptext.length() == 0) this.preHelptext = null;
            this.postHelptext = screen.getPostHelptext(filterHandling).replaceAll("[\\r\\n]+", " ").trim();
            if (this.postHelptext.length() == 0) this.postHelptext = null;
        }
        if (screen.interview().showInterviewerHelptext()) {
            this.preInterviewerHelptext = screen.getPreInterviewerHelptext(filterHandling).replaceAll("[\\r\\n]+", " ").trim();
            if (this.preInterviewerHelptext.length() == 0) this.preInterviewerHelptext = null;
            this.postInterviewerHelptext = screen.getPostInterviewerHelptext(filterHandling).replaceAll("[\\r\\n]+", " ").trim();
            if (this.postInterviewerHelptext.length() == 0) this.postInterviewerHelptext = null;
        }
        this.htmlPreLabels = screen.getHTMLPreLabels(filterHandling).replaceAll("[\\r\\n]+", " ").trim();
        if (this.htmlPreLabels.length() == 0) this.htmlPreLabels = null;
        // Label conversion is delegated to JsonLabelgroup; see setHTMLLabels for when htmlLabels
        // stays null.
        setHTMLLabels(screen.getHTMLLabels(), filterHandling);
        this.htmlPostLabels = screen.getHTMLPostLabels(filterHandling).replaceAll("[\\r\\n]+", " ").trim();
        if (this.htmlPostLabels.length() == 0) this.htmlPostLabels = null;

        // The layout grid is built only for HTMLQContainer content; any other content leaves
        // screenLayout empty.
        if (screen.getContent() instanceof HTMLQContainer) {
            HTMLQContainer c = (HTMLQContainer) screen.getContent();
            // A LinkedHashMap keeps rows in the order createTableTemplate inserts them, so the
            // exported rows keep that order.
            LinkedHashMap<Integer, LinkedList<HTMLScreenContent>> table = new LinkedHashMap<>();
            c.createTableTemplate(table, 0, c.getContentDimensions(), false);
            for (List<HTMLScreenContent> cells : table.values()) {
                List<JsonScreenElement> tmprow = new LinkedList<>();
                for (HTMLScreenContent tmp : cells) {
                    // A cell is identified by the name of the question behind its view, along with
                    // its column and row span.
                    tmprow.add(new JsonScreenElement(tmp.getView().getQuestion().getName(), tmp.getColspan(), tmp.getRowspan()));
                }
                screenLayout.add(tmprow);
            }
        }

        for (Question q : screen.getQuestionList()) {
            // A question is kept when filterHandling is set, when the interview ignores filters,
            // or when its own filter condition holds. With filtering active, any question whose
            // condition fails is left out.
            if (filterHandling || screen.interview().ignoreFilter() || q.fltCondition()) {
                screenContent.add(new JsonQuestion(q, screen, filterHandling));
            }
        }
    }

    /**
     * Uses this.name, set by the superclass constructor, for the text-entity ids and the qname
     * param. It depends on the screen's properties being HTMLProperties, because the cast fails
     * otherwise.
     */
    public void addRendererContent(QScreen screen, boolean finishedScreen) {
        // With finishedScreen set, only isFinishedScreen is marked true. No buttons, params or
        // progress are added.
        if (finishedScreen) {
            isFinishedScreen = finishedScreen;
            return;
        }
        InterviewDocument meta = screen.interview();
        HTMLProperties p = (HTMLProperties) screen.getProperties();
        // The property version selects which stored settings of p apply to every lookup below.
        int pVersion = screen.getPropertyVersion();
        boolean hasContinuebutton = p.continueButton(pVersion);
        boolean hasBackbutton = p.backButton(pVersion);
        boolean hasCancelbutton = p.cancelButton(pVersion);

        InterviewTextEntities textEntities = meta.getTextEntities();

        // All three button text entities are created even when a button is hidden, and their ids
        // combine the screen name with a fixed suffix.
        TextEntity fc = textEntities.createTextEntity(this.name + "_qscr_cont", p.continueButtonText(pVersion));
        TextEntity fb = textEntities.createTextEntity(this.name + "_qscr_back", p.backButtonText(pVersion));
        TextEntity fcancel = textEntities.createTextEntity(this.name + "_qscr_cancel", p.cancelButtonText(pVersion));

        FilterConditionNode fltC = null;
        FilterConditionNode fltB = null;
        FilterConditionNode fltCcancel = null;


        // A null condition string means the button is unconditional. Otherwise the condition is
        // parsed and initialised against the document before fltValue is read.
        String tmp = p.continueButtonCnd(pVersion);
        if (tmp != null) {
            fltC = new FilterConditionNode(tmp);
            fltC.init(meta);
        }
        tmp = p.backButtonCnd(pVersion);
        if (tmp != null) {
            fltB = new FilterConditionNode(tmp);
            fltB.init(meta);
        }
        tmp = p.cancelButtonCnd(pVersion);
        if (tmp != null) {
            fltCcancel = new FilterConditionNode(tmp);
            fltCcancel.init(meta);
        }
        setMethod("POST");
        setServlet("SurveyServlet");

        // Calling addParam again with the same key replaces the earlier value, so each key appears
        // once in params.
        addParam("action", "next");
        addParam("qname", this.name);
        addParam("survey", screen.getSurveyName());
        addParam("respid", screen.getRespID());
        addParam("lfd", screen.getLfd());
        addParam("_rpass", meta.getRandomID());
        // Concatenating with "" turns the numeric offset into a string param.
        addParam("yOffset", "" + screen.getyOffset());
        String name;
        // The loop covers template1 through template8, and each must be a TextElement variable or
        // the cast throws ClassCastException.
        for (int i = 1; i < 9; i++) {
            name = "template" + i;
            addPlaceholder(name, ((TextElement) screen.interview().getVariable(name)).getText());
        }
        // A button is shown when its property is enabled and its condition is either absent or
        // true.
        if (hasContinuebutton && (fltC == null || fltC.fltValue())) {
            setContinuebutton(fc.toString());
        }
        if (hasBackbutton && (fltB == null || fltB.fltValue())) {
            setBackbutton(fb.toString());
        }
        if (hasCancelbutton && (fltCcancel == null || fltCcancel.fltValue())) {
            setCancelbutton(fcancel.toString());
            // The cancel menu is filled only when the cancel button is shown and the properties
            // define a menu.
            List<TextEntity> menu = p.getCancelMenu(pVersion);
            if (menu != null) {
                // The default entry uses key 99999, which sits apart from the 1-based entries; a
                // three-item menu gives keys 1, 2, 3 and 99999.
                this.addCancelmenuEntry(99999, p.getCancelMenuDefault(pVersion));
                for (int i = 0; i < menu.size(); i++) {
                    this.addCancelmenuEntry(i + 1, menu.get(i).toString());
                }
            }
        }

        // Converts the screen's progress-bar value into a percentage through the interview's
        // progress-bar properties.
        setProcess(meta.pBarProperties().getPercent(screen.getPBarValue()));

    }

    public Integer getAutoforward() {
        return autoforward;
    }

    public String getAutoforwardUrl() {
        return autoforwardUrl;
    }

    public void setAutoforwardUrl(String autoforwardUrl) {
        this.autoforwardUrl = autoforwardUrl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getIsFinishedScreen() {
        return isFinishedScreen;
    }

    public void setIsFinishedScreen(Boolean isFinishedScreen) {
        this.isFinishedScreen = isFinishedScreen;
    }

    public void setAutoforward(Integer autoforward) {
        this.autoforward = autoforward;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getServlet() {
        return servlet;
    }

    public void setServlet(String servlet) {
        this.servlet = servlet;
    }

    public void addParam(String key, String val) {
        if (this.params == null) this.params = new HashMap<>();
        this.params.put(key, val);
    }

    public void addPlaceholder(String key, String val) {
        if (this.placeholder == null) this.placeholder = new HashMap<>();
        this.placeholder.put(key, val);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(Map<String, String> placeholder) {
        this.placeholder = placeholder;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public void addErrorMessage(String error) {
        if (errorMessages == null) {
            errorMessages = new LinkedList<>();
        }
        this.errorMessages.add(error);
    }

    public String getBackbutton() {
        return backbutton;
    }

    public void setBackbutton(String backbutton) {
        this.backbutton = backbutton;
    }

    public String getCancelbutton() {
        return cancelbutton;
    }

    public void setCancelbutton(String cancelbutton) {
        this.cancelbutton = cancelbutton;
    }

    public String getContinuebutton() {
        return continuebutton;
    }

    public void setContinuebutton(String continuebutton) {
        this.continuebutton = continuebutton;
    }

    public Map<Integer, String> getCancelmenu() {
        return cancelmenu;
    }

    public void setCancelmenu(Map<Integer, String> cancelmenu) {
        this.cancelmenu = cancelmenu;
    }

    public void addCancelmenuEntry(int key, String val) {
        if (this.cancelmenu == null) this.cancelmenu = new HashMap<>();
        this.cancelmenu.put(key, val);
    }

    public Integer getProcess() {
        return process;
    }

    public void setProcess(Integer process) {
        this.process = process;
    }

    public List<String> getException() {
        return exception;
    }

    /**
     * Replaces any earlier trace, with one string per stack frame.
     */
    public void addExceptionTrace(StackTraceElement[] stElements) {
        this.exception = new LinkedList<>();
        for (StackTraceElement e : stElements) {
            this.exception.add(e.toString());
        }
    }

    public Double getFinishCode() {
        return finishCode;
    }

    /**
     * The value is cleared first, so passing null or a missing code also removes a finish code set
     * earlier.
     */
    public void setFinishCode(ValueHolder code) {
        this.finishCode = null;
        if (code == null || code.isMissing()) return;
        this.finishCode = code.getValue();
    }

    /**
     * htmlLabels stays null when the group is null, has no children, or converts to an empty list.
     */
    private void setHTMLLabels(LabelGroup group, boolean filterHandling) {
        if (group != null && group.getChildCount() > 0) {
            this.htmlLabels = new LinkedList<>();
            JsonLabelgroup.toList(group, this.htmlLabels, filterHandling);
            if (this.htmlLabels.isEmpty()) this.htmlLabels = null;
        }
    }

}
