package quabedex.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.assertions.AssertionResult;
import quabedex.base.enums.CONTAINER;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.misc.StringTools;
import quabedex.base.questions.Question;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.named.NamedVariable;
import quabedex.html.qview.HTMLQContainer;
import quabedex.html.qview.HTMLQView;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

/**
   Recursive implementation of all columns/rows in a screen.

 */

public class QContainer{

	protected LinkedList<QScreenElement> content=new LinkedList<QScreenElement>();
	protected LinkedList<QScreenElement> shuffled=new LinkedList<QScreenElement>();
	public static final int ROW=1;
	public static final int COLUMN=2;
	public static final int LEFT=ROW;
	public static final int CENTER=COLUMN;
	public static final int RIGHT=3;
	public static final int TOP=ROW;
	public static final int BOTTOM=3;

	private CONTAINER type;
        protected String sortId,sortSrcString;
        protected ISortableSource sortOrder;

	/**
	 *
	 *
	 * @param tokens token list of screen elements in column,row or start of screen
	 * @param questions hash map of available questions on screen (used for referencing)
	 * @param properties QuestionText properties for conversion
	 * @param screen the screen we're working on
	 * @param ac ApplicationContext for debugging reasons
	 * @param elementList questions contained in this list are skipped
	 * @param type the type of container
	 */
	public QContainer(Token[] tokens,Map<String,Question> questions,QScreenProperties properties,QScreen screen,ApplicationContext ac,ElementList elementList,CONTAINER type) {
		this.type = type;
		boolean covered = false;
		// continous ranged questionlist: e.g. a to d will render all questions between these two
		if (tokens.length == 3 && tokens[1].equalsIgnoreCase("to")) {
			if (questions.containsKey(tokens[0].getText()) && questions.containsKey(tokens[2].getText())) {
				// f2 turns true at whichever of the two names comes first in the iteration; f1
				// then stops the loop at the second, after it is added.
				boolean f1 = false, f2 = false;
				for (Question q : questions.values()) {
					f1 = q.getName().equals(tokens[0].getText()) || q.getName().equals(tokens[2].getText());
					if (!f2 && f1) {
						f2 = true;
						f1 = false;
					}
					if (f2) {
						content.add(q.getView());
						if (f1) {
							break;
						}
					}
				}
			} else
				ac.syntaxErrorOnDebug("Screen "+screen.getName()+": Invalid range of questions");
			// Set even when a name is unknown, so a range is never reparsed as single question
			// names.
			covered=true;
		}
		if (!covered) {
			for (int i = 0; i < tokens.length; i++) {
				if (tokens[i].equalsIgnoreCase("column")) {
					i++;
					if (this.type == CONTAINER.column && ac.debug())
						ac.syntaxError("Invalid screen. 'column()' as child of 'column()' is forbidden.");
					if (tokens[i].getType() == 4)
						content.add(ac.createQColumn(screen, ((TokenConductor) tokens[i]).getTokenArray(), questions, properties, screen, elementList));
				} else if (tokens[i].equalsIgnoreCase("row")) {
					i++;
					if (this.type == CONTAINER.row)
						ac.syntaxErrorOnDebug("Invalid screen. 'row()' as child of 'row()' is forbidden.");
					if (tokens[i].getType() == 4)
						content.add(ac.createQRow(screen, ((TokenConductor) tokens[i]).getTokenArray(), questions, properties, screen, elementList));
				} else if (tokens[i].equalsIgnoreCase("random")) {
					// 'random', 'sortorder' and 'sortid' modify the element added just before
					// them, so they must follow the row, column or question they belong to.
					if (content.isEmpty())
						ac.syntaxErrorOnDebug("Invalid screen. Missing row/column before 'random' attribute.");
					else
						content.getLast().setRandom(true);
				} else if (tokens[i].equalsIgnoreCase("sortorder")) {
					i++;
					// After the keyword an assignment token is expected, then the value; i ends on
					// the value so the loop continues after it.
					if (tokens[i].getType() == 8){
						i++;
						if (content.isEmpty())
							ac.syntaxErrorOnDebug("Invalid screen. Missing row/column before 'sortorder' attribute.");
						else
							content.getLast().setSortOrder(tokens[i].getText());
					} else
						ac.syntaxErrorOnDebug("Invalid screen. Syntax error at 'sortorder', missing '='.");
				} else if (tokens[i].equalsIgnoreCase("sortid")) {
					i++;
					if (tokens[i].getType() == 8){
						i++;
						if (content.isEmpty())
							ac.syntaxErrorOnDebug("Invalid screen. Missing row/column before 'sortid' attribute.");
						else
							content.getLast().setSortId(tokens[i].getText());
					} else
						ac.syntaxErrorOnDebug("Invalid screen. Syntax error at 'sortid', missing '='.");
				} else {
					// A plain name may be followed by a span token holding exactly one number; a
					// non-numeric or non-positive value gives span 0.
					String name=tokens[i].getText();
					int span = 0, li = i;
					if (tokens.length > i + 1 && tokens[i + 1].getType() == 5) {
						List<Token> tokl = ((TokenConductor) tokens[i + 1]).getTokens();
						if (tokl.size() == 1) {
							try {
								span = Integer.parseInt(tokl.get(0).getText());
								if (span <= 0)
									span = 0;
							} catch (NumberFormatException e) {
								span = 0;
							}
						} else {
							if (ac.debug())
								ac.syntaxError(String.format("Invalid screen syntax: %s%s.", tokens[i].getText(), tokens[i + 1].getText()));
						}
						// The span token is consumed even when it was malformed, so it is never
						// read as a question name.
						i++;
					}
					// Questions in elementList are skipped without a not-found error.
					if (!elementList.containsQuestion(name)) {
						Question q = questions.get(name);
						if (q == null)
							ac.syntaxErrorOnDebug("Element " + name + " in screen " + screen.getName() + " not found");
						else {
							// The span is always written, so 0 also replaces any earlier span on
							// the shared view.
							q.getView().setSpan(span);
							content.add(q.getView());
						}
					}
				}
			}
		}
       	// If debug is on, warn about empty rows and columns
		if(ac.debug())
			if(content.size()==0) ac.warning("Screen "+screen.getName()+": Empty row or column");
	}

	public LinkedList<QScreenElement> getElements() {
		return content;
	}

	public LinkedList<QScreenElement> getElements(boolean shuffled) {
		return shuffled ? this.shuffled : content;
	}

	public String getSortId() {
		return sortId;
	}

	public void setSortId(String sortId) {
		this.sortId = sortId;
	}

	public void setSortOrder(String src) {
		sortSrcString = src;
	}

	/**
	 * initialize all visibility conditions of this questions container
	 *
	 * @param idoc reference of interview document
	 */
	public void initConditions(InterviewDocument idoc){
		// Must run before init_show, since order() only sorts when sortOrder was resolved here.
		if(sortSrcString != null) sortOrder = idoc.getSortSrc(sortSrcString);
		HashSet<String> sortIdSet=new HashSet<String>();
		ApplicationContext ac=idoc.getApplicationContext();
		for (QScreenElement e : content) {
			String sid=e.getSortId();
			// Duplicate sortIds are reported only in debug mode; the element is still initialised.
			if(!StringTools.nullOrEmpty(sid))
				if(!sortIdSet.contains(sid)){
					sortIdSet.add(sid);
				} else if(ac.debug())
					ac.syntaxErrorOnDebug(String.format("Duplicate sortId [%s] in screen",sid));
			e.initConditions(idoc);
		}
	}

	/**
	 * execute action blocks in export section of content dummy elements
	 */
	public void performPreAssertActBlk(){
		for(QScreenElement e:content)
			e.performPreAssertActBlk();
	}

	/**
	 * call init_show of all child elements.
	 * Precondition: analyse and init Conditions have to be done.
	 *
	 * @throws Exception
	 */
	public void init_show(SCREENRENDERREASON reason) throws Exception{
		for (QScreenElement e : content ) {
			e.init_show(reason);
		}
		// Runs after the children, so nested containers are ready before this level is reordered;
		// without a sortOrder, shuffled keeps its previous value.
		order();
	}

	public void order(){
		if(sortOrder != null){
			shuffled=sortScreen(content, sortOrder);
		}
	}

	/**
	 * Returns the elements in the source's id order: ids with no matching element are skipped,
	 * elements whose sortId is not listed are left out. Example: sortIds a, b, c with order "c a"
	 * gives [c, a].
	 */
	public static LinkedList<QScreenElement> sortScreen(LinkedList<QScreenElement> content, ISortableSource sortOrder) {
		StringList order=sortOrder.getSortOrder();
		LinkedList<QScreenElement> shuffled = new LinkedList<>();
		// The list is read through its own cursor, so it is rewound before every pass.
		order.reset();
		while (order.hasNext()) {
			String nid = order.next();
			for (QScreenElement e : content) {
				// Only the first element with a given id is taken; an id listed twice adds that
				// element twice.
				if (e.getSortId() != null && e.getSortId().equals(nid)) {
					shuffled.add(e);
					break;
				}
			}
		}
		return shuffled;
	}

	/**
	 * return question text string of first element of this container
	 *
	 * @return text entity
	 */
	public TextEntity getQText(){
		// Text comes from the first element only; an empty container yields null.
		return content.isEmpty()?null:content.get(0).getQText();
	}

	/**
	 * return pre helptext string of first element of this container
	 *
	 * @return text entity
	 */
	public TextEntity getPreHelptext(){
		return content.isEmpty()?null:content.get(0).getPreHelptext();
	}

	/**
	 * return post helptext string of first element of this container
	 *
	 * @return text entity
	 */
	public TextEntity getPostHelptext(){
		return content.isEmpty()?null:content.get(0).getPostHelptext();
	}


	/**
	 * return pre interviewer helptext string of first element of this container
	 *
	 * @return text entity
	 */
	public TextEntity getPreInterviewerHelptext(){
		return content.isEmpty()?null:content.get(0).getPreInterviewerHelptext();
	}

	/**
	 * return post interviewer helptext string of first element of this container
	 *
	 * @return text entity
	 */
	public TextEntity getPostInterviewerHelptext(){
		return content.isEmpty()?null:content.get(0).getPostInterviewerHelptext();
	}

	/**
	 * validate all elements whose filter condition holds.
	 *
	 * @param result local flag for screen validation
	 */
	public void isValid(AssertionResult result,int language) {
		for (QScreenElement e : content)
			if(e.fltCondition())
				e.isValid(result,language);
	}

	/**
	 * request incoming data of all elements of this screen
	 *
	 * @param req RequestParams object
	 * @param doc clicker document
	 * @param admin true if admin mode
	 */
	public void captureData(RequestParams req,InterviewDocument doc,boolean admin){
		for(QScreenElement e:content)
			e.captureData(req,doc,admin);
	}

	/**
	 * execute the back action list of all elements on this screen
	 */
	public void performBackActionList(){
		for(QScreenElement e:content)
			e.performBackActionList();
	}

	/**
	 * execute the continue action list of each element
	 */
	public void performActionList(){
		for(QScreenElement e:content)
			e.performContinueActionList();
	}
	/**
	 * Extract the list of all recursive questions in the screen element.
	 *
	 * @param qlist output list for questions (this list will be appended)
	 */
	public void getQuestionList(List<Question> qlist){
		for(QScreenElement e:content)
			e.getQuestionList(qlist);
	}

	/**
	 * return a set of question names of questions which are not filtered by a special collector like an embedded clicker
	 *
	 * @param qList output var. All collected question names are added in this set
	 */
	public void getNotFilteredQuestionNames(Set<String> qList){
		for(QScreenElement e:content)
			e.getNotFilteredQuestionNames(qList);
	}

	/**
	 * clear data of all elements which are filtered
	 *
	 * @param qList set of names of all used questions (relevant for NamedVariables)
	 */
	public void cleanData(Set<String> qList){
		for(QScreenElement e:content)
			e.cleanData(qList);
	}

	/**
	 * Extract the list of all recursive variables in the screen element.
	 *
	 * @param vlist output list for variables (this list will be appended)
	 */
	public void getVarList(List<NamedVariable> vlist){
		for(QScreenElement e:content)
			e.getVarList(vlist);
	}

	/**
	 * Count used questions.
	 *
	 * @param cntmap map with categories as key and coresponding counters as value
	 */
	public void countQuestions(Map<String,NamedCounter> cntmap){
		for(QScreenElement e:content)
			e.countQuestions(cntmap);
	}

	public CONTAINER getType() {
		return type;
	}

	public void setType(CONTAINER type) {
		this.type = type;
	}

	public void getReportDefinition(List<JQuestion> qlist) {
		for(QScreenElement e:content)
			e.getReportDefinition(qlist);
	}

	public void getReportData(List<JAnswer> jans) {
		for(QScreenElement e:content)
			e.getReportData(jans);
	}

	public boolean hasRandomContent() {
		if(content==null)
			return false;
		for(QScreenElement element:content)
			if(element.hasRandomContent())
				return true;
		return false;
	}

	/**
	 * Random elements swap among the slots random elements hold, other elements keep their
	 * position. Example: A, B*, C, D* can become A, D*, C, B*.
	 */
	public void shuffle() {
		if(content==null)
			return;
		LinkedList<QScreenElement> random=new LinkedList<QScreenElement>();
		for(QScreenElement element:content){
			if(element.isRandom())
				random.add(element);
			// Nested containers shuffle their own children as well, independently of this level.
			if(element instanceof HTMLQContainer)
				element.shuffle();
		}
		Collections.shuffle(random);
		shuffled=new LinkedList<QScreenElement>();
		int rctr=0;
		for(QScreenElement element:content){
			if(element.isRandom())
				element=random.get(rctr++);
			shuffled.add(element);
		}
	}

	/**
	 * Produces the string setOrder reads back: question names separated by spaces, nested
	 * containers in parentheses, e.g. "q1 (q2 q3) q4".
	 */
	public String getOrder() {
		if(shuffled==null)
			return null;
		String order="";
		for(QScreenElement e:shuffled)
			if(e instanceof HTMLQContainer)
				order+=String.format(" (%s)",e.getOrder());
			else
				order+=String.format(" %s",((HTMLQView)e).getQuestion().getName());
		return order.trim();
	}

	public void setOrder(String order,InterviewDocument doc){
		if(StringTools.nullOrEmpty(order))
			return;
		Token tokens[]=Token.split(order);
		// The stored order must describe exactly the current elements; any mismatch logs an error
		// and keeps the previous order.
		if(tokens.length != content.size()){
			doc.writeErrorLog("Error while reading datafile: Couldn't assign content order (screen structure changed): "+order);
			return;
		}
		Map<String,QScreenElement> test=new HashMap<String, QScreenElement>();
		// Everything is checked before shuffled is replaced, so a failed restore never leaves a
		// partial order.
		for(int i=0;i<content.size();i++){
			//check if content matches to allocation
			if(content.get(i) instanceof HTMLQContainer && tokens[i].getType()==2){
				doc.writeErrorLog("Error while reading datafile: Couldn't assign content order (screen structure changed): "+order);
				return;
			}
			if(content.get(i) instanceof HTMLQView && tokens[i].getType()==4){
				doc.writeErrorLog("Error while reading datafile: Couldn't assign content order (screen structure changed): "+order);
				return;
			}
			if(tokens[i].getType()==2){
				String questionname=tokens[i].getText();
				QScreenElement el=findQView(questionname);
				if(el==null){
					doc.writeErrorLog("Error while reading datafile: Couldn't assign content order (question missing): "+order);
					return;
				}
				test.put(questionname, el);
			}
		}
		//try to assign new order
		shuffled=new LinkedList<QScreenElement>();
		for(int i=0;i<content.size();i++){
			QScreenElement el=content.get(i);
			// A container keeps its slot; only its inner order is restored, from the rebuilt token
			// string.
			if(el instanceof HTMLQContainer){
				shuffled.add(el);
				String corder=Token.getString(((TokenConductor)tokens[i]).getTokenArray());
				el.setOrder(corder,doc);
			} else
				shuffled.add(test.get(tokens[i].getText()));
		}
	}

	private QScreenElement findQView(String questionname) {
		if(content==null || StringTools.nullOrEmpty(questionname))
			return null;
		for(QScreenElement element:content)
			if(element instanceof HTMLQView && questionname.equals(((HTMLQView)element).getQuestion().getName()))
				return element;
		return null;
	}
}
