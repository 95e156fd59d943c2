/*
 * Models one interview screen by holding its content tree of questions, its screen-level texts,
 * its assertions, a filter condition and its HTML labels, and by handing most per-question work to
 * the content element. A screen is built either from a single Question or from a template plus a
 * parsed token definition. In use, initConditions prepares conditions, notFiltered decides whether
 * the screen applies, showQ/init_show prepare a render, captureData reads posted values, isValid
 * checks them, and proceed/back record viewing time and hand navigation to the owning RoutingNode.
 * Shared state lives in the InterviewDocument (variables, progress bar, next-jumps, error log),
 * and setOwner must have been called before proceed, back or the survey/respondent getters, which
 * dereference owner.
 */
package quabedex.base;

import de.jalvivan.q.webcati.APIAccess;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.assertions.Assertion;
import quabedex.base.assertions.AssertionResult;
import quabedex.base.assertions.AssertionResultEntity;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.configurations.ConfigStuff;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.json.reporting.JScreen;
import quabedex.base.labelentities.LabelGroup;
import quabedex.base.misc.StringTools;
import quabedex.base.questions.Question;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.Variable;
import quabedex.base.variables.named.NamedVariable;
import quabedex.html.qview.HTMLProperties;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

public abstract class QScreen {
	
	protected TextEntity htmlPre;
	
	protected TextEntity htmlPost;
	
	protected RoutingNode owner;
	
	protected TextEntity postHelptext;
	protected TextEntity postInterviewerHelptext;
	protected TextEntity preHelptext;
	protected TextEntity preInterviewerHelptext;
	protected TextEntity qtext;
	/**
	 * Set on each non-cobrowse showQ and reset to null by init(), so getStartTime is null before
	 * the first render.
	 */
	private Calendar startDate;
	
	/**
	 * Mirrors the NextScreenJump that setTemporaryNext registers in the interview under this
	 * screen's name.
	 */
	protected String temporaryNext;

	protected int timesSubmitted;

	/**
	 * Millisecond timestamp of the last render, set only when the interview tracks viewing time
	 * for this screen; zero means never set, which makes setViewingTime record a duration of 0.
	 */
	private long ts_show;
	protected boolean visited;
	private int yOffset;
	
	protected InterviewDocument interview;
	protected String name;
	protected HTMLProperties properties;
	protected int propertyVersion;

	/**
	 * Checked by isValid only after content validation passed; the template constructor replaces
	 * this empty list with the template's list.
	 */
	private LinkedList<Assertion> assertions;
	private String sortID;

	protected QScreenElement content;

	/**
	 * Screen-level filter; null in the Question constructor, and notFiltered treats null as
	 * passing.
	 */
	private ConditionNode flt;

	protected StringList src1;

	protected StringList src2;

	protected StringList src3;
	protected StringList src4;
	protected LabelGroup htmlLabels;
	protected ConditionNode restrictVar;
	protected HashMap<String, NamedObject> replaceParams;
	/**
	 * Progress-bar position captured on a proceed render; starts at -1, so
	 * performContinueActionList then sets the bar to 0.
	 */
	protected int pbarCounter;
	protected PBarProperties pbar;
	private boolean clearOnBack;
	protected boolean saveOnBack;
	protected TextEntity css;
	protected TextEntity javascript;
	protected TextEntity json;
	
	protected ApplicationContext appContext;
	
	/**
	 * Request parameter holding a JSON object that maps variable names to string values, read
	 * before content capture.
	 */
	private static final String JSON_DATA_REQUEST_PARAM = "json.data";

	/**
	 * Wraps a single question as the screen: name, view, sort ID, sources and replace parameters
	 * come from it, and root.setScreen links it back. A null root leaves content null, so most
	 * methods below become no-ops.
	 */
	public QScreen(Question root, InterviewDocument interview) {
		this.interview = interview;
		appContext = this.interview.getApplicationContext();
		this.properties = (HTMLProperties) this.interview.screenProperties();
		clearOnBack = this.interview.clearOnBack();
		saveOnBack = this.interview.saveOnBack();
		pbar = this.interview.pBarProperties();
		
		if (root != null) {
			name = root.getName();
			content = root.getView();
			sortID = root.sortID.toString();
			src1 = root.src1();
			src2 = root.src2();
			src3 = root.src3();
			src4 = root.src4();
			replaceParams = root.replaceParams();
			propertyVersion = root.getPropertyVersion();
			root.setScreen(this);
		}
		
		flt = null;
		pbarCounter = -1;
		
		assertions = new LinkedList<Assertion>();
	}

	/**
	 * Builds the screen from a five-token definition where token 3 selects "column", "row" or a
	 * question name and token 4 carries the nested definition for column/row, then copies texts,
	 * assertions, labels, sort data and resources from the template.
	 */
	public QScreen(String name, QTemplate template, Token[] tokens, Map<String, Question> questionList, IResourceAccess resourceAccess, InterviewDocument interview, QScreenProperties properties) {
		this.interview = interview;
		this.name = name;
		this.properties = (HTMLProperties) properties;
		propertyVersion = properties.getCurrentVersion();
		ApplicationContext gate = this.interview.getApplicationContext();
		appContext = gate;
		assertions = new LinkedList<Assertion>();

		sortID = null;
		// Every question in the map is linked to this screen, not only the ones the content ends
		// up using.
		if (questionList != null && !questionList.isEmpty()) {
			for (Question q: questionList.values()) {
				q.setScreen(this);
			}
		}

		// A wrong token count is reported here, but construction continues.
		if (tokens.length != 5) {
			gate.syntaxErrorOnDebug("invalid screen definition: " + this.name);
		}

		// token type 4 is a conductor token holding the nested definition
		if (tokens[3].equals("column")) {
			if (tokens[4].getType() == 4) {
				content = gate.createQColumn(this, ((TokenConductor) tokens[4]).getTokenArray(), questionList, this.interview.screenProperties(), this, this.interview.getBlacklist());

			}
		}
		else if (tokens[3].equals("row")) {
			if (tokens[4].getType() == 4) {
				content = gate.createQRow(this, ((TokenConductor) tokens[4]).getTokenArray(), questionList, this.interview.screenProperties(), this, this.interview.getBlacklist());
			}
		}
		else {
			// Any other token 3 is looked up as a question name; an unknown name leaves content
			// null and is reported below.
			Question question = questionList.get(tokens[3].getText());
			if (question != null) {
				content = question.getView();
			}
		} 
		
		if (content == null) {
			gate.syntaxErrorOnDebug("Error in screen: " + this.name);
		}
		
		flt = template.flt();
		setQText(template.qtext());
		setPreHelptext(template.preHelptext());
		setPostHelptext(template.postHelptext());
		setPreInterviewerHelptext(template.preInterviewerHelptext());
		setPostInterviewerHelptext(template.postInterviewerHelptext());

		// Replaces the empty list created above with the template's assertions.
		assertions = template.getAssertions();
		src1 = template.src1();
		src2 = template.src2();
		src3 = template.src3();
		src4 = template.src4();
		
		// The local shadows the field; the setter wraps the raw text in a text entity named after
		// the screen.
		String htmlPre = template.htmlPre();
		if (htmlPre != null) 
			setHTMLPreLabels(htmlPre);
		String htmlPost = template.htmlPost();
		if (htmlPost != null)
			setHTMLPostLabels(htmlPost);

		htmlLabels = template.htmlLabels();
		restrictVar = template.restrict();
		
		sortID = template.sortID();
		// The same sort order is applied to the content and, when both exist, to the HTML labels.
		String sortorder = template.sortOrder();
		content.setSortOrder(sortorder);
		if (htmlLabels != null && sortorder != null) {
			htmlLabels.setSortOrder(sortorder);
		}
		
		replaceParams = createReplaceParams(template, this.interview);

		pbarCounter = -1;
		pbar = this.interview.pBarProperties();
		clearOnBack = this.interview.clearOnBack();
		saveOnBack = this.interview.saveOnBack();
		
		// css, javascript and json texts become entities named "css."/"js."/"json." plus the
		// screen name, each with setToLrs(false).
		String cssText = template.css();
		if (cssText != null){
			css = this.interview.createTextEntity("css." + getName(), cssText);
			css.setToLrs(false);
		}
			
		String jsText = template.javascript();
		if (jsText != null){
			javascript = this.interview.createTextEntity("js." + getName(), jsText);
			javascript.setToLrs(false);
		}
			
		String jsonText = template.json();
		if (jsonText != null){
			json = this.interview.createTextEntity("json." + getName(), jsonText);
			json.setToLrs(false);
		}
	}

	public QScreenElement getContent() {
		return content;
	}

	/**
	 * Builds a new list on every call by letting the content add its questions; empty when there
	 * is no content. clear, setVisited, isPostEditable, incSubmits and getTextEntities all rely on
	 * it.
	 */
	public List<Question> getQuestionList() {
		List<Question> qList = new LinkedList<Question>();
		if (content != null) {
			content.getQuestionList(qList);
		}

		return qList;
	}

	public String getContentOrder() {
		if (content == null) {
			return null;
		}

		return content.getOrder();
	}

	public void setContentOrder(String orderCond, InterviewDocument interview) {
		if (content == null) {
			return;
		}

		content.setOrder(orderCond, interview);
	}

	public void shuffleScreencontent() {
		if (content != null) {
			content.shuffle();
		}
	}

	/**
	 * Screens compare equal by name alone.
	 */
	public boolean equals(Object anotherObj) {
		QScreen screen = ((QScreen) anotherObj);

		return this.getName().equals(screen.getName());
	}

	public JScreen getReportDefinition() {
		JScreen screenReport = new JScreen();
		screenReport.setName(name);
		List<JQuestion> qList = screenReport.getQuestions();
		if (content != null) {
			content.getReportDefinition(qList);
		}

		return screenReport;
	}

	public void getReportData(List<JAnswer> answerList)  {
		if (content != null) {
			content.getReportData(answerList);
		}
	}

	/**
	 * Wraps each template replace parameter in a text entity named templateName_repl_paramName,
	 * e.g. template "t1" and parameter "brand" give "t1_repl_brand"; a repeated parameter name
	 * overwrites the earlier map entry.
	 */
	public static HashMap<String, NamedObject> createReplaceParams(QTemplate template, InterviewDocument interview) {
		HashMap<String, NamedObject> replParam = new HashMap<String, NamedObject>();
		for (DataEntity de: template.replaceParams().getAll()) {
			String name = de.getName();
			String value = de.getValue();
			TextEntity textEntity = interview.createTextEntity(template.name() + "_repl_" + name, value);
			replParam.put(name, new NamedObject(name, textEntity));
		}

		return replParam;
	}

	@Override
	public String toString() {
		if (content == null) {
			return "QScreen:\nnull\n";
		}
		else {
			return "QScreen:\n" + content + "\n";
		}
	}

	public void setOwner(RoutingNode owner) {
		this.owner = owner;
	}

	/**
	 * The JSON values are applied first, so whatever the content capture writes to the same
	 * variables comes later.
	 */
	public void captureData(RequestParams params) {
		// read posted json data first
		readRequestJsonData(params);
		// read posted data from q elements then
		if (content != null) {
			content.captureData(params, interview);
		}
	}

	/**
	 * An absent or empty parameter is ignored. An empty limit set allows every name; otherwise
	 * only listed names are written, e.g. limits {"age"} and JSON {"age":"30","x":"1"} set age to
	 * "30" and log x as forbidden. Unknown variables are logged; any exception logs one message
	 * and skips the remaining entries, keeping those already applied.
	 */
	private void readRequestJsonData(RequestParams params) {
		String jsonVal = params.getValue(JSON_DATA_REQUEST_PARAM);
		if(!StringTools.nullOrEmpty(jsonVal)) {
			try {
				Set<String> dataLimits = interview().getJsonDataLimit();
				Map<String, String> jsonData = StringTools.fromJson(jsonVal, Map.class);
				for(String var: jsonData.keySet()) {
					boolean invalid = !dataLimits.isEmpty() && !dataLimits.contains(var);
					
					if(!StringTools.nullOrEmpty(var) && !invalid) {
						String val = jsonData.get(var);
						Variable variable = interview.getVariable(var);
						if(variable != null) {
							variable.setStringValue(val);
						} else {
							interview.writeErrorLog(String.format("Request JsonData variable doesn't exist [var:%s, val:%s]", var, val));
						}
					} else {
						interview.writeErrorLog(String.format("Request JsonData variable invalid or forbidden [%s]", var));
					}
				}
			} catch (Exception ex) {
				interview.writeErrorLog("Couldn't read request JsonData");
			}
		}
	}
	
	/**
	 * Viewing time is stored before the owner moves on.
	 */
	protected void proceed(PrintWriter out, ApplicationContext gate, QServletRequest request) throws Exception {
		setViewingTime();
		owner.proceed(out, this, gate, request);
	}

	/**
	 * Questions are cleared before asking the owner to go back; if the owner refuses, a
	 * non-exiting, invalid result carrying the interview's invalid-navigation message is passed to
	 * postInvalidMessage.
	 */
	protected void back(PrintWriter out, QServletRequest request) throws Exception {
		setViewingTime();
		if (clearOnBack && content != null) {
			clear();
		}

		if (!owner.back(out, this, appContext, request)) {
			AssertionResult res = new AssertionResult();
			res.exit = false;
			res.valid = false;
			res.entities.add(new AssertionResultEntity(this.interview.invalidNavMsg().toString(), 2, this.getName()));
			this.postInvalidMessage(res, out);
		}
	}

	public void performPreAssertActBlk() {
		interview.performGlobalScreenPreAssertionAction();
		if (content != null) {
			content.performPreAssertActBlk();
		}
	}

	/**
	 * Content is validated first; screen assertions of the requested type run only while the
	 * result is still valid, so they never add to question-level errors.
	 */
	public void isValid(AssertionResult res, int type) {
		if (content != null) {
			content.isValid(res, type);
		}

		if (res.valid) {
			for (Assertion assert1: assertions) {
				if (assert1.getType() == type) {
					assert1.validate(res);
				}
			}
		}
	}
	public String css(){
		 return css == null ? "" : css.toString();
	}
	
	public String javascript(){
		return javascript == null ? "" : javascript.toString();
	}
	
	/**
	 * With withDefLangSet the default-language string is used, otherwise the current one; a
	 * missing entity or null text gives "".
	 */
	public String json(boolean withDefLangSet){
		if (json == null){
			return "";
		}
		
		String text = withDefLangSet ? json.getDefString() : json.toString();
		
		text = text != null ? text : "";
		
		return text;
	}

	
	
	/**
	 * Entity names are built from name, so these setters must run after name is set, as the
	 * template constructor does.
	 */
	public void setPostHelptext(String text) {
		if (text == null) {
			postHelptext = null;
		}
		else {
			postHelptext = interview.createTextEntity(name + "_sposthelptext", text);
		}
	}

	public String getPostHelptext() {
		return getPostHelptext(false);
	}

	public String getPostHelptext(boolean defLang) {
		if (content == null) {
			return "";
		}

		// The screen's own text wins; the content's text is the fallback.
		return getString(postHelptext, content.getPostHelptext(), defLang);
	}
	
	public void setPreHelptext(String text) {
		if (text == null) {
			preHelptext = null;
		}
		else {
			preHelptext = interview.createTextEntity(name + "_sprehelptext", text);
		}
	}

	public String getPreHelptext() {
		return getPreHelptext(false);
	}

	public String getPreHelptext(boolean defLang) {
		if (content == null) {
			return "";
		}

		return getString(preHelptext, content.getPreHelptext(), defLang);
	}
	
	public void setPostInterviewerHelptext(String text) {
		if (text == null) {
			postInterviewerHelptext = null;
		}
		else {
			postInterviewerHelptext = interview.createTextEntity(name + "_spostinterviewerhelptext", text);
		}
	}

	public String getPostInterviewerHelptext() {
		return getPostInterviewerHelptext(false);
	}

	public String getPostInterviewerHelptext(boolean defLang) {
		if (content == null) {
			return "";
		}

		return getString(postInterviewerHelptext, content.getPostInterviewerHelptext(), defLang);
	}
	
	public void setPreInterviewerHelptext(String text) {
		if (text == null) {
			preInterviewerHelptext = null;
		}
		else {
			preInterviewerHelptext = interview.createTextEntity(name + "_spreinterviewerhelptext", text);
		}
	}

	public String getPreInterviewerHelptext() {
		return getPreInterviewerHelptext(false);
	}

	public String getPreInterviewerHelptext(boolean defLang) {
		if (content == null) {
			return "";
		}

		return getString(preInterviewerHelptext, content.getPreInterviewerHelptext(), defLang);
	}
	
	public void setQText(String text) {
		if (text != null) {
			qtext = interview.createTextEntity(name + "_sqtext", text);
		}
		else {
			qtext = null;
		}
	}

	public String getQText (boolean defLang) {
		if (content == null) {
			return "";
		}

		return getString(qtext, content.getQText(), defLang);
	}

	public String getQText() {
		return getQText(false);
	}

	public String getName() {
		return name;
	}

	/**
	 * Each question is counted only when its filter condition currently holds.
	 */
	public void incSubmits() {
		timesSubmitted++;
		List<Question> allQuestions = getQuestionList ();
		for (Question q: allQuestions) {
			if (q.fltCondition()) {
				q.incSubmits();
			}
		}
	}
	public int timesSubmitted() {
		return timesSubmitted;
	}
	public void setTimesSubmitted(int timesSubmitted) {
		this.timesSubmitted = timesSubmitted;
	}

	/**
	 * A cobrowse render does nothing. Restrictions are applied to the labels before content
	 * initialisation and the labels are ordered afterwards; every reason except other sends a CATI
	 * enter event, and postedit passes the screen name as the timeout screen name.
	 */
	public void init_show(boolean markVisited, SCREENRENDERREASON screenRenderReason) throws Exception {
		if(screenRenderReason == SCREENRENDERREASON.cobrowse){
			return;
		}
		
		if (interview.addViewingTime(name)) {
			ts_show = System.currentTimeMillis();
		}

		if (htmlLabels != null) {
			htmlLabels.handleRestrict(restrictVar);
		}
		if (content != null) {
			interview.init_show(this, screenRenderReason);
			interview.performGlobalScreenInitAction(screenRenderReason);
			content.init_show(screenRenderReason);
			if (markVisited) {
				setVisited(true);
			}

			if (screenRenderReason != SCREENRENDERREASON.other) {
				String timeoutScreenName = screenRenderReason == SCREENRENDERREASON.postedit ? name : null;
				sendCatiNavigationEvent(timeoutScreenName, true);
			}
		}
		if (htmlLabels != null) {
			htmlLabels.order();
		}
	}

	/**
	 * Requires non-null content.
	 */
	public boolean hasRandomContent() {
		return content.hasRandomContent();
	}
	
	/**
	 * init_show runs first with visited marking; for cobrowse both return early, so start time and
	 * progress counter stay as they were. The counter is captured only on proceed renders, so back
	 * and other re-renders keep the earlier value.
	 */
	public void showQ(PrintWriter out, AssertionResult res, SCREENRENDERREASON screenRenderReason, ValueHolder notFilteredQuestions) throws Exception {
		init_show(true, screenRenderReason);
		
		if(screenRenderReason == SCREENRENDERREASON.cobrowse){
			return;
		}
		startDate = Calendar.getInstance();

		if (screenRenderReason == SCREENRENDERREASON.proceed) {
			pbarCounter = pbar.getCurrent();
		}
		if (interview.writeRescueData()) {
			interview.mainframe.writeRescueData();
		}
	}

	/**
	 * Prepares the screen filter, every assertion, the content and the labels against this
	 * interview.
	 */
	public void initConditions() {  
		if (flt != null) {
			flt.init(interview);
		}
		
		for (Assertion assertion: assertions) {
			assertion.initCondition(interview);
		}
		if (content != null) {
			content.initConditions(interview);
		}

		if (htmlLabels != null) {
			htmlLabels.initConditions(interview);
		}
	}

	/**
	 * The content filter is consulted only when the screen filter passes. A filtered-out screen
	 * advances the progress bar by one when auto-change is on, so each call on a filtered screen
	 * advances it again.
	 */
	public boolean notFiltered() {
		boolean nfltF = true;

		if (flt != null) {
			nfltF = flt.fltValue();
		}

		if (nfltF && content != null) {
			nfltF = content.fltCondition();
		}

		if (!nfltF && interview.isAutochangePBar()) {
			interview.pBarProperties().changeCurrent(1);
		}

		return nfltF;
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

	public void setPBar() {
		
		
	}
	
	/**
	 * A non-null primary entity is used even if its text trims to "", and the backup is only
	 * consulted when the primary is null; both results are trimmed, e.g. "  Hello " becomes
	 * "Hello".
	 */
	private static String getString(TextEntity text, TextEntity backup, boolean defLang) {
		String result;

		if (text != null) {
			if (defLang) {
				result = text.getDefString();
			}
			else {
				result = text.toString();
			}

			return result.trim();
		}
		
		if (backup == null) {
			return "";
		}
		
		if (defLang) {
			result = backup.getDefString();
		}
		else {
			result = backup.toString();
		}
		
		return result.trim();
	}

	public void shuffleLabels() {
		if (htmlLabels != null) {
			htmlLabels.shuffle();
		}
	}

	public void clear() {
		List<Question> qList = this.getQuestionList();
		for (Question q: qList) {
			q.clear();
		}
	}

	public boolean isVisited() {
		return visited;
	}

	public boolean isPostEditable() {
		List<Question> questions = this.getQuestionList();
		for (Question q: questions) {
			if (q.isPostEditable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The flag is pushed down to every question in the content.
	 */
	public void setVisited(boolean visited) {
		this.visited = visited;
		List<Question> questions = this.getQuestionList();
		for (Question q: questions) {
			q.setVisited(visited);
		}
	}

	public void init() {
		startDate = null;
	}

	public String getHTMLPreLabels(boolean defaultlang) {
		if (htmlPre == null) {
			return "";
		}
		
		return htmlPre.getText(defaultlang);
	}

	public void setHTMLPreLabels(String htmlPre) {
		this.htmlPre = interview.createTextEntity(name + "_htmlpre", htmlPre);
	}

	public String getHTMLPostLabels(boolean defaultlang) {
		if (htmlPost == null) {
			return "";
		}
		
		return htmlPost.getText(defaultlang);
	}

	public void setHTMLPostLabels(String htmlPost) {
		this.htmlPost = interview.createTextEntity(name + "_htmlpost", htmlPost);
	}

	public LabelGroup getHTMLLabels() {
		return htmlLabels;
	}

	public void setPBarValue(int value) {
		pbarCounter = value;
	}

	public List<Assertion> getAsserts() {
		return assertions;
	}

	public String getTemporaryNext() {
		return temporaryNext;
	}

	/**
	 * Jumps registered under this screen's name are dropped first; a null or empty target then
	 * only clears them and stores the value.
	 */
	public void setTemporaryNext(String temporaryNext) {
		interview().removeNextJumps(getName());
		if(!StringTools.nullOrEmpty(temporaryNext)){
			interview().addNextJump(new NextScreenJump(getName(), temporaryNext));
		}
		this.temporaryNext = temporaryNext;
	}
	
	/**
	 * Copies the render timestamp into the _timeoutts variable when viewing time is tracked.
	 */
	public void setTimeoutViewingTime(){
		if (interview.addViewingTime(name)) {
			Variable tsShow = interview.getVariable("_timeoutts");
			tsShow.setValue(new ValueHolder( ts_show));
		}		
	}
	
	public void setNotFlt() {
		if (content == null) {
			return;
		}

		content.setNotFlt();
	}

	/**
	 * The mode decides how the duration variable is updated: with a stored 4000 ms and a new 2500
	 * ms, first keeps 4000 (it writes only when the stored value is not above 0), last stores 2500
	 * and all stores 6500.
	 */
	public void setViewingTime(){
		if (interview.addViewingTime(name)) {
			NamedVariable viewingTime = interview.getVariable(Resources.getDurationVarName(name));
			long actTime = ts_show == 0 ? 0 : System.currentTimeMillis() - ts_show;
			
			if (interview.getViewingTimeMode() == OCCURENCE.first) {
				if (!(viewingTime.getValue().val > 0)) {
					viewingTime.setValue(new ValueHolder(actTime));
				}
			}
			else if (interview.getViewingTimeMode() == OCCURENCE.last){
				viewingTime.setValue(new ValueHolder(actTime));
			}
			else if (interview.getViewingTimeMode() == OCCURENCE.all){
				viewingTime.setValue(new ValueHolder(viewingTime.getValue().val + actTime));
			}
		}
	}
	
	public void getNotFilteredQuestionNames(Set<String> visibleQuestionNames) {
		if (content == null) {
			return;
		}
		content.getNotFilteredQuestionNames(visibleQuestionNames);
	}
	
	public void cleanData(Set<String> visibleQuestions) {
		if (content == null) {
			return;
		}
		content.cleanData(visibleQuestions);
	}
	
	public void getVarList(List<NamedVariable> varList) {
		if (content == null) {
			return;
		}
		
		content.getVarList(varList);
	}
	
	public void countQuestions(Map<String, NamedCounter> countMap) {
		if (content == null) {
			return;
		}

		content.countQuestions(countMap);	
	}

	public void performBackActionList() {
		interview.performGlobalScreenBackAction();
		if (content != null) {
			content.performBackActionList();
		}
		
		sendCatiNavigationEvent(false);
	}
	
	/**
	 * The progress bar is set to the captured counter plus one before the global and content
	 * continue actions run, followed by a CATI exit event.
	 */
	public void performContinueActionList() {
		pbar.setCurrent(pbarCounter + 1);
		interview.performGlobalScreenContinueAction();
		if (content != null) {
			content.performContinueActionList();
		}
		
		sendCatiNavigationEvent(false);
	}
	
	public void sendCatiNavigationEvent(boolean enter){
		sendCatiNavigationEvent(null, enter);
	}
	
	/**
	 * Only active in web CATI mode; a failed send is logged, not thrown.
	 */
	public void sendCatiNavigationEvent(String timeoutScreenName, boolean enter){
		if (ConfigStuff.isWebCati() && !APIAccess.sendNavigationEvent(interview, timeoutScreenName, enter)){
			interview.writeErrorLog(String.format("CATIAPIAccess: Couldn't send screen %s event.", enter ? "enter" : "exit"));
		}
	}
	
	/**
	 * Resets the captured counter to 0 and the shared bar to position 1.
	 */
	public void clearPBar() {
		setPBarValue(0);
		pbar.setCurrent(1);
	}

	public void postInvalidMessage(AssertionResult msg, PrintWriter pw) throws Exception {
		
	}

	public InterviewDocument interview() {
		return interview;
	}

	public void triggerBack(PrintWriter out, RequestParams params, QServletRequest request) throws Exception{
		
	}

	/**
	 * Each forward submit is counted on the screen and its unfiltered questions.
	 */
	public void triggerNext(PrintWriter out, RequestParams params, QServletRequest request) throws Exception {
		incSubmits();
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

	public int getPBarValue() {
		return pbarCounter;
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
	 * Null entity or list is skipped; the entity's position records the screen name and its
	 * 1-based index in the list.
	 */
	protected void add (TextEntity entity, List<TextEntity> list) {
		if (entity == null) {
			return;
		}

		if (list == null) {
			return;
		}
		
		list.add(entity);
		entity.setPosition(new TextEntityPosition(name, list.size ()));
	}
	
	/**
	 * Collects entities in a fixed order: screen texts, question texts, HTML pre, labels, HTML
	 * post, assertion messages, then css, javascript and json. With only pre helptext and qtext
	 * set they get positions 1 and 2, and the first question's first entity gets position 3 with
	 * question index 1.
	 */
	public List<TextEntity> getTextEntities () {
		List<TextEntity> entities = new LinkedList<TextEntity>();
		
		add(preHelptext, entities);
		add(preInterviewerHelptext, entities);
		add(qtext, entities);
		add(postInterviewerHelptext, entities);
		add(postHelptext, entities);
		List<Question> question = getQuestionList ();
		for (Question q: question) {
			List<TextEntity> tlist = q.getTextEntities();
			int c = 0;
			for (TextEntity entity: tlist) {
				add(entity, entities);
				entity.getPosition().setQuestion(q.getName());
				entity.getPosition().setQuestionIndex(++c);
			}
		}
		add(htmlPre, entities);
		if (htmlLabels != null) {
			for (TextEntity entity: htmlLabels.getTextEntities()) {
				add(entity, entities);
			}
		}
		add(htmlPost, entities);
		
		for (Assertion a: assertions) {
			add(a.getMsg(), entities);
		}
		
		add(css, entities);
		add(javascript, entities);
		add(json, entities);
		
		return entities;
	}

}
