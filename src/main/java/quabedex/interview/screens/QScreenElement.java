package quabedex.interview.screens;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.ApplicationContext;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.html.server.RequestParams;
import quabedex.interview.InterviewDocument;
import quabedex.interview.NamedCounter;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.helpers.QComponent;
import quabedex.interview.questions.Question;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

public abstract class QScreenElement {

	protected boolean random;
	protected int span;
	/**
	 * The properties set this element last rendered with; shared with the screen, not owned by the
	 * element.
	 */
	protected QScreenProperties properties;	// the last used set of properties for this screen
	/**
	 * Version of the properties captured when this element took them, so callers can compare it
	 * with the current version of the properties.
	 */
	protected int propertyVersion;
	
	
	public QScreenElement(QScreenProperties properties) {
		this.properties=properties;
		// Snapshots the version at construction; later changes to the properties do not update
		// this value.
		propertyVersion=properties.getCurrentVersion();
	}
	
	/**
	 * Defaults keepdata to false, so only the parts required for the current version are taken.
	 */
	public void captureData(RequestParams post, InterviewDocument idoc){
		captureData(post, idoc, false);
	}
	
	
	public QScreenProperties getProperties() {
		return properties;
	}
	
	
	public int getPropertyVersion() {
		return propertyVersion;
	}
	
	
	public int getSpan() {
		return span;
	}

	public void setSpan(int span) {
		this.span = span;
	}

	public boolean isRandom() {
		return random;
	}

	public void setRandom(boolean b) {
		random = b;
	}
	

	/**
	 * Does nothing by default; elements that render components add them to the given list.
	 */
	public void addComponents(LinkedList<QComponent> components) {
		
	}
	
	/**
	 * The help-text and question-text getters return null by default, meaning the element has no
	 * such text.
	 */
	public TextEntity getPreHelptext() {
		return null;
	}
	
	public TextEntity getPostHelptext() {
		return null;
	}
	
	public TextEntity getPreInterviewerHelptext() {
		return null;
	}
	
	public TextEntity getPostInterviewerHelptext() {
		return null;
	}
	
	public TextEntity getQText() {
		return null;
	}
	
	/**
	  The QScreen prepares the data for resending.
	  Each Element represents a component.
	  The ElementData is the data to re-set the content.
	*/
	public void getReportData(List<JAnswer> target){
	    
	}

	
	/**
	 * Does nothing by default; elements that report questions append their definitions to the
	 * target.
	 */
	public void getReportDefinition(List<JQuestion> target){
	    
	}

	
	/** Default is to allow the element.
	   It is possible to create an empty screen.
	   This indicator can be used, e.g. for a filter screen,
	   to indicate that the screen will not be visible.
    */	
	public boolean fltCondition() {
	  	  
	  // Returns true, so a plain element is always shown unless a subclass filters it out.
	  return true;  	
	}
	
	
	/**
	 * Does nothing by default.
	 */
	public void setNotFlt(){
		
	}
	
	
	public abstract void init_show(SCREENRENDERREASON reason) throws Exception;

	public abstract void performPreAssertActBlk();
	
	/**
	 * Method for handling the question-specific continue actions
	 */
	public abstract void performContinueActionList();

	/**
	 * method for handling question-specific back-action
	 */
	public abstract void performBackActionList();

	
	
	public abstract void isValid(AssertionResult ar, int assertType);
	
	/**
     * integrates parameters
     * @param post The submitted data from the interviewer's browser
     * @param interviewDocument The interview-document holding all data
     * @param keepdata When true, all data will be taken; when false, only the parts required for the current version
     */
	public void captureData(RequestParams post, InterviewDocument interviewDocument, boolean keepdata) {
		
	}
	
	public abstract void countQuestions(Map<String, NamedCounter> names);
	
	//load all questions on this screen into the list
	public abstract void getQuestionList(List<Question> l);
	
	/**
	 * Call this method if you want to get all variables.
	 * @param varList All variables of the questions are added to this list. They may be duplicated.
	 */
	public abstract void getVarList(List<NamedVariable> varList);
	
	/**
	 * Adds the names of all questions on this element that are not filtered out.
	 */
	public abstract void getNotFilteredQuestionNames(Set<String> target);
	
	
	/**
	 * If data is to be filtered, this method is called, so that every variable
	 * not mentioned is deleted. This applies to sub-screens 
	 * @param keep All variables to be preserved.
	 */
	public abstract void cleanData(Set<String> keep);
	
	
	/**
	 * Is called when the language has changed and variables may have become visible
	 */
	public void languageChanged() {
		
	}
	
	
	/**
	 * Returns null by default.
	 */
	public Object getViewStuff(Token[] tl){
		return null;
	}
	
	
	/**
	 * @return True when the screen contains randomized content.
	 */
	public boolean hasRandomContent() {
		// False by default, so a plain element is never treated as randomized.
		return false;
	}
	
	
	/**
	 * The ordering and sorting hooks do nothing by default, and the getters return null, meaning
	 * no order or sort id.
	 */
	public void setOrder(String o, InterviewDocument idoc) {
		
	}
	

	public String getOrder() {
		return null;
	}
	
	
	public String getSortId() {
		return null;
	}
	
	public void setSortId(String id) {
		
	}
	
	
	public void setSortOrder(String order) {
		
	}
	
	/**
	 * Shuffles the elements
	 */
	public void shuffle(){
		
	}
	
	
	/**
	 * Does nothing by default.
	 */
	public void initConditions(InterviewDocument idoc) {
		
	}
	
	
	/**
	 * Sets a text content.
	 * @param text The text to set.
	 */
	public void setContent(String text, ApplicationContext ac) {
		
	}

}
