/*
 * Wraps one Question as a screen element, passing data, validation, counting, reporting and action
 * calls to that question and building its HTML. Rendering follows a fixed order. init_show clears
 * isNotFlt. addToForm then sets it and writes the wrapper div, error text, pre-text, title,
 * subclass content from _addToForm, post-text and the question's CSS and JavaScript. addToHeader,
 * addToBody and captureData run their subclass hooks only while the flag is set, and captureData
 * also runs when forced. The display flags are read from the properties once, in the constructor.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.StringList;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.misc.StringTools;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.NamedCounter;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.assertions.AssertionResultEntity;
import quabedex.interview.helpers.QComponent;
import quabedex.interview.labelentities.LabelEntity;
import quabedex.interview.labelentities.LabelGroup;
import quabedex.interview.labelentities.ValueLabel;
import quabedex.interview.questions.LabeledQ;
import quabedex.interview.questions.Question;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;

/**
 * add question specific content
 */
@SuppressWarnings({"UnusedDeclaration"})
public abstract class HTMLQView extends HTMLQElement
{
	// in most cases: derive and implement _addToForm / _addToHeader

	protected boolean isNotFlt;
	// Set by addToForm before _addToForm runs and read by addTitle, so a subclass calling addTitle
	// elsewhere sees whatever the last addToForm left, or null before any render.
	protected String title;
	protected Question question;
	// Display settings captured in the constructor; addToForm rereads createInput and
	// showQuestionName from the properties instead of using these fields.
	protected boolean createInput,highlight,showQuestionName,writeTitle,writePreText,writePostText;

	public HTMLQView(Question question, HTMLProperties properties)
	{
		super(properties);
		this.question=question;

		createInput=properties.createInput(propertyVersion);
		highlight=properties.tableHighlight(propertyVersion);
		showQuestionName=properties.showQuestionName(propertyVersion);
		writeTitle=properties.writeTitle(propertyVersion);
		writePreText=properties.writePreText(propertyVersion);
		writePostText=properties.writePostText(propertyVersion);
	}

	@Override
	public void performPreAssertActBlk()
	{
		question.performPreAssertActionBlock();
	}

	public Question getQuestion()
	{
		return question;
	}

	@Override
	public void getQuestionList(List<Question> lst)
	{
		lst.add(question);
	}

	@Override
	public void getReportDefinition(List<JQuestion> lst)
	{
		lst.add(question.getReportDefinition());
	}

	@Override
	public void getReportData(List<JAnswer> lst)
	{
		question.getReportData(lst);
	}

	@Override
	public void getNotFilteredQuestionNames(Set<String> lst)
	{
		// The name is added only when the question's fltCondition is true.
		if (question.fltCondition()) lst.add(question.getName());
	}

	@Override
	public void cleanData(Set<String> skipQs)
	{
		// Questions named in skipQs keep their data; every other question is cleared.
		if (!skipQs.contains(question.getName()))
			question.clear();
	}

	@Override
	public void getVarList(List<NamedVariable> lst)
	{
		question.getVarList(lst);
	}

	@Override
	public void countQuestions(Map<String, NamedCounter> qcounter)
	{
		question.incCounter(qcounter);
	}

	@Override
	public void addComponents(LinkedList<QComponent> list)
	{
		question.addComponents(list);
	}

	@Override
	public void init_show(SCREENRENDERREASON screenrenderreason) throws Exception
	{
		// Reset so the header, body and capture hooks stay inactive until addToForm renders this
		// question on the current screen.
		isNotFlt=false;
		question.initShow(screenrenderreason);
	}

    // Writes the pre-helptexts, the title div and the post-helptexts, in that order, only when
    // inputs are created and writeTitle is set. Helptexts appear here only when the interview
    // places them at the title position and the matching show flag is on. Relies on addToForm
    // having set title before calling _addToForm.
    protected void addTitle(StringList lst, HTMLProperties hprops)
    {
	    // this method is called from derived classes

	    if (hprops.createInput(propertyVersion) && writeTitle) {

		    InterviewDocument inv=question.getInterview();

		    boolean showHelptext=inv.showHelptext();
			boolean showInterviewerHelptext=inv.showInterviewerHelptext();

			HELPTEXT_POSITION hPos=inv.getHelptextPosition();

		    if (hPos==HELPTEXT_POSITION.title) {
				// Null helptexts become empty strings, and trimming makes whitespace-only text
				// fail the emptiness checks below.
				String preHelptext=(getPreHelptext()==null) ? "" : getPreHelptext().toString().trim();
				String preInterviewerHelptext=(getPreInterviewerHelptext()==null) ? "" : getPreInterviewerHelptext().toString().trim();

				if (showHelptext && StringTools.notNullOrEmpty(preHelptext)) lst.add(HTMLTools.htmlSurroundWith(HTMLTools.HTMLTag.DIV,preHelptext,HTMLTools.CSSClass.QPREHELPTEXT,HTMLTools.CSSClass.QHELPTEXT));
				if (showInterviewerHelptext && StringTools.notNullOrEmpty(preInterviewerHelptext))lst.add(HTMLTools.htmlSurroundWith(HTMLTools.HTMLTag.DIV,preInterviewerHelptext,HTMLTools.CSSClass.QPREINTERVIEWERHELPTEXT,HTMLTools.CSSClass.QHELPTEXT));
			}

			if (StringTools.notNullOrEmpty(title)) lst.add(HTMLTools.htmlSurroundWith(HTMLTools.HTMLTag.DIV,title,HTMLTools.CSSClass.QTITLE));

		    if (inv.getHelptextPosition()==HELPTEXT_POSITION.title) {

				String postHelptext=(getPostHelptext()==null) ? "" : getPostHelptext().toString().trim();
				String postInterviewerHelptext=(getPostInterviewerHelptext()==null) ? "" : getPostInterviewerHelptext().toString().trim();

				if (showHelptext && StringTools.notNullOrEmpty(postHelptext)) lst.add(HTMLTools.htmlSurroundWith(HTMLTools.HTMLTag.DIV,postHelptext,HTMLTools.CSSClass.QPOSTHELPTEXT,HTMLTools.CSSClass.QHELPTEXT));
				if (showInterviewerHelptext && StringTools.notNullOrEmpty(postInterviewerHelptext)) lst.add(HTMLTools.htmlSurroundWith(HTMLTools.HTMLTag.DIV,postInterviewerHelptext,HTMLTools.CSSClass.QPOSTINTERVIEWERHELPTEXT,HTMLTools.CSSClass.QHELPTEXT));
			}
		}
    }

	@Override
	public boolean isRandom()
	{
		return question.isScreenRandom();
	}

	@Override
	public void isValid(AssertionResult ok, int assertType)
	{
		question.isValid(ok,assertType);
	}

	@Override
	public TextEntity getQText()
	{
		return question.getQText();
	}

	@Override
	public TextEntity getPreHelptext()
	{
		return question.getPreHelptext();
	}

	@Override
	public TextEntity getPostHelptext()
	{
		return question.getPostHelptext();
	}

	@Override
	public TextEntity getPreInterviewerHelptext()
	{
		return question.getPreInterviewerHelptext();
	}

	@Override
	public TextEntity getPostInterviewerHelptext()
	{
		return question.getPostInterviewerHelptext();
	}

	@Override
	public void initConditions(InterviewDocument inv)
	{
		question.initConditions();
	}

	@Override
	public boolean fltCondition()
	{
		return question.fltCondition();
	}

	@Override
	public void addToHeader(InterviewDocument inv, StringList page)
	{
		// The hook runs only after addToForm or setNotFlt has marked the question as shown.
		if (isNotFlt) _addToHeader(page);
	}

	// overridden by derived classes

	protected void _addToHeader(StringList page)
	{
	}

	@Override
	public void addToForm(StringList sbStr, AssertionResult ok, boolean forceCreateInput, InterviewDocument inv)
	{
		String qname=question.getName();

		// Marks the question as rendered so later header, body and capture calls run their hooks.
		isNotFlt=true;

		HTMLProperties hprops=(HTMLProperties)properties;
		String cssLayout=hprops.cssLayout(propertyVersion);
		// A missing layout class becomes empty so string concatenation never writes the text null
		// into the class attribute.
		if (cssLayout==null) cssLayout="";

		String qType=HTMLTools.getCSSQType(question);

		boolean show_qname=hprops.showQuestionName(propertyVersion);
		boolean create_input=hprops.createInput(propertyVersion);

		boolean hasErr=false;

		StringBuilder sbErrMsg=new StringBuilder();

		// Joins this question's assertion messages with <br>; for example, entities with messages
		// A and B give A<br>B. Without an AssertionResult no error is shown.
		if (ok!=null) {
			List<AssertionResultEntity> vals=ok.getEntityList(Assertion.OWNER_QUESTION,qname);

			hasErr=vals.size()>0;

			for (Iterator<AssertionResultEntity> v=vals.iterator(); v.hasNext(); ) {
				AssertionResultEntity entity=v.next();

				sbErrMsg.append(entity.msg);
				if (v.hasNext()) sbErrMsg.append("<br>");
			}
		}

		// The wrapper div carries the question name in its id, in a qname attribute and as a CSS
		// class. It is closed near the end under the same create_input condition.
		if (create_input) sbStr.add("<div id=\"qdiv_"+qname+"\" qname=\""+qname+"\" class=\""+cssLayout+" "+qType+" "+qname+"\">");

		if (show_qname) sbStr.add("  <div class=\""+HTMLTools.htmlGetClasses(HTMLTools.CSSClass.QNAME)+"\">"+question.getName()+"</div>");
		// In display-only mode, a labelled question lists its pre-labels, the text of each label
		// and its post-labels as plain strings.
		if (!create_input && question instanceof LabeledQ) {
			LabeledQ q=(LabeledQ)question;

			LabelGroup labels=q.getHTMLLabels();
			if (labels!=null) {
				String preLabelStr=q.getHTMLPreLabels(false);
				String postLabelStr=q.getHTMLPostLabels(false);

				StringList strs=new StringList();

				if (preLabelStr!=null) strs.add(preLabelStr);

				List<LabelEntity> vls=labels.getList(inv.ignoreFilter(),Integer.MAX_VALUE);

				for (LabelEntity labelEntity : vls) strs.add(labelEntity.text());
				if (postLabelStr!=null) strs.add(postLabelStr);

				sbStr.addStrings(strs);
			}
		}

		if (hasErr) {
			String errPreText=hprops.getErrorPreText(propertyVersion);
			// The @msg placeholder in the configured error text is replaced by the joined
			// messages; text without it is added unchanged.
			if (errPreText.contains("@msg")) errPreText=errPreText.replace("@msg",sbErrMsg.toString());
			sbStr.add(errPreText);
		}

		if (writePreText) {
			String qPreText=question.htmlPreText();
			if (qPreText!=null) sbStr.add(qPreText);
		}

		// Reset on every render so a question without a title does not keep an earlier one.
		title="";
		if (writeTitle) {
			TextEntity tt=question.getTitle();
			if (tt!=null) title=tt.toString();

			HTMLProperties qprops=(HTMLProperties)inv.screenProperties();
			// The screen-level pre- and post-text are added even when the question has no title,
			// so title is non-empty whenever either of them is.
			title=qprops.titlePreText(propertyVersion)+title+qprops.titlePostText(propertyVersion);
		}

		// Subclass content goes between the error pre-text and post-text, with hasErr passed on as
		// the missing flag.
		_addToForm(sbStr,hasErr,forceCreateInput,inv);

		if (hasErr) {
			String errPostText=hprops.getErrorPostText(propertyVersion);
			if (errPostText.contains("@msg")) errPostText=errPostText.replace("@msg",sbErrMsg.toString());

			sbStr.add(errPostText);
		}

		if (writePostText) {
			String qPostText=question.htmlPostText();
			if (qPostText!=null) sbStr.add(qPostText);
		}

		if (create_input) sbStr.add("</div>");

		// add question specific CSS (--> <style>) and js ( --> <script>)

		String str=question.css();
		// The question's CSS and JavaScript follow the closing div, outside the wrapper.
		if (str!=null) sbStr.add(str);

		str=question.javascript();
		if (str!=null) sbStr.add(str);
	}

	// overridden by derived classes

	protected void _addToForm(StringList sb, boolean missing, boolean forceCreateInput, InterviewDocument inv)
	{
	}

	@Override
	public boolean hasRandomContent()
	{
		return question.isScreenRandom();
	}

	@Override
	public void setNotFlt()
	{
		isNotFlt=true;
	}

	@Override
	public void addToBody(InterviewDocument inv, StringList page)
	{
		if (isNotFlt) _addToBody(inv,page);
	}

	// overridden by derived classes

	protected void _addToBody(InterviewDocument inv, StringList page)
	{
	}

	@Override
	public void captureData(RequestParams params, InterviewDocument inv, boolean forceEnterData)
	{
		// forceEnterData lets data be read for a question that was not rendered on this screen.
		if (isNotFlt || forceEnterData) _captureData(params,inv);
	}

	protected void _captureData(RequestParams params, InterviewDocument inv)
	{
	}

	@Override
	public String getSortId()
	{
		if (question==null) return null;
		return question.getSortId();
	}

	@Override
	public void performBackActionList()
	{
		question.performBackActionBlock();
	}

	@Override
	public void performContinueActionList()
	{
		question.performContinueActionBlock();
	}

	@Deprecated
	public void captureOpenData(RequestParams params, LabelGroup vlg, String qname, InterviewDocument inv)
	{
		// Casts the question to LabeledQ. For each label with an input field, stores the request
		// value named by that label's open name under the label's code, with a missing parameter
		// stored as an empty string.
		LabeledQ q=(LabeledQ)question;

		for (ValueLabel label : vlg.getValueLabelList()) {
			int code=label.code();
			if (label.hasInputField()) {
				String openName=q.getOpenName(code);
				String s=params.getValue(openName);
				if (s==null) s="";

				q.setOpenData(code,s);
			}
		}
	}

	public String getLabelText(ValueLabel label, int size, boolean useSpan, String openFldAdd)
	{
		String pre="",post="";
		if (useSpan) {
			pre="<span class=\"vltext\">";
			post="</span>";
		}
		// With useSpan the label text is wrapped in a vltext span; labels with an input field get
		// a text input appended after it.
		String labelText=pre+label.text()+post;

		if (label.hasInputField()) {
			String openName=question.getOpenName(label.code());

			InterviewDocument inv=question.getInterview();
			Variable v=inv.getVariable(openName);
			// A missing variable gives an empty value.
			String value=(v!=null) ? v.getText() : "";
			// escape the stored text for use inside the value attribute
			if (value!=null) value=value.replace("&","&amp;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;");
			// & is replaced first so the entities added for quotes and angle brackets are not
			// escaped twice; for example, a"b<c is written as a&quot;b&lt;c.
			labelText+="<input type=\"text\" name=\""+openName+"\" size=\""+size+"\" value=\""+value+"\" "+openFldAdd+">";
		}

		return labelText;
	}

	public void addLabelOpenInitJs(StringList res)
	{
		// Only labelled questions with at least one open variable produce script.
		if (!(question instanceof LabeledQ)) return;

		LabeledQ q=(LabeledQ)question;
		List<NamedVariable> openVars=q.getOpenVars();
		if (openVars==null || openVars.isEmpty()) return;

		for (NamedVariable v : openVars) {
			 // escape backslashes, quotes, line breaks and '<' for the single-quoted JS string
			 String text=v.getText().replace("\\","\\\\").replace("'","\\'").replaceAll("\"","\\\\\\\"")
					 .replace("\r","\\r").replace("\n","\\n").replace("\u2028","\\u2028").replace("\u2029","\\u2029").replace("<","\\x3C");
			 // Emits one jQuery statement per open variable, setting the input with the variable's
			 // name. Backslashes were escaped first so the ones added for quotes and line breaks
			 // are not doubled; for example, it's becomes it\'s.
			 res.add("$('input[name="+v.getName()+"]').val('"+text+"');");
		}
	}

	public String jsTryCatch(String script)
	{
		// Any exception thrown by the script is caught and ignored, so it does not propagate
		// beyond this block.
		return "try { "+script+" } catch(e) { }";
	}
}
