package quabedex.html.qview;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.ApplicationContext;
import quabedex.base.NamedObject;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.TextEntityPosition;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.base.misc.StringTools;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.qview.graphical.HTMLGDefault;
import quabedex.html.server.QServletRequest;
import quabedex.html.server.RequestParams;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.assertions.AssertionResultEntity;
import quabedex.interview.conditions.FilterConditionNode;
import quabedex.interview.helpers.QComponent;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreen;
import quabedex.interview.screens.QScreenProperties;
import quabedex.interview.textentities.SimpleString;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.TextElement;
import quabedex.tokenizer.tokens.Token;

/**
 * QScreen implementation for HTML interviews.
 */
public class HTMLQScreen extends QScreen {

	private static final String formOpen = "<form action=\"SurveyServlet\" enctype=\"multipart/form-data\" onsubmit=\"return QDot.preSubmit();\" method=\"POST\" name=\"test\" novalidate>";
	private static final String yOffset = "jQuery(document).ready(function(){jQuery(window).scroll(function(){jQuery(\"#yOffset\").val(window.pageYOffset);});";
	private static final String feedbackTpl = "<div id='gess-q-feedback-button' send='%s' cancel='%s' title='%s'></div>";
	
	private boolean writeQText;
	private boolean continueButton;
	private TextEntity continueButtonText;
	private boolean backButton;
	private TextEntity backButtonText;
	private boolean cancelButton;
	private TextEntity cancelButtonText;
	private ApplicationContext appContext;
	
	private FilterConditionNode cntCnd; // if not null, submit button will be displayed only if condition evaluates to true.
	private FilterConditionNode backCnd; // like above, for back button
	private FilterConditionNode cancelCnd; // like above, for cancel button
	
	/**
	 * Constructor for a QScreen rendering a single question
	 * 
	 * @param question question which should be rendered (may be null)
	 * @param document interview document the screen belongs to
	 */
	public HTMLQScreen(Question question, InterviewDocument document) {
		
		super(question, document);
		appContext = document.getApplicationContext();
		
		// Without a question, _init is skipped. The button flags then stay false and their text
		// entities and conditions stay null.
		if (question != null) _init();

	}
	
	
	/**
	 * Constructor from a query function used to specify a (multiscreen) question 
	 * 
	 * @param name name of the question node which defines the screen
	 * @param t template of the screen
	 * @param theStringExpr tokens used to specify the screen
	 * @param functionargs map of questions belonging to the screen
	 * @param interview interview document the screen belongs to
	 * @param restype resource access
	 * @param properties global properties which apply to the screen
	 */
	public HTMLQScreen(String name, QTemplate t, Token[] theStringExpr, Map<String,Question> functionargs,
			InterviewDocument interview, IResourceAccess restype, QScreenProperties properties) {
		super(name, t, theStringExpr, functionargs, interview, properties);
		_init();
	}
	
	/**
	 * Initialization; creates textentities which contain the text for continue-, back- and cancel buttons
	 * Is called by one of the Constructors
	 */
	private void _init() {
		writeQText = properties.writeQText(propertyVersion);
		continueButton = properties.continueButton(propertyVersion);
		backButton =  properties.backButton(propertyVersion);
		cancelButton = properties.cancelButton(propertyVersion);
		// Text entity names derive from the screen name, so a screen "q1" gets "q1_qscr_cont",
		// "q1_qscr_back" and "q1_qscr_cancel".
		continueButtonText = interview.getTextEntities().createTextEntity(name+"_qscr_cont",properties.continueButtonText(propertyVersion));
		backButtonText = interview.getTextEntities().createTextEntity(name+"_qscr_back",properties.backButtonText(propertyVersion));
		cancelButtonText = interview.getTextEntities().createTextEntity(name+"_qscr_cancel",properties.cancelButtonText(propertyVersion));
		
		//  check if buttons should be shown conditionally
		
		cntCnd = null;
		backCnd = null;
		cancelCnd = null;
		String s;

		// Button conditions are parsed and bound once per screen. A null condition means the
		// button is shown whenever it is enabled.
		if ((s = properties.continueButtonCnd(propertyVersion)) != null) (cntCnd = new FilterConditionNode(s)).init(interview);
		if ((s = properties.backButtonCnd(propertyVersion)) != null) (backCnd = new FilterConditionNode(s)).init(interview);
		if ((s = properties.cancelButtonCnd(propertyVersion)) != null) (cancelCnd = new FilterConditionNode(s)).init(interview);

	}
	
	
	@Override
	public void postInvalidMessage(AssertionResult ass, PrintWriter out) throws Exception {
		

		// A non-exit result re-renders the screen with its error messages. An exit result hands
		// the abort to the owner.
		if (ass.exit == false) {
			
			showQ(out, ass, SCREENRENDERREASON.error, null);
			
		} else {
			
			owner.abort(out,ass);
		}
		
	}
	
	/**
	 * Checks for exit command. If one was found, the interview is aborted via the owner
	 * @param out target print writer
	 * @return true if exit was triggered
	 * @throws Exception in case of i/o error
	 */
	private boolean hasExit(PrintWriter out)  throws Exception {
		// Builds an invalid, exiting result that carries the exit action code, then lets the owner
		// abort.
		Integer i;
		if (  (i = interview.getExitByAction()) != null) {
			
			// exit action
			AssertionResult ass = new AssertionResult();
			ass.code = i;
			ass.exit = true;
			ass.finishMessage = "";
			ass.setValid(false);
			ass.entities.add(new AssertionResultEntity("",Assertion.OWNER_ACTION,"exitAction"));
			owner.abort(out, ass);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void showQ(PrintWriter out, AssertionResult ass, SCREENRENDERREASON reason, ValueHolder cancelCode) throws Exception {
	

		// check for exit request


		if (hasExit(out)) return;
		
		super.showQ(out,ass,reason,cancelCode);
		
		// Checked a second time because super.showQ can itself set an exit action. In that case
		// the interview is aborted and no screen HTML is written.
		if (hasExit(out)) return; // perhaps the question made a trigger or exit happened in showQ
		
		String action;
		boolean writeClient = false;
		boolean noBack = false;
		boolean noCancel = false;
		
		// Work on a local copy so that cobrowse can blank the form tag for this call only. The
		// shared constant stays unchanged.
		String tempFormOpen = formOpen;
		switch (reason) {
				
			case postedit:
				action = "postedit";
				writeClient = true;
				// don't want these buttons during postedit
				noBack = true;
				noCancel = true;
				break;
				
			case cobrowse:
				action = "next";
				// With an empty form-open string no form element is started, so nothing on the
				// rendered page can post back.
				tempFormOpen = ""; // no submits allowed in cobrowse mode
				break;
				
			default:
				action = "next";
		}
		
		HTMLProperties prop = properties;
		HTMLTemplate htmlTpl = prop.template();
		
		// create replacement map
		
		HashMap<String,DataEntity> replaceMap = new HashMap<String,DataEntity>();
		
		DataEntity e;
		
		// write header
		
		
		e = new DataEntity("@form","");
		StringList str = new StringList();		
		
		// Is the feedback button needed in this qscreen? Only in the web program's pages (its frame): the build
		// type is ANDROID for the web program and the app alike, and the app shows no feedback button.
		if (interview.feedback() && interview.getMainframe() instanceof HTMLMainFrame) {		
			str.add(String.format(feedbackTpl, 
				Resources.getResourceString("TXT_SEND"), 
				Resources.getResourceString("TXT_CANCEL"),
				Resources.getResourceString("TXT_FEEDBACK_INFO")
			));
		}
		
		str.add(tempFormOpen);
		
		if (writeClient) {
			str.add("<input type=\"hidden\" name=\"client\" value=\"webcati\">");
		}
		str.add("<input type=\"hidden\" name=\"action\" value=\""+action+"\">");
		str.add("<input type=\"hidden\" name=\"qname\" value=\""+name+"\">");
		str.add("<input type=\"hidden\" name=\"survey\" value=\""+getSurveyName()+"\">");
		str.add("<input type=\"hidden\" name=\"respid\" value=\""+getRespID()+"\">");
		str.add("<input type=\"hidden\" name=\"lfd\" value=\""+getLfd()+"\">");
		// The interview's random ID goes out with every page. triggerNext and triggerBack compare
		// the posted "_rpass" value against it before they capture any data.
		str.add("<input type=\"hidden\" name=\"_rpass\" value=\""+interview.getRandomID()+"\">");
		str.add("<input type=\"hidden\" name=\"yOffset\" id=\"yOffset\" value=\""+getyOffset()+"\">");
		
		str.add("<input type=\"hidden\" id=\"_mode\" value=\""+interview.getMode()+"\">");
		// The interviewer field is written only in sample CAPI mode.
		if (interview.getSettings().getCapiMode() == CAPI_INTERVIEW_MODE.sample) {
			str.add("<input type=\"hidden\" id=\"_interviewer\" value=\""+interview.getInterviewer()+"\">");
		}
		str.add("<input type=\"hidden\" id=\"_language\" value=\""+String.join(" ",interview.getLanguagesLoaded())+"\">");
		
		e.setValue(str.toString());
		addTo(replaceMap,e);
		
		
		// template texts template1 .. template20
		
		for (int i=1;i<=20;i++) {
			// Expects variables template1 through template20 to exist as TextElement instances.
			e = new DataEntity("@tt"+i,((TextElement)interview.getVariable("template"+i)).getText());
			addTo(replaceMap,e);
		}
		
		// write help texts

		boolean showHelptext = interview.showHelptext();
		boolean showInterviewerText = interview.showInterviewerHelptext();
		HELPTEXT_POSITION helptextPosition = interview.getHelptextPosition();
		
		String preHelptext = getPreHelptext();
		String preInterviewerHelptext =  getPreInterviewerHelptext();
		String preInterviewerText = "";
		if (showHelptext && StringTools.notNullOrEmpty(preHelptext)) {
			preInterviewerText = preInterviewerText.concat(HTMLTools.htmlSurroundWith(HTMLTag.DIV, preHelptext, CSSClass.QPREHELPTEXT,CSSClass.QHELPTEXT));
		}
		if (showInterviewerText && StringTools.notNullOrEmpty(preInterviewerHelptext)) {
			preInterviewerText = preInterviewerText.concat(
					HTMLTools.htmlSurroundWith(HTMLTag.DIV, preInterviewerHelptext, CSSClass.QPREINTERVIEWERHELPTEXT,CSSClass.QHELPTEXT));
		}
		
		
		String postHelptext = getPostHelptext();
		String postInterviewerHelptext = getPostInterviewerHelptext();

		String postInterviewerText = "";
		
		if (showHelptext && StringTools.notNullOrEmpty(postHelptext)) {
			postInterviewerText = postInterviewerText.concat(
					HTMLTools.htmlSurroundWith(HTMLTag.DIV, postHelptext, CSSClass.QPOSTHELPTEXT, CSSClass.QHELPTEXT));	
		}
		
		if (showInterviewerText && StringTools.notNullOrEmpty(postInterviewerHelptext)) {
			postInterviewerText = postInterviewerText.concat(
					HTMLTools.htmlSurroundWith(HTMLTag.DIV, postInterviewerHelptext,CSSClass.QPOSTINTERVIEWERHELPTEXT, CSSClass.QHELPTEXT));
		}
		
		
		// Write question text

		if (writeQText) {
			String qText = getQText();
			
			if (qText == null) {
				qText = "";
			} else {
				qText = HTMLTools.htmlSurroundWith(HTMLTag.DIV, qText, CSSClass.QTEXT);
			}
			
			// With text positioning, help texts are merged around the question text. They are then
			// cleared so the template placeholders below stay empty.
			if (helptextPosition == HELPTEXT_POSITION.text) {
				qText = preInterviewerText.concat(qText).concat(postInterviewerText);
				preInterviewerText = "";
				postInterviewerText = "";
			}
			
			// The @qtext and @end_qtext pair is added only when there is text. An empty question
			// leaves both keys out of the map.
			if (!qText.isEmpty()) {
				e = new DataEntity("@qtext",qText);
				addTo(replaceMap, e);
				e = new DataEntity("@end_qtext","");
				addTo(replaceMap, e);
			}
			
		}
		
		// Each help-text pair is added only when its text is non-empty, mirroring the @qtext
		// handling.
		if (helptextPosition == HELPTEXT_POSITION.template) {
			
			if (!preInterviewerText.isEmpty()) {
				e = new DataEntity("@prehelptext",preInterviewerText);
				addTo(replaceMap, e);
				e = new DataEntity("@end_prehelptext","");
				addTo(replaceMap, e);
			}
			
			if (!postInterviewerText.isEmpty()) {
				e = new DataEntity("@posthelptext",postInterviewerText);
				addTo(replaceMap, e);
				e = new DataEntity("@end_posthelptext","");
				addTo(replaceMap, e);
			}
			
		}
		
		
		// write error messages
		
		boolean individualErrors = prop.individualErrors(propertyVersion);
		List<AssertionResultEntity> lst;
		
		if (ass != null) {
			
			if (individualErrors) {
				lst = ass.getEntityList(Assertion.OWNER_SCREEN, name);
			} else {
				lst = ass.getEntityList(Assertion.OWNER_ALL, name);
			}
			

			if (lst.size() > 0) {
				String errorHTML = "";
				
				Iterator<AssertionResultEntity> it = lst.iterator();
				while (it.hasNext()) {
					AssertionResultEntity ent = it.next();
					
					errorHTML = errorHTML.concat(HTMLTools.htmlSurroundWith(HTMLTag.DIV, ent.msg, CSSClass.QERROR));
					// Messages are separated by "<br>", with none after the last one.
					if (it.hasNext()) {
						errorHTML = errorHTML.concat("<br>");
					}
				}

				e = new DataEntity("@error",errorHTML);
				addTo(replaceMap,e);
				e = new DataEntity("@end_error","");
				addTo(replaceMap,e);
			}
		}

		// Must be read before ass is nulled below. The content still learns that errors occurred
		// even when their messages are suppressed.
		boolean hasErrors = ass != null;
		
		// Without individual errors, all messages were collected into @error above. Passing null
		// to addToForm stops them from being rendered a second time per element.
		if (!individualErrors) {
			ass = null; // error summary was written, so 
			//don't show individual error messages
		}
		
		
		// check for unvisited questions that clearly fail filter, uncheck value (if clear is set)
		if (this.content instanceof HTMLQContainer) {
			LinkedList<Question> qlist = new LinkedList<Question>();
			this.content.getQuestionList(qlist);
			// Questions whose filter fails were not asked. They are marked unvisited, and their
			// values are cleared only when the interview clears filtered questions.
			for (Question qtest : qlist) {
				if (!qtest.fltCondition()) {
					// filter does not pass, so question was not asked
					if (interview().clearFilteredQuestions()) qtest.clear();
					qtest.setVisited(false); // cancel this on all filtered questions
				}
				
			}
		}
		
		// write javascript, css and other header content (e.g. input fields)
		
		str = new StringList();
		
		// cancel code for finished screen
		if (reason == SCREENRENDERREASON.finished) {
			// A finish code is written only on the finished screen, and only when one was given.
			if (cancelCode != null) {
				str.add("<input type='hidden' name='qfinishcode' value='"+cancelCode+"'>");
			}
		}
		
		// show content
		((HTMLQElement)this.content).addToForm(str, ass, hasErrors, interview);
		
		if (css() != null) {
			str.add(css());
		}
		
		if (javascript() != null) {
			str.add(javascript());
		}
	
		// @input and @end_input are only added when something was written to the form.
		if (str.size() > 0) {
			e = new DataEntity("@input",str.toString());
			addTo(replaceMap, e);
			e = new DataEntity("@end_input","");
			addTo(replaceMap, e);
		}
		
		/*** construct javascript content (submit dot, keyboard/autocomplete activation, etc. ***/
		
		StringList jsString = new StringList();
		
		// initial javascript settings
		jsString.add(
				HTMLGDefault.getKeyboardInputJavascriptSettings(
						prop.getProperty(HTMLGDefault.KI_AUTO_COMPLETE,propertyVersion),
						prop.getProperty(HTMLGDefault.KI_AUTO_FOCUS,propertyVersion), 
						prop.getProperty(HTMLGDefault.KI_AUTO_CHECK,propertyVersion))
		);

		// html header content
		((HTMLQElement)this.content).addToHeader(interview, jsString);	
		
		// This string opens a jQuery ready handler and leaves it open. Every script line added
		// from here up to the closing "});" runs inside it. The keyboard settings and header
		// scripts added earlier run outside it.
		jsString.add(yOffset);
		
		if (reason == SCREENRENDERREASON.cobrowse) {
			// don't allow any interactions in cobrowse mode
			jsString.add("QDot.coBrowseInit();");
			// disable all inputs
			jsString.add("  $(\"*\").off(\"click mousedown mouseup mouseover keypress keydown keyup\").not('link').removeAttr('href');");
			jsString.add("  $(\"input, textarea\").attr(\"disabled\", \"disabled\");");
			
		} else {

		// activate keyboard, if wanted
		if (HTMLGDefault.keyboardInputIsActive(prop, propertyVersion)) {
			jsString.add("  keyboard.handleKeyBoardActivation();");
		}
		
		if (interview.keyboard()) {
			jsString.add("  QDot.keyboard.activate();");
		}
		
		if (interview.feedback()) {
			jsString.add("  QDot.feedback.init();");
		}
		
		if (interview.writeChangelog()) {
			jsString.add("  QDot.logger.changeLogger.start();");
		}
		
		} // of !cobrowse
		
		// Closes the ready handler opened by yOffset. It must stay the last line added to
		// jsString.
		jsString.add("});");
		
		// add js replacement
		
		e = new DataEntity("@javascript",jsString.toString());
		addTo(replaceMap, e);
		
		// write component headers
		
		
		
		LinkedList<QComponent> components = new LinkedList<QComponent>();

		this.content.addComponents(components);
		
		Set<String> swapSet = new HashSet<String>();
		
		str = new StringList();
		
		// Render general headers for any component that is relevant for QScreen
		
		for (QComponent qc : components) {
			// Components are deduplicated by name, so each general header is written once, at its
			// first occurrence.
			if (!swapSet.contains(qc.getName())) {
				swapSet.add(qc.getName());
				str.add(qc.getGeneralHeader());
			}
		}
		
		e = new DataEntity("@header",str.toString());
		addTo(replaceMap,e);
		
		e = new DataEntity("@body","");
		
		str = new StringList();
		
		((HTMLQElement)content).addToBody(interview, str);
		
		e.setValue(str.toString());
		addTo(replaceMap,e);
		
		// Reused by all three buttons. It is reset before each button is evaluated.
		boolean more; // set to true if the button is written
		String buttonHTML = null;
		
		
		// continue button
		if (continueButton) {
			
			more = false;
			
			// check if the continue button is activated, based on the button condition
			if (cntCnd == null||cntCnd.fltValue()) {
				// a configured button source replaces the default button
				String src = prop.continueButtonSrc(propertyVersion);
				// A configured button source replaces the default submit input entirely. The
				// default input uses the text entity's string form as its label.
				buttonHTML = StringTools.notNullOrEmpty(src) ? src : "<input type=submit name=\"qcontinue\" value=\""+continueButtonText+"\" id=\"continuebutton\">";
				more = true;
			}

			if (more) {
				e = new DataEntity("@submit",buttonHTML);
				addTo(replaceMap,e);
				e = new DataEntity("@end_submit","");
				addTo(replaceMap,e);
			}
		}
		
		if (backButton) {
			if (!noBack) {
				more = false;

				// check if the back button is activated, based on the button condition
				if (backCnd == null||backCnd.fltValue()) {
					String src = prop.backButtonSrc(propertyVersion);
					buttonHTML = StringTools.notNullOrEmpty(src) ? src : "<input type=submit name=\"qback\" value=\""+backButtonText+"\" id=\"backbutton\">";
					more = true;
				}

				if (more) {
					e = new DataEntity("@back",buttonHTML);
					addTo(replaceMap,e);
					e = new DataEntity("@end_back","");
					addTo(replaceMap,e);
				}
			}

		}
		
		if (cancelButton) {
			if (!noCancel) {
				more = false;
				
				// check if the cancel button is activated, based on the button condition
				if (cancelCnd == null||cancelCnd.fltValue()) {
					String cancelSelectHTML="";
					List<TextEntity> cancelMenu = prop.getCancelMenu(propertyVersion);
					
					String defaultCancels = "";
					if (cancelMenu != null) {
					
						// print cancel menu, if defined
						
						defaultCancels = prop.getCancelMenuDefault(propertyVersion);
						int i=1;
						// The default entry always gets value 99999. Defined reasons are numbered
						// from 1 in list order, so a menu of three reasons yields values 1, 2 and
						// 3.
						cancelSelectHTML = "<select name=\"cancelmenu\"><option value=\"99999\">"+defaultCancels;
						
						// print defined cancel reasons
						for (TextEntity tmp : cancelMenu) {
							cancelSelectHTML = cancelSelectHTML.concat("<option value=\""+i+"\">"+tmp.toString());
							i++;
						}
						cancelSelectHTML = cancelSelectHTML.concat("</select>");
					}
					
					String src = prop.cancelButtonSrc(propertyVersion);
					// The select menu, if any, is placed directly before the button inside the
					// same @cancel value.
					buttonHTML = cancelSelectHTML.concat(StringTools.notNullOrEmpty(src) ? src : "<input type=submit name=\"qcancel\" value=\""+cancelButtonText+"\" id=\"cancelbutton\">");
					more = true;
				}

				if (more) {
					e = new DataEntity("@cancel",buttonHTML);
					addTo(replaceMap,e);
					e = new DataEntity("@end_cancel","");
					addTo(replaceMap,e);
				}
			}
		}

		// progress bar width
		String pbarWidth;
		
		if (reason == SCREENRENDERREASON.finished) {
			// A finished screen always shows the full configured width. Otherwise the width is
			// pbarCounter times pbar.getDiv(), truncated to an int. For example, a counter of 3
			// with a divisor of 12.5 gives "37".
			pbarWidth = Integer.valueOf(prop.pBarWidth(propertyVersion)).toString();
		} else {
			pbar.setWidth(prop.pBarWidth(propertyVersion));
			pbarWidth = Integer.valueOf((int)(pbarCounter*pbar.getDiv())).toString();
		}
		e = new DataEntity("@pbar",pbarWidth);
		addTo(replaceMap,e);
		e = new DataEntity("@end_pbar","");
		addTo(replaceMap,e);
		
		// src
		if (src1 != null) {
			e = new DataEntity("@src1",addSrc(src1));
			addTo(replaceMap,e);
		}
		if (src2 != null) {
			e = new DataEntity("@src2",addSrc(src2));
			addTo(replaceMap,e);
		}
		if (src3 != null) {
			e = new DataEntity("@src3",addSrc(src3));
			addTo(replaceMap,e);
		}
		if (src4 != null) {
			e = new DataEntity("@src4",addSrc(src4));
			addTo(replaceMap,e);
		}
		
		// html labels
		if (htmlLabels != null) {
			
			str = new StringList();
			if (htmlPre != null) {
				str.add(htmlPre.toString());
			}
			
			for (LabelEntity ent : htmlLabels.getList(interview.ignoreFilter(), Integer.MAX_VALUE)) {
				str.add(ent.text());
			}
			
			if (htmlPost != null) {
				str.add(htmlPost.toString());
			}			
			
			e = new DataEntity("@htmllabels",str.toString());
			addTo(replaceMap,e);
			
		}
		
		// languages
		e = new DataEntity("@language",addLang());
		addTo(replaceMap,e);
		e = new DataEntity("@end_language","");
		addTo(replaceMap,e);
		
		e = new DataEntity("@surveyname",owner.getSurveyName());
		addTo(replaceMap,e);
		
		// make an empty field for other QTypes
		e = new DataEntity("@dummy","");
		addTo(replaceMap,e);
		
		StringList ht = htmlTpl.getStringList(replaceMap);
			
		// replace $surveyname, which was not replaced upon screen creation because it was not yet available
		HashMap<String,NamedObject> surveyNameList = new HashMap<String,NamedObject>();
		// The survey name is only known to the owner at render time, so $surveyname is replaced
		// after the template has been filled.
		surveyNameList.put("$surveyname", new NamedObject("$surveyname", new SimpleString(null, owner.getSurveyName())));
		
		ht.replace(surveyNameList).print(out);

	}
	
	
	/**
	 * Returns the html used to display the language selector
	 * @return the language selector html
	 */
	private String addLang() {
		String tmp;
		StringList ret = new StringList();
		HTMLProperties prop = properties;
		
		// One link is written per configured language, each preceded by "<br>", in the map's key
		// order.
		for (String lang : prop.getLanguages().keySet()) {
			tmp = "<br><a href=\"javascript:changeLanguage('"+lang+"')\">"+prop.getLanguages().get(lang)+"</a>";
			ret.add(tmp);
		}
		return ret.toString();
	}

	/**
	 * Returns the given html with the replace parameters substituted
	 * @param stl the strlist that contains the (unchanged) html
	 * @return the ready-to-use html
	 */
	private String addSrc(StringList stl) {
		
		StringList ret;
		
		// Replacement is skipped when there are no parameters, and the list is used as is.
		if (replaceParams.size() > 0) {
			ret = stl.replace(replaceParams);
		} else {
			ret = stl;
		}
		return ret.toString();
	}

	/**
	 * Checks if the given name of the request page matches that of the current screen.
	 * Important if the user uses the browsers back or forward button.
	 * @param pagename the value of the qname request parameter
	 * @param out output writer in case a wrong qname was submitted
	 * @param request the original servlet request
	 * @return returns true if qname is the same as the current screen name; false if not
	 * @throws Exception in case of i/o error
	 */
	private boolean checkScreenName(String pagename, PrintWriter out, QServletRequest request) throws Exception {
		// On a mismatch the current screen is shown again with the browser-navigation message
		// instead of processing the post. The caller gets false and does nothing further.
		boolean res = name.equals(pagename);
		if (res == false) {
			// show the screen again with a browser navigation message
			AssertionResult ass = new AssertionResult();
			ass.setValid(false);
			ass.exit = false;
			// exit is false, so postInvalidMessage re-renders this screen rather than aborting.
			ass.entities.add(new AssertionResultEntity(interview().getTextEntities().getBrowserNavMsg().getText(false),Assertion.OWNER_QUESTION,name));
			setViewingTime();
			postInvalidMessage(ass, out);
		}
		return res;
	}

	
	@Override
	public void setPBar() {
		pbar.setCurrent(pbarCounter);
	}
	
	@Override
	public void triggerNext(PrintWriter out, RequestParams params, QServletRequest request) throws Exception {
		// The superclass step and the progress update run before the screen name and random ID are
		// checked.
		super.triggerNext(out, params, request);
		setPBar();
		
		if (checkScreenName(params.getValue("qname"),out,request)) {
			
			String randomID = params.getValue("_rpass");
			// Data is captured and the interview proceeds only when the posted random ID matches.
			// A mismatch is logged and the writer is closed without a page.
			if (interview.getRandomID().equals(randomID)) {
				captureData(params);
				proceed(out,appContext,request);
			} else {
				appContext.println("\n-- random pass check failed --");
				try {
					out.close();
				} catch (Exception ex) {
					appContext.println(ex);
				}
			}
		}
	}
	
	
	@Override
	public void triggerBack(PrintWriter out, RequestParams params, QServletRequest request) throws Exception {
		
		
		if (checkScreenName(params.getValue("qname"),out,request)) {
			
			String randomID = params.getValue("_rpass");
			if (interview.getRandomID().equals(randomID)) {
				// Posted values are kept on back navigation only when saveOnBack is set.
				if (saveOnBack) captureData(params);
				back(out,request);
			} else {
				// A mismatch here is only logged and nothing is written to out.
				appContext.println("\n-- random check failed --");
			}
		}
	}
	
	
	@Override
	public List<TextEntityPosition> getTextEntityPositions() {

		// get positions from super class

		List<TextEntityPosition> positions = super.getTextEntityPositions();
		
		// add textentity containing cancel, back and continue button text
		
		add(cancelButtonText,positions,"",0);
		// Registers the button texts with the text-entity positions along with those from the
		// superclass.
		add(backButtonText,positions,"",0);
		add(continueButtonText,positions,"",0);
		
		// return results
		
		return positions;
	}

	
	
	/**
	 * Entries are keyed by DataEntity name. Adding a second entity with the same name replaces the
	 * first.
	 */
	private void addTo(HashMap<String, DataEntity> currentMap, DataEntity e) {
		currentMap.put(e.getName(), e);
	}

}
