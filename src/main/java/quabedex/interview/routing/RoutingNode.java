/*
 * Builds and walks the routing tree of an interview, where each node is either a final node
 * wrapping one QScreen or a block whose children are other nodes. Block nodes are built from a
 * script line naming their content and then read the command lines that follow (sort order,
 * filter, action blocks, assertions, follow-up, presets). setPointers links a block's children
 * into a sibling chain (last/next, fc/lc) in randomOrder or sort-source order. perform walks
 * forward through that chain to the next screen that has unfiltered questions, proceed validates
 * the current node and moves on or climbs to the parent, and back/performBack walk the chain in
 * reverse. All nodes share the InterviewDocument reached through owner, which holds the current
 * screen, finish code, follow-up block and progress bar. initConditions must run before navigation
 * so that the sort source, filters, assertions and action blocks are ready.
 */
package quabedex.interview.routing;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.ApplicationContext;
import quabedex.base.MainFrame;
import quabedex.base.ParserTools;
import quabedex.base.Resources;
import quabedex.base.StringList;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.NODE_POSITIONING;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.filesystem.CountVar;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.interfaces.ISortableElement;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.json.reporting.JAbstractBlock;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JBlock;
import quabedex.base.json.reporting.JFinalBlock;
import quabedex.base.misc.ElementList;
import quabedex.base.misc.StringTools;
import quabedex.html.server.QServletRequest;
import quabedex.interview.DataEntity;
import quabedex.interview.InterviewDocument;
import quabedex.interview.NamedCounter;
import quabedex.interview.assertions.Assertion;
import quabedex.interview.assertions.AssertionResult;
import quabedex.interview.assertions.AssertionResultEntity;
import quabedex.interview.assertions.ConditionalAssertion;
import quabedex.interview.conditions.BlockConditionNode;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.helpers.QTemplate;
import quabedex.interview.helpers.SetFilter;
import quabedex.interview.qactions.QActionBlock;
import quabedex.interview.questions.Question;
import quabedex.interview.screens.QScreen;
import quabedex.interview.textentities.TextEntity;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

public class RoutingNode implements ISortableSource, ISortableElement {

	/**
	 * Node name; find, getSortSrc and setPath match on it, and the constructors use it as the key
	 * of the children map.
	 */
	private final String name;
	private final MainFrame owner;
	/**
	 * Set only by the first constructor; non-null for a final node and used whenever type is
	 * NT_FINAL.
	 */
	private QScreen myQScreen;
	/**
	 * For a final node this starts as the screen's sortID; a block can set it with the sortid
	 * command. getSortOrder and findNodeBySortID match children against it.
	 */
	private String sortID;
	private int type;
	/**
	 * Declared children in script order; randomOrder indexes into this array.
	 */
	private RoutingNode[] children;
	/**
	 * Condition parsed from the flt command, later merged with the enclosing set filters in
	 * initBlockFilter; null means the block is never filtered by itself.
	 */
	private ConditionNode blockFilter;
	private final LinkedList<Assertion> assertions;
	/**
	 * Created lazily by the first valid pre_setdata command; perform executes its entries in list
	 * order when entering forward.
	 */
	private LinkedList<PresetEntity> presetList;
	
	// Fixed: NODE is displayed in order as specified
	// Random: Same as Fixed except RoutingNode order is shuffled
	// Ordered: The order is specified via sortorder-command after all Nodes were added 
	//          and all sortIDs are known. In this case, the children are linked
	//          according to sortorder
	// Final: RoutingNode is a "final node" and has a single Screen
	//        contained in myQScreen.
	public static final int NT_FIXED = 1;
	public static final int NT_RANDOM = 2;
	public static final int NT_ORDERED = 3;
	public static final int NT_FINAL = 4;
	/**
	 * True only for nodes made by the block constructor.
	 */
	private boolean block;
	
	/**
	 * Per-block counter variable named "count_" plus the block name, registered with the document
	 * so scripts can read it.
	 */
	private CountVar countVar;
	/**
	 * Copy of the parent's counter taken when the node is entered or repositioned; proceed gives
	 * the next sibling this value plus one.
	 */
	private int countVal;
	/**
	 * Name of the sort source from "sortorder = X"; resolved to sortSrc only in initConditions.
	 */
	private String sortSrcString;
	/**
	 * Maps position to child index: randomOrder[i] is the index in children of the i-th node in
	 * the chain. It starts as the identity and is changed by shuffle, setOrder and appendNode.
	 */
	private int[] randomOrder;
	
	/**
	 * Action blocks from initactionblock, backactionblock and continueactionblock; init runs on
	 * entering the block, back when leaving it backwards, post before the parent proceeds after
	 * the last child.
	 */
	private QActionBlock init;
	private QActionBlock back;
	private QActionBlock post;
	
	/**
	 * Working head used while linkNode builds a chain; it is copied into fc on each link.
	 */
	private RoutingNode first;
	/**
	 * last and next are the previous and following sibling in the parent's current chain; fc and
	 * lc are the first and last linked child of this block.
	 */
	private RoutingNode last;
	private RoutingNode next;
	private RoutingNode fc;
	private RoutingNode lc;
	private RoutingNode parent;
	/**
	 * Supplies the ordered list of sortIDs for an NT_ORDERED block; set by initConditions from
	 * sortSrcString.
	 */
	private ISortableSource sortSrc;
	
	/**
	 * Text entity named "json." plus the node name, built from the json command and read by
	 * json(boolean).
	 */
	private TextEntity json;
	
	private static final String CMD_SORT_ORDER = "sortorder";
	private static final String CMD_SORT_ID = "sortid";
	private static final String CMD_RANDOM = "random";
	private static final String CMD_FLT = "flt";
	private static final String CMD_INIT_ACTION_BLOCK = "initactionblock";
	private static final String CMD_BACK_ACTION_BLOCK = "backactionblock";
	private static final String CMD_CONTINUE_ACTION_BLOCK = "continueactionblock";
	private static final String CMD_ASSERT = "assert";
	private static final String CMD_JSON = "json";
	private static final String CMD_FOLLOWUP = "followup";
	private static final String CMD_PRE_SET_DATA = "pre_setdata";
	private static final String CMD_IF = "if";
	/**
	 * Set by the followup command; the document's follow-up block is entered when an exit is
	 * requested from outside it.
	 */
	private boolean followUp;
	/**
	 * Name of the screen that was current when the follow-up block was entered, so back can return
	 * there.
	 */
	private String followUpPreviousScreen;
	/**
	 * Finish code saved on entering the follow-up block; reviveFinishcode restores it when moving
	 * inside the follow-up.
	 */
	private Double followUpInitialExitcode;
	
	/**
	 * Creates a final node for one screen and registers this node as the screen's owner so the
	 * screen can reach its routing node.
	 */
	public RoutingNode(String name, QScreen myQsc, MainFrame owner) {
		this.name = name;
		this.owner = owner;
		this.myQScreen = myQsc;
		if (myQScreen != null) {
			myQScreen.setOwner(this);
			this.sortID = myQScreen.sortID();
		}
		type = NT_FINAL;
		blockFilter = null;
		this.assertions = new LinkedList<>();
		presetList = null;
		sortSrcString = null;
		init();
	}

	/**
	 * Creates a block from the tokens of its definition line, then consumes the following command
	 * lines from the reader. Children are resolved by name through the shared children map,
	 * creating final nodes for questions as needed.
	 */
	public RoutingNode(String name, Token[] ta, InterviewDocument context, Map<String, RoutingNode> children,
			IQdotScriptReader in, MainFrame owner, ApplicationContext ctx, ElementList skipList) throws Exception {
		this.name = name;
		this.owner = owner;
		this.sortID = null;
		type = NT_FIXED;
		sortSrcString = null;
		presetList = null;
		
		assertions = new LinkedList<>();
		block = true;
		// Each block gets its own counter variable in the document; the name must be unique per
		// block.
		context.getVars().addVariable (countVar = new CountVar("count_" + this.name, context));
		
		// Questions, screens and blocks on the skip list are dropped before the children are
		// resolved.
		Token[] tb = handleBlacklist(ta, skipList);
		// A definition of exactly three tokens such as "q1 to q5" is a range of questions, taken
		// in question-list order from q1 through q5.
		if (tb.length == 3 && tb[1].equals("to")) {
			List<RoutingNode> rn2 = getRoutingNodesFromRange(tb, context, children);
			this.children = rn2.toArray(new RoutingNode[0]);
		} else {
			List<RoutingNode> rn3 = getRoutingNodes(tb, context, children);
			this.children = rn3.toArray(new RoutingNode[0]);
		}

		// The commands must follow the content line; parsing stops at the first line that is not a
		// block command.
		processCommands(name, context, in, ctx);
		initBlockFilter(context);

		// randomOrder is sized from children here, so it must run after the children are resolved.
		initRandomOrder(ctx);
		init();
	}

	/**
	 * Sets randomOrder to the identity, e.g. three children give {0, 1, 2}; an empty block only
	 * produces a debug warning.
	 */
	private void initRandomOrder(ApplicationContext ctx) {
		RoutingNode[] c;
		c = children;
		randomOrder = new int[c.length];
		if (c.length == 0) {
			ctx.warningOnDebug("block " + name + " is empty");
		}
		for (int i = 0; i < randomOrder.length; i++) {
			randomOrder[i] = i;
		}
	}

	/**
	 * Combines this block's filter with the set filters that are open in the document, so a block
	 * inside a set-filter section is hidden when the enclosing condition is false. The own filter
	 * is initialised first so it can be merged.
	 */
	private void initBlockFilter(InterviewDocument context) {
		LinkedList<SetFilter> sfStack = context.getSfStack();
		if (!sfStack.isEmpty()) {
			if (blockFilter != null) blockFilter.init(context);
			if (blockFilter != null) blockFilter.getTokenArrayAsString();
			blockFilter = SetFilter.getCondition(sfStack, blockFilter);
		}
	}
	
	public RoutingNode getParent() {
		return parent;
	}

	/**
	 * Resolves each token to a node: an existing block or node from the map is reused, otherwise a
	 * question with that name gets a new screen and final node that is also put in the map.
	 * Follow-up blocks are not added here; only a warning is issued. Unknown names report a syntax
	 * error in debug mode and are skipped.
	 */
	private List<RoutingNode> getRoutingNodes(Token[] tb, InterviewDocument context, Map<String, RoutingNode> children)
			throws Exception {
		RoutingNode rn;
		ApplicationContext ctx = context.getApplicationContext();
		boolean found, foundQ;
		List<RoutingNode> rn3 = new LinkedList<RoutingNode>();
		for (Token t : tb) {
			String curName = t.getText();
			found = false;
			foundQ = false;
			
			// check whether there is a block with the same name and if so, 
			// use the already existing node. 
			if ((rn = children.get(curName)) != null) {
				if (!rn.isFollowUp()) {
					rn3.add(rn);
				} else {
					ctx.warningOnDebug(String.format("Follow-Up block [%s] is added automatically at the end of your main block.", rn.getName()));
				}
				found = true;
			}
			
			// nope not found.
			if (!found) {
				// is there an existing question ?
				Question q = context.questionList().get(curName);
				if (q != null) {
					// yup, so create the screen and the node..
					QScreen sc = ctx.createQScreen(q, context);
					context.addScreen(sc);
					rn = new RoutingNode(q.getName(), sc, owner);
					children.put(rn.getName(), rn);
					rn3.add(rn);
					foundQ = true;
				}
				if (!foundQ) {
					ctx.syntaxErrorOnDebug("block/question " + curName + " not found!");
				}
			}

		}
		return rn3;
	}

	/**
	 * Walks all questions in the order of the question list and creates a screen and final node
	 * for each one from the first boundary name met through the second. Either boundary may come
	 * first in the list, since the range opens at whichever is seen first and closes at the other.
	 * If either name is not a question, a syntax error is reported and the result is empty.
	 */
	private LinkedList<RoutingNode> getRoutingNodesFromRange(Token[] tb, InterviewDocument context,
			Map<String, RoutingNode> children) throws Exception {
		
		RoutingNode rn;
		boolean found;
		Map q1 = context.questionList();
		LinkedList<RoutingNode> rn2 = new LinkedList<RoutingNode>();
		ApplicationContext ctx = context.getApplicationContext();
		if (q1.containsKey(tb[0].getText()) && q1.containsKey(tb[2].getText())) {
			String firstQName = tb[0].getText();
			String lastQName = tb[2].getText();
			boolean inRange = false;
			for (Question curQ : (Collection<Question>) q1.values()) {
				String curName = curQ.getName();
				found = (curName.equals(firstQName) || curName.equals(lastQName));
				// The opening boundary clears found so the loop does not break on the first
				// question of the range.
				if (!inRange && found) {
					found = false;
					inRange = true;
				}
				if (inRange) {
					QScreen sc = ctx.createQScreen(curQ, context);
					context.addScreen(sc);
					rn = new RoutingNode(curName, sc, owner);
					children.put(curName, rn);
					rn2.add(rn);
					if (found) {
						break;
					}
				}
			}
		} else {
			ctx.syntaxErrorOnDebug("invalid block content in block " + name);
		}
		
		return rn2;
	}

	/**
	 * Reads command lines until the reader is empty or a line is not recognised; that line is
	 * pushed back so the caller can parse it. A command with the right keyword but the wrong shape
	 * also counts as not found and ends the command section.
	 */
	private void processCommands(String blockName, InterviewDocument context, IQdotScriptReader in,
			ApplicationContext ctx) throws Exception {
		String val;
		boolean found;
		while (in.hasMore()) {
			found = false;
			Token[] p = in.getTokens().getTokenArray();
			if (p == null) continue;
			if (p.length > 0) {
				val = p[0].toLowerCase();
				switch (val) {
				case CMD_SORT_ORDER:
					QTemplate.Companion.checkForMultipleDefinitionOldVersionDoNotUse(ctx, val, sortSrcString);
					// Only the form "sortorder = name" is accepted; the block becomes NT_ORDERED.
					if (p.length == 3 && p[1].isAssign()) {
						type = NT_ORDERED;
						// the Sortorder object is to be found (as sortSrc) the moment
						// initConditions is called.
						sortSrcString = p[2].getText();
						found = true;
					}
					break;
				case CMD_SORT_ID:
					QTemplate.Companion.checkForMultipleDefinitionOldVersionDoNotUse(ctx, val, sortID);
					if (p.length == 3 && p[1].isAssign()) {
						this.sortID = p[2].getText();
						found = true;
					}
					break;
				case CMD_RANDOM:
					if (p.length == 1) {
						type = NT_RANDOM;
						found = true;
					}
					break;
				case CMD_FLT:
					
					// In set-filter-only documents a block filter is an error; the line is still
					// consumed.
					if (context.isSetFilterOnly()) {
						ctx.syntaxErrorOnDebug(
								"block " + blockName + ": " + Resources.getResourceString("ERR_SETFILTERONLY"));
						found = true;
						break;
					}
					
					QTemplate.Companion.checkForMultipleDefinitionOldVersionDoNotUse(ctx, val, blockFilter);
					// Needs at least the keyword plus a condition of two or more tokens; the whole
					// token array is handed to BlockConditionNode.
					if (p.length > 2) {
						if (ctx.debug() && blockFilter != null) {
							ctx.syntaxError("block " + blockName + ": multiple filters not allowed");
						}
						blockFilter = new BlockConditionNode(p);
						found = true;
					}
					break;
				case CMD_INIT_ACTION_BLOCK:
					QTemplate.Companion.checkForMultipleDefinitionOldVersionDoNotUse(ctx, val, init);
					init = QActionBlock.parseActionBlock(p, context);
					if (init != null) {
						found = true;
					}
					break;
				case CMD_BACK_ACTION_BLOCK:
					QTemplate.Companion.checkForMultipleDefinitionOldVersionDoNotUse(ctx, val, back);
					back = QActionBlock.parseActionBlock(p, context);
					if (back != null) {
						found = true;
					}
					break;
				case CMD_CONTINUE_ACTION_BLOCK:
					QTemplate.Companion.checkForMultipleDefinitionOldVersionDoNotUse(ctx, val, post);
					post = QActionBlock.parseActionBlock(p, context);
					if (post != null) {
						found = true;
					}
					break;
				case CMD_ASSERT:
					if (p.length > 2) {
						// Category names count up per block, e.g. the third assertion of block
						// "b1" gets "b1_bassert_2".
						String condCategory = name + "_bassert_" + assertions.size();
						Token[] tb = Token.copyRight(p, 0);
						assertions.add(new Assertion(condCategory, tb, context, Assertion.OWNER_BLOCK, name, Assertion.TYPE_STANDARD));
						found = true;
					}
					break;
				case CMD_IF:
					// Conditional form where the third token is "assert", with more than four
					// tokens in total; the whole line goes to ConditionalAssertion.
					if (p.length > 4) {
					String condCategory = name + "_bassert_" + assertions.size();
					if (p[2].toLowerCase().equals(CMD_ASSERT)) {
						assertions.add(new ConditionalAssertion(condCategory, p, context, Assertion.OWNER_BLOCK, name, Assertion.TYPE_STANDARD));
						found = true;
					}
					}
					break;
				case CMD_JSON:
					QTemplate.Companion.checkForMultipleDefinitionOldVersionDoNotUse(ctx, val, json);
					String code = ParserTools.getStringParam(p, ctx);
					if (code != null) {
						json = context.getTextEntities().createTextEntity("json." + getName(), code);
						json.setToLrs(false);
					}
					// The content is parsed as a JSON map only to warn about invalid syntax; the
					// entity is kept and the line counts as handled either way.
					try {
						StringTools.fromJson(code, Map.class);
					}
					catch (Exception e) {
						ctx.warningOnDebug("Invalid Json content: " + code);
					}
					found = true;
					break;
				case CMD_FOLLOWUP:
					if (p.length == 1) {
						followUp = true;
						found = true;
					}
					break;
				case CMD_PRE_SET_DATA:
					// Expects "pre_setdata (variable, value)" with exactly two parameters; if the
					// variable is unknown the line is not consumed.
					if (p.length == 2 && p[1].isParentheses()) {
						Token[] parms = p[1].toArray();
						if (parms.length == 2) {
							if (presetList == null) {
								presetList = new LinkedList<>();
							}
							NamedVariable v = context.getVariable(parms[0].getText());
							if (v != null) {
								presetList.add(new PresetEntity(v, parms[1].getText()));
								found = true;
							}
						}
					}
					break;
				}
			}
			if (!found) {
				// not a block command: hand the line back to the reader
				in.pushback();
				break;
			}
		}
	}

	/**
	 * Returns the input array itself when the skip list is empty, otherwise a new array without
	 * skipped names.
	 */
	private Token[] handleBlacklist(Token[] ta, ElementList skipList) {
		// no filter => return content
		if (skipList.isEmpty()) return ta;
		
		// blacklist filter. throw out
		// all tokens naming a question, screen or block
		// that is in the filter list.
		List<Token> tokens = new LinkedList<>();
		for (Token t : ta) {
			String tt = t.getText();
			if (!skipList.containsQuestion(tt) 
					&& !skipList.containsScreen(tt) 
					&& !skipList.containsBlock(tt)) {
				tokens.add(t);
			}
		}
		
		return tokens.toArray (new Token[0]);
	}

	/**
	 * Adds a child at the end of both arrays; the new child's index goes to the last position,
	 * e.g. randomOrder {1, 0} becomes {1, 0, 2}. The chain is not relinked until setPointers runs.
	 */
	public void appendNode(RoutingNode rn) {
		RoutingNode r[];
		r = children;
		children = new RoutingNode[r.length + 1];
		System.arraycopy(r, 0, children, 0, r.length);
		children[r.length] = rn;

		int ro[] = randomOrder;
		randomOrder = new int[ro.length + 1];
		System.arraycopy(ro, 0, randomOrder, 0, ro.length);
		randomOrder[ro.length] = ro.length;
	}

	/**
	 * Clears the sibling and parent links; they are rebuilt by setPointers on the parent.
	 */
	public void init() {
		last = next = parent = null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public StringList getSortOrder() {
		StringList order = new StringList();
		RoutingNode r;
		String ss;
		Set<String> s = new HashSet<String> ();
		for (int i : randomOrder) {
			r = children[i];
			ss = r.sortID;
			if (StringTools.notNullOrEmpty(ss) ) {
				if (s.contains(ss)) {
					getInterviewDocument().writeLog(LOGLEVEL.ERROR, String.format("Duplicate value [%s] in sortorder at node [%s]", ss, name));
				}
				else {
					s.add(ss);
					order.add(ss);
				}
			}
		}
		return order;
	}
	
	@Override
	public String getSortID() {
		return this.sortID;
	}

	/**
	 * Records the shuffled order of every random block in the subtree as a data entity with
	 * 1-based positions separated by spaces, e.g. randomOrder {2, 0, 1} gives "3 1 2"; setOrder
	 * reads this format back.
	 */
	public void addOrder(LinkedList<DataEntity> d) {
		if (type == NT_RANDOM) {
			StringBuilder order = new StringBuilder();
			int l = randomOrder.length;
			for (int i = 0; i < l; i++) {
				order.append(randomOrder[i] + 1);
				if (i < l - 1)
					order.append(" ");
			}
			d.add(new DataEntity(name, order.toString()));
		}
		if (type != NT_FINAL) {
			RoutingNode[] r = children;
			for (RoutingNode r1 : r) {
				if (r1 != null)
					r1.addOrder(d);
			}
		}
	}

	@Override
	public String toString() {
		return name + " (Block, " + getTypeString() + ")";
	}
	
	public boolean isFinal() {
		return type == NT_FINAL;
	}

	public boolean isNotFinal() {
		return !isFinal();
	}
	
	public boolean isFollowUp() {
		return this.followUp;
	}

	/**
	 * Non-follow-up nodes always report 0; for the follow-up block the saved value may be null.
	 */
	public Double getInitialExitcode() {
		if (isFollowUp()) {
			return this.followUpInitialExitcode;
		}
		return 0d;
	}
	
	/**
	 * Ignored unless this node is the follow-up block.
	 */
	public void setDefCmplExitcode (double dc) {
		if (isFollowUp()) {
			followUpInitialExitcode=dc;
		}
	}
	
	public String getFollowUpPreviousScreen() {
		return followUpPreviousScreen;
	}

	public void setFollowUpPreviousScreen(String followUpPreviousScreen) {
		this.followUpPreviousScreen = followUpPreviousScreen;
	}
	
	public boolean isBlock() {
		return this.block;
	}
	
	public String getTypeString() {
		String typeString = "";
		switch (type) {
		case NT_FIXED:
			typeString = "fixed";
			break;
		case NT_RANDOM:
			typeString = "random";
			break;
		case NT_ORDERED:
			typeString = "ordered";
			break;
		case NT_FINAL:
			typeString = "final";
			break;
		}
		return typeString;
	}
	
	/**
	 * Final nodes map to unspecified, since the switch has no case for NT_FINAL.
	 */
	public NODE_POSITIONING getNodePositioning () {
		NODE_POSITIONING _positioning = NODE_POSITIONING.unspecified;
		switch (type) {
		case NT_FIXED:
			_positioning = NODE_POSITIONING.fixed;
			break;
		case NT_RANDOM:
			_positioning = NODE_POSITIONING.random;
			break;
		case NT_ORDERED:
			_positioning = NODE_POSITIONING.sorted;
			break;
		}
		return _positioning;
	}

	/**
	 * Reshuffles random blocks bottom-up, children first. temp holds the still unused indices in
	 * its first length-i slots; each step picks one at random and moves the last unused index into
	 * the freed slot. Example with three children: pick 1 from {0,1,2} leaving {0,2}, pick 0
	 * leaving {2}, then 2, giving {1, 0, 2}.
	 */
	public void shuffle() {
		if (type != NT_FINAL) {
			for (RoutingNode r1 : children) {
				if (r1 != null) r1.shuffle();
			}
			if (type == NT_RANDOM) {
				int temp[] = new int[randomOrder.length];
				for (int k=0; k<randomOrder.length; k++) {
					temp[k]=k;
				}
				
				int tempID;
				for (int i=0; i<randomOrder.length; i++) {
					tempID = (int) (Math.random()*(double)(randomOrder.length-i));
					randomOrder[i] = temp[tempID];
					temp[tempID] = temp[randomOrder.length-1-i];
				}
			}
		}
	}

	/**
	 * Returns the first child with a matching sortID, or null when none matches.
	 */
	private RoutingNode findNodeBySortID(String id) {
		RoutingNode result = null;
		for (RoutingNode item : children) {
			if (item.getSortID() != null && item.getSortID().equals(id)) {
				result = item;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Rebuilds the sibling chain of this block's direct children and sets their parent to this
	 * block. An ordered block follows the sortIDs from its sort source, so children whose sortID
	 * is not in that list stay out of the chain; otherwise randomOrder is used. Ordered blocks
	 * rely on sortSrc having been resolved by initConditions.
	 */
	public void setPointers() {
		if (type == NT_FINAL) {
			return;
		}
		
		RoutingNode r = first = null;
		RoutingNode nextNode = fc = lc = null;
		// With filters ignored, an ordered block falls back to randomOrder so every child is
		// linked.
		if (type == NT_ORDERED && !getInterviewDocument().ignoreFilter()) {
			StringList order = sortSrc.getSortOrder();
			for (String item : order) {
				nextNode = findNodeBySortID(item);
				if (nextNode == null) {
					continue;
				} 
				
				linkNode(nextNode, r);
				r = nextNode;
			}
		} else {
			for (int i : randomOrder) {
				nextNode = children[i];
				if (nextNode == null) continue;
				
				linkNode(nextNode, r);
				r = nextNode;
			}
		}
	}

	/**
	 * Appends nextNode after r; nextNode.next is cleared so a link from an earlier build cannot
	 * survive. fc always ends up on the first linked node and lc on the latest one.
	 */
	private void linkNode(RoutingNode nextNode, RoutingNode r) {
		if (first == null)
			first = nextNode;
		if (r != null)
			r.next = nextNode;
		nextNode.next = null;
		nextNode.last = r;
		nextNode.parent = this;
		fc = first;
		lc = nextNode;
	}
	
	/**
	 * With recursive set, the whole subtree gets parent links; only block nodes have a children
	 * array.
	 */
	public void setParent (RoutingNode parent, boolean recursive) {
		this.parent=parent;
		if (recursive && children!=null) {
			for (RoutingNode item : children) {
				item.setParent(this, recursive);
			}
		}
	}
	
	public ConditionNode getFlt () {
		return blockFilter;
	}

	/**
	 * A node passes when its block filter is true and, for a final node, its screen filter too.
	 * When a block filter hides the node and the progress bar changes automatically, the bar
	 * advances by this node's screen count so skipped screens still count as progress.
	 */
	public boolean notFiltered() {
		boolean nf = true;
		if (blockFilter != null) {
			nf = blockFilter.fltValue();
		}
		
		if (nf) {
			// take into account the screen filter too
			// even if the block filter is true
			if (isFinal()) {
				nf = myQScreen.notFiltered();
			}
			// block filter not true => update pbar
		} else if (getInterviewDocument().isAutochangePBar()) {
			getInterviewDocument().pBarProperties().changeCurrent(this.countScreens());
		}
		// return final result
		return nf;
	}

	/**
	 * Walks the routing from this node (or from a manually set next screen) until
	 * a screen with unfiltered questions is found and shows it. Filtered nodes are
	 * skipped; when the end of a block is reached, the parent block proceeds.
	 * 
	 * @param forward true when moving forward, false when showing a screen on the way back
	 * @throws Exception
	 */
	public void perform(PrintWriter w, QScreen q, boolean forward, 
			ApplicationContext ctx, QServletRequest request) throws Exception {
		
		// Request data is stored first so conditions evaluated during the walk can use it.
		InterviewDocument context = getInterviewDocument();
		context.setRequestMetaData(request);
		
		String curScreen;
		boolean performed = true;
		RoutingNode entry = this;
		
		// Entering the follow-up block saves the current finish code for reviveFinishcode.
		if (this.isFollowUp ()) {
			this.followUpInitialExitcode = context.getFinishcode ();
		}
		if (handleExits(w, q, ctx, request)) {
			return;
		}
		// A manually set next screen replaces the starting node; its ancestors are relinked so its
		// next and parent links are set. If the name is not found, the walk starts at this node.
		if ( (curScreen = context.getManualNextScreen()) != null) {
			context.setManualNextScreen(null);
			if ( (entry = context.getRouting().find(curScreen)) != null) {
				for (RoutingNode r1 = entry.parent; r1 != null; r1 = r1.parent) {
					r1.setPointers();
				}
				performed = true;
			} else {
				entry = this;
			}
		}
		
		while (performed) {
			boolean doNonFiltered = true;
			// A hidden node goes straight to the skip handling below.
			if (!entry.getInterviewDocument().ignoreFilter() && !entry.notFiltered()) {
				performed = false;
				doNonFiltered = false;
			}

			if (doNonFiltered) {
				
				if (forward) {
					if (entry.parent != null) {
						// Each entered node takes its parent's current counter value.
						entry.countVal = entry.parent.getCountVal();
					}

					if (entry.presetList != null) {
						for (PresetEntity p : entry.presetList) {
							p.execute();
						}
					}
				}

				if (entry.type == NT_FINAL) {
					
					// set current screen
					context.setCurrentScreen(entry.myQScreen.getName());
					// if the questions are configured for co-browsing
					// write the name of the current screen for lrs
					if (entry.myQScreen.getCoBrowsingShow()) {
						context.setCurrentCoBrowseScreen(entry.myQScreen.getName());
					}
					entry.owner.setCurrentQuestion (entry.myQScreen.getName());

					// Stores the page scroll offset from the request; a value that is not an
					// integer is ignored.
					String scrollPos = request.getParameter("yOffset");
					if (scrollPos != null) {
						try {
							entry.myQScreen.setyOffset(Integer.parseInt(scrollPos));
						}
						catch (Exception ex) {
							
						}
					}
					
					// A final node without unfiltered questions ends with performed false so it is
					// skipped like a hidden node.
					performed = false;
					Set<String> h = new HashSet<String>();
					entry.myQScreen.getNotFilteredQuestionNames(h);
					if (entry.getInterviewDocument().ignoreFilter() || h.size() > 0) {
						// in both cases (forward and backward), stop here.
						// for forward, the current screen is shown
						// for backward, the screen with all previously
						// typed data is shown.
						SCREENRENDERREASON proceed = forward ? SCREENRENDERREASON.proceed : SCREENRENDERREASON.backwards; 
						entry.myQScreen.showQ (w, null, proceed, null);
						break;
					} 
				}
				else {
					if (entry.init != null) {
						entry.init.perform();
					}
					// The block's counter restarts at 1 whenever the block is entered forward.
					entry.countVar.clear();
					entry.countVar.inc();
					// Links the children, then the walk descends to the first one; an empty chain
					// makes the block count as skipped.
					entry.setPointers();
					if (entry.fc != null) {
						entry = entry.fc;
						performed = true;
					} else {
						performed = false;
					}
				}
			}

			if (!performed) {
				// Skipped nodes can have their answers cleared and are marked as not visited, so
				// stale data from an earlier pass does not remain.
				if (context.clearFilteredQuestions()) {
					entry.clearContents();
				}
				entry.setVisited(false);
				if (entry.next != null) {
					entry = entry.next;
					performed = true;
				} else {
					// At the end of a chain the parent's continue block runs and the parent
					// proceeds, validating its own assertions and moving to its next sibling. The
					// loop ends here because proceed continues the walk recursively.
					if (entry.parent != null) {
						if (entry.parent.post != null) {
							entry.parent.post.init(entry.getInterviewDocument());
							entry.parent.post.perform();
						}
						entry.parent.proceed(w, q, ctx, request);
					}
					else {
						entry.proceed(w, q, ctx, request);
					}
					break;
				}
			}
		}
	}
	
	
	
	/**
	 * Resolves references once the whole tree exists: the sort source by name, filters, assertions
	 * and the three action blocks, then recurses into children. Duplicate sortIDs among direct
	 * children are only reported in debug mode.
	 */
	public void initConditions(InterviewDocument context) {

		if (sortSrcString != null) sortSrc = context.getSortSrc(sortSrcString);

		if (blockFilter != null) blockFilter.init(context);
		
		if (assertions != null) {
			for (Assertion a : assertions) {
				a.initCondition(context);
			}
		}
		
		if (back != null) back.init(context);
		if (post != null) post.init(context);
		if (init != null) init.init(context);
		if (type == NT_FINAL) {
			if (myQScreen != null) myQScreen.initConditions();
		} else {
			if (children != null) {
				String _sortId;
				Set<String> _seen = new HashSet<> ();
				ApplicationContext ctx = context.getApplicationContext();
				for (RoutingNode node : children) {
					if (node != null) {
						node.initConditions(context);
						
						// check for duplicate sort id's within a node
						_sortId = node.getSortID();
						if (StringTools.notNullOrEmpty(_sortId)) {
							if (!_seen.contains(_sortId)) {
								_seen.add(_sortId);
							}
							else {
								if (ctx.debug()) {
									ctx.syntaxErrorOnDebug(String.format("Duplicate sortId [%s] within node [%s]", _sortId, name));
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * A final node runs its pre-assert actions, then checks missing answers, standard assertions
	 * and exit assertions, each step only if the earlier ones passed and the document does not
	 * ignore that kind. A block runs all its standard assertions and its exit assertions only if
	 * all standard ones passed.
	 */
	public AssertionResult validate() {
		AssertionResult r = new AssertionResult ();
		if (type == NT_FINAL) {
			myQScreen.performPreAssertActBlk();
			
			if (!getInterviewDocument().ignoreNoMissing()) {
				myQScreen.isValid (r, Assertion.TYPE_NOMISSING);
			}
			
			if (r.isValid()) {
				if (!getInterviewDocument().ignoreAssert()) {
					myQScreen.isValid (r, Assertion.TYPE_STANDARD);
					if (r.isValid()) {
						myQScreen.isValid (r, Assertion.TYPE_EXIT);
					}
				}
			}
		} else {
			for (Assertion a : assertions) {
				if (a.getType() == Assertion.TYPE_STANDARD) {
					a.validate (r);
				}
			}
			if (r.isValid()) {
				for (Assertion a : assertions) {
					if (a.getType() == Assertion.TYPE_EXIT) {
						a.validate(r);
					}
				}
			}
		}
		return r;
	}
	
	/**
	 * Handles exit codes during processing the routing or back and forth
	 * @param writer
	 * @param screen
	 * @param ctx
	 * @return true if the exit was handled
	 * @throws Exception
	 */
	private boolean handleExits (PrintWriter writer, QScreen screen, ApplicationContext ctx, QServletRequest request) throws Exception {
		return handleExits(writer, screen, ctx, request, null);
	}
	
	/**
	 * Routes to the follow up block or (in case there is none) exits the
	 * interview using the proposed exit code. An exit code found by the
	 * routing object itself is passed within the exitOverride parameter.
	 */
	private boolean handleExits (PrintWriter writer, QScreen screen, ApplicationContext ctx, QServletRequest request, Integer exitOverride) throws Exception {
		// Returns true when navigation was taken over here, either by entering the follow-up block
		// or by finishing the interview. An override that cannot go to a follow-up returns false
		// so proceed can show the validation message.
		AssertionResult r;
		RoutingNode followUp;
		Integer exit = null;
		InterviewDocument context = getInterviewDocument();

		exit = exitOverride != null ? exitOverride : context.getExitByAction();
		
		if (exit == null) {
			return false;
		}
		
		followUp = context.getFollowUp();
		// The follow-up block is entered only from nodes outside it, so an exit inside the
		// follow-up does not restart it.
		if (followUp != null && !this.isNodeOfFollowUp()) {
			
			context.setFinishcode(exit.intValue());
			
			followUp.setFollowUpPreviousScreen(context.getCurrentScreen());
			followUp.perform(writer, screen, true, ctx, request);
			
			return true;
		}
		else {
			if (exitOverride != null) {
				return false;
			}
			else {
				// ok, exit the server with the proposed exit code
				r = new AssertionResult (false, true, exit.intValue());
				AssertionResultEntity ae = new AssertionResultEntity ("", Assertion.OWNER_ACTION, "exitAction");
				r.entities.add(ae);
				this.abort(writer, r);
			}
			
			return true;
		}
	}
	
	/**
	 * This function reviews the finish code when moving back and forth 
	 * through the interview. The initial code (before entering the follow up block)
	 * is restored for nodes of the follow up block; otherwise the finish code is reset.
	 */
	public void reviveFinishcode() {
		InterviewDocument context = getInterviewDocument();
		if (!this.isNodeOfFollowUp()) {
			context.resetFinishcode();
		} 
		// will be undefined in case we got here through a followUp() method.
		// => keep current
		else {
			Double dc = context.getFollowUp().getInitialExitcode(); 
			if (dc != null) {
				context.setFinishcode(dc);
			}
		}
	}
	
	/**
	 * True when this node or any ancestor is the follow-up block.
	 */
	private boolean isNodeOfFollowUp () {
		boolean result = false;
		if (this.isFollowUp()) {
			result = true;
		}
		else if (this.getParent() == null) {
			result = false;
		}
		else {
			result = this.parent.isNodeOfFollowUp();
		}
		
		return result;
	}
	
	/**
	 * Validates this node and moves forward: to the next sibling, to a screen set as temporary
	 * next, or up through the parent's proceed. Returns whether validation passed and the walk
	 * went on; an invalid result posts the validation message on the given screen instead.
	 */
	public boolean proceed(PrintWriter w, QScreen q, ApplicationContext ctx, QServletRequest request) throws Exception {

		boolean performed;
		performed = false;
		// next is read before any jump, so a temporary next screen can replace it.
		AssertionResult validationResult = validate();
		
		RoutingNode r3 = next;
		performed = validationResult.isValid();
		// here we have a potential exit action. Let's go
		if (handleExits(w, q, ctx, request, !performed && validationResult.exit ? Integer.valueOf(validationResult.code) : null)) {
			return false;
		}
		
		// For an ordered block, children left out of the sort order are never shown; their screens
		// and any progress weights from their filters or question filters are added to the
		// progress bar so it still reaches its end.
		if (type == NT_ORDERED) {
			boolean seen;
			RoutingNode r4;
			RoutingNode[] c;
            
			int startProgress = 0;
            c=children;
            
			for (RoutingNode ch : c) {
				seen = false;
				for (r4 = fc; !seen && r4 != null; r4 = r4.next) {
					if (r4 == ch) {
						seen = true;
						break;
					}
				}
				if (!seen) {
					if (getInterviewDocument().isAutochangePBar()) {
						startProgress += ch.countScreens();
					}
					ConditionNode pbs = ch.getFlt();
					if (ch.isFinal()) {
						pbs = ch.getScreen().getFlt();
						if (pbs == null) {
							for (Question q1 : ch.getScreen().getQuestionList()) {
								if (q1.flt() != null && q1.flt().getPBar() != null) {
									startProgress += q1.flt().getPBar().getK();
								}
							}
						}
					}
					if (pbs != null) {
						// the filter has a progress element => get the value
						if (pbs.getPBar() != null) {
							startProgress += pbs.getPBar().getK();
						}
					}
				}
			}
			getInterviewDocument().pBarProperties().changeCurrent(startProgress);
		}
		
		
		if (performed) {
			
			if (myQScreen != null) {
				myQScreen.performContinueActionList();

				// A screen can name a temporary next node; ancestors of that node are relinked so
				// the walk from it continues along its own chain.
				String manualNS = myQScreen.getTemporaryNext();
				if ( manualNS != null) {
					r3 = getRoot().find(manualNS);
					if (r3 != null) {
						// reset all ancestors since their correspondant 
						// "next" object may have changed.
						for (RoutingNode r1 = r3.parent; r1 != null; r1 = r1.parent) {
							r1.setPointers();
						}
					}
					myQScreen.setTemporaryNext(null);
				}

				// Continue actions may have requested an exit, so exits are checked again.
				if (handleExits(w, q, ctx, request)) {
					return false;
				}
			}
			
			if (r3 != null) {
				// The next sibling's entry counter is this node's plus one, e.g. the third child
				// of a block leaves the count at 3 for the fourth.
				parent.setCountVal(countVal + 1);
				r3.perform(w, q, true, ctx, request);
			} else {
				if (parent != null) {
					if (parent.post != null) {
						parent.post.init(getInterviewDocument());
						parent.post.perform();
					}
					performed = parent.proceed(w, q, ctx, request);
				} else {
					// Reaching the end of the root finishes the interview with the last validation
					// result.
					owner.finished(true, validationResult, true, false, true, false, w);
				}
			}
		} else {
			q.postInvalidMessage(validationResult, w);
		}

		return performed;
	}

	public void abort (PrintWriter w, AssertionResult r) throws Exception {
		owner.finished(true, r, true, false, true, false, w);
	}

	/**
	 * True when this node or any ancestor has a previous sibling in its chain.
	 */
	public boolean validBackAction() {
		boolean result;
		result = false;
		if (last != null) {
			result = true;
		} else {
			RoutingNode p = parent;
			if (p != null) {
				result = p.validBackAction();
			}
		}
		return result;
	}

	/**
	 * Moves back from this node: runs the back actions, handles exits, returns from the follow-up
	 * block to the screen it was entered from, and otherwise asks the previous sibling to show
	 * itself from the end, or continues in the parent. The parent's counter is reset to 0 when
	 * leaving a block backwards at its first child.
	 */
	public boolean back(PrintWriter w, QScreen q, ApplicationContext ctx, QServletRequest request) throws Exception {
		boolean result;
		result = false;
		
		InterviewDocument context = getInterviewDocument();
		String cS = context.getCurrentScreen();
		
		if (type == NT_FINAL) {
			// Screen back actions run only when this screen is the one currently shown.
			if (cS.equals(myQScreen.getName())) {
				myQScreen.performBackActionList();
			}
		} else if (notFiltered()) {
			if (this.back != null) {
				this.back.init(getInterviewDocument());
				this.back.perform();
			}
		}

		if (handleExits(w, q, ctx, request)) {
			return true;
		}
		
		// if the followups entry node is found the print out 
		// is done correct below
		if (isFollowUp()) {
			// reset a potential finishcode from the follow up
			context.resetFinishcode();
			// Leaving the follow-up block backwards clears its finish code and saved exit code.
			this.followUpInitialExitcode = null;
			// back call to the follow up.
			RoutingNode n = this.getRoot ().find(this.followUpPreviousScreen);
			
			if (n != null) {
				followUpPreviousScreen = null;
				result = n.performBack (w, q, ctx, request);
				return result;
			}
		}
		if (last != null) {
			result = last.performBack(w, q, ctx, request);
		} else {
			if (parent != null) {
				parent.setCountVal(0);
				result = parent.back(w, q, ctx, request);
			}
		}
		return result;
	}

	/**
	 * Shows this node when reached backwards: a final node with unfiltered questions is shown
	 * again, and a block descends to its last linked child. Hidden or empty nodes pass the step on
	 * through back. A final node always pops the screen stack, even when hidden.
	 */
	public boolean performBack(PrintWriter w, QScreen q, ApplicationContext ctx, QServletRequest request) throws Exception {
		RoutingNode r;

		if (type == NT_FINAL) {
			owner.getInterviewDocument().popScreenStack();
		}
		
		if (notFiltered()) {
			parent.setCountVal(countVal);

			if (type == NT_FINAL) {
				Set<String> h = new HashSet<String>();
				myQScreen.getNotFilteredQuestionNames(h);
				if (h.size() > 0) {
					this.perform(w, q, false, ctx, request);
					return true;
				}
			} else {
				if (init != null) {
					init.perform();
				}
				// A block that was never entered has no chain yet, so it is linked here before
				// descending to its last child.
				if (lc == null) {
					this.setPointers();
				}

				if ((r = lc) != null) {
					return r.performBack(w, q, ctx, request);
				}
			}
		}
		return back(w, q, ctx, request);
	}
	
	/**
	 * Depth-first search for a screen by name; only final nodes can match.
	 */
	public QScreen findScreen (String name) {
		QScreen result = null;
		if (this.isFinal()) {
			QScreen q = this.getScreen();
			if (q.getName().equals(name)) {
				result = q;
			}
		}
		else {
			for (RoutingNode node : children) {
				if ( (result = node.findScreen(name)) != null) {
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Pre-order depth-first search by node name; the first match wins and an empty or null name
	 * returns null.
	 */
	public RoutingNode find(String nodeName) {
		if (StringTools.nullOrEmpty(nodeName))
			return null;
		
		if (this.name.equals(nodeName)) {
			return this;
		}
		if (this.type != NT_FINAL && children != null) {
			for (RoutingNode child : children) {
				RoutingNode found = child.find(nodeName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the 1-based order written by addOrder, e.g. "3 1 2" gives randomOrder {2, 0, 1}. More
	 * numbers than children raise an index error.
	 */
	public void setOrder(String order) {
		Token[] p = Token.split(order);
		int currentNode;
		for (int i = 0; i < p.length; i++) {
			currentNode = p[i].toInt() - 1;
			randomOrder[i] = currentNode;
		}
	}

	public ISortableSource getSortSrc () {
		return sortSrc;
	}
	
	/**
	 * Only non-final nodes can serve as sort source; the subtree is searched depth-first.
	 */
	public ISortableSource getSortSrc(String src) {
		ISortableSource r = null;
		
		if (type != NT_FINAL) {
			if (name.equals(src)) {
				r = this;
			}
			else {
				for (RoutingNode n : children) {
					if (n != null) {
						if ( (r = n.getSortSrc (src))!=null ) {
							break;
						}
					}
				}
			}
		}
		return r;
	}
	
	public String getSurveyName() {
		return owner.getSurveyName();
	}

	public MainFrame getMainFrame() {
		return owner;
	}

	public InterviewDocument getInterviewDocument() {
		return owner.getInterviewDocument();
	}

	/**
	 * def selects the entity's default string instead of its current text; a missing entity or
	 * null text gives an empty string.
	 */
	public String json(boolean def) {		
		String j;
		
		if (json == null) {
			return "";
		}
		
		// case respect parameter
		j = def ? json.getDefString() : json.toString();
		
		// don't throw null values
		if (j == null) 
			j = "";
		
		return j;
	}
	
	/**
	 * Names from the root down separated by spaces, e.g. "main part1 q3".
	 */
	public String getCurrentPath() {
		String p = this.name;
		if (parent != null) {
			p = parent.getCurrentPath() + " " + p;
		}
		
		return p;
	}
	
	public void setPath(Token[] path) {
		
		// set default positioning for all direct children of this node
		setPointers();
		
		if (parent != null) {
			countVal = parent.getCountVal();
		}
		
		if (path.length>0) {
			String branch = path[0].getText();
			Token[] path2 = Token.copyRight(path, 0);
			for (RoutingNode child : children) {
				if (child.getName().equals(branch)) {
					child.setPath(path2);
				}
			}
		}
	}
	
	/**
	 * Clears the answers of every screen in the subtree.
	 */
	public void clearContents () {
		if (isFinal()) {
			getScreen().clear();
		}
		else {
			for (RoutingNode child : getChildren()) {
				child.clearContents();
			}
		}
	}

	public void setVisited(boolean _v) {
		if (isFinal()) {
			getScreen().setVisited(_v);
		}
		else {
			for (RoutingNode child : getChildren()) {
				child.setVisited(_v);
			}
		}
	}

	public void countQuestions(Map<String, NamedCounter> sink) {
		if (!isFinal()) {
			for (RoutingNode r : this.children) {
				r.countQuestions(sink);
			}
		} else {
			myQScreen.countQuestions(sink);
		}
	}

	public List<Question> getQuestions() {
		List<Question> qList = new LinkedList<Question>();

		if (!isFinal()) {
			for (RoutingNode r : this.children) {
				qList.addAll(r.getQuestions());
			}
		} else {
			qList.addAll(myQScreen.getQuestionList());
		}

		return qList;
	}
	
	/**
	 * Screens in routing order; a LinkedHashMap keeps that order, and screens with the same name
	 * collapse into one entry.
	 */
	public LinkedHashMap<String, QScreen> getScreens () {
		LinkedHashMap<String, QScreen> l = new LinkedHashMap<String, QScreen>();
		if (!isFinal()) {
			for (RoutingNode r : this.children) {
				l.putAll(r.getScreens());
			}
		}
		else {
			l.put(myQScreen.getName(), myQScreen);
		}
		
		return l;
	}
	
	/**
	 * Builds the full screen map on each call and counts its distinct screen names.
	 */
	public int countScreens () {
		return getScreens().size();
	}

	public void getVarList(List<NamedVariable> h) {
		if (isFinal()) {
			myQScreen.getVarList(h);
		} else {
			for (RoutingNode r : this.children) {
				r.getVarList(h);
			}
		}
	}

	public JAbstractBlock getReportDefinition() {
		JAbstractBlock r;
		 
		if (isFinal()) {
			JFinalBlock b = new JFinalBlock();
			b.setScreen(myQScreen.getReportDefinition());
			r = b;
		} else {
			JBlock b = new JBlock();
			r = b;
			for (RoutingNode n : this.children) {
				b.getChildren().add(n.getReportDefinition());
			}
		}

		r.setName(name);
		return r;
	}

	public RoutingNode getRoot() {
		RoutingNode root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		return root;
	}

	public void getReportData(List<JAnswer> h) {
		if (isFinal()) {
			myQScreen.getReportData(h);
		} else {
			for (RoutingNode r : this.children) {
				r.getReportData(h);
			}
		}
	}

	public void incCountVal() {
		countVar.inc();
	}

	public void decCountVal() {
		countVar.dec();
	}

	/**
	 * The variable's value is cast to int, so any fraction is dropped.
	 */
	public int getCountVal() {
		return (int) countVar.getValueHolder().getValue();
	}

	public void setCountVal(int value) {
		countVar.setVal(value);
	}
	
	public List<Assertion> getAsserts() {
		return this.assertions;
	}
	
	public RoutingNode[] getChildren() {
		return this.children;
	}
	
	public QScreen getScreen() {
		return myQScreen;
	}
	
	/**
	 * Prints the tree to standard output, indented two spaces per level, with each node's previous
	 * and next sibling.
	 */
	public void printDebug(int level) {
		String padding = "";
		for (int i = 0; i<level; i++) {
			padding = padding.concat(" ");
		}
		String fS = last != null ? last.name : "";
		String nS = next != null ? next.name : "";
		if (isFinal()) {
			System.out.printf("%s[%2s] -> %2s -> [%2s] SCREEN %d%n", padding, fS, getName(), nS, this.hashCode());
		}
		else {
			System.out.printf("%s[%2s] -> %2s -> [%2s] BLOCK  %s%n", padding, fS, getName(), nS, this.toString());
			if (this.getChildren() != null) {
				for (RoutingNode node : this.getChildren()) {
					node.printDebug(level+2);
				}
			}
		}
	}
	
}
