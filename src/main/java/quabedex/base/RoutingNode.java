/*
 * Models one node of an interview's routing tree: either a final node that wraps a single question
 * screen, or a block whose children are other blocks or screen nodes. The parsing constructor
 * resolves child names against known blocks and questions, then reads the following script lines
 * as block commands until one is not recognised. At run time setPointers links a block's children
 * into a next/last chain in their current order: fixed, shuffled, or taken from another node's
 * sort order. perform walks that chain depth-first to the next unfiltered screen and renders it,
 * proceed validates and advances, and back/performBack walk the same chain in reverse. Exit codes
 * raised by actions divert the walk into the document's follow-up block, and each block's count
 * variable is restored from or written back to its parent as the walk enters and leaves children.
 */
package quabedex.base;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.assertions.Assertion;
import quabedex.base.assertions.AssertionResult;
import quabedex.base.assertions.AssertionResultEntity;
import quabedex.base.assertions.ConditionalAssertion;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.NODE_POSITIONING;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.filesystem.CountVar;
import quabedex.base.interfaces.IQdotScriptReader;
import quabedex.base.interfaces.ISortableElement;
import quabedex.base.interfaces.ISortableSource;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.reporting.JAbstractBlock;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JBlock;
import quabedex.base.json.reporting.JFinalBlock;
import quabedex.base.misc.StringTools;
import quabedex.base.qactions.QActionBlock;
import quabedex.base.questions.Question;
import quabedex.base.textentries.TextEntity;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.TokenConductor;

public class RoutingNode implements ISortableSource, ISortableElement
{
  /**
   * Keywords matched by processCommands. The first token of each script line is lower-cased before
   * the switch, so the script's letter case does not matter.
   */
  private static final String CMD_ASSERT = "assert";
  private static final String CMD_BACK_ACTION_BLOCK = "backactionblock";
  private static final String CMD_CONTINUE_ACTION_BLOCK = "continueactionblock";
  private static final String CMD_FLT = "flt";
  private static final String CMD_FOLLOWUP = "followup";
  private static final String CMD_IF = "if";
  private static final String CMD_INIT_ACTION_BLOCK = "initactionblock";
  private static final String CMD_JSON = "json";
  private static final String CMD_PRE_SET_DATA = "pre_setdata";
  private static final String CMD_RANDOM = "random";
  private static final String CMD_SORT_ID = "sortid";
  private static final String CMD_SORT_ORDER = "sortorder";
  
  /**
   * Node type codes. FINAL nodes wrap one screen; the other three are blocks whose children are
   * visited in declaration order, in the order set by shuffle(), or in the order supplied by a
   * sort source.
   */
  public static final int NT_FIXED = 1;
  public static final int NT_RANDOM = 2;
  public static final int NT_ORDERED = 3;
  public static final int NT_FINAL = 4;

  /**
   * Not final: processCommands switches a parsed block from NT_FIXED to NT_RANDOM or NT_ORDERED
   * when it reads the matching command.
   */
  private int              type;
  private final String           name;
  private final MainFrame        owner;
  /**
   * Only the parsing constructor sets this to true; screen nodes keep the default false.
   */
  private boolean                block;

  /**
   * Links of the current traversal chain, rebuilt by setPointers/linkNode and cleared by init.
   * They hold only the children that were linked in the last pass, unlike the children array.
   */
  private RoutingNode            next;
  private RoutingNode            last;
  private RoutingNode            parent;

  /**
   * Ends of the linked child chain. performBack treats a null lastChild as a sign that the block
   * has not been linked yet.
   */
  private RoutingNode            firstChild;
  private RoutingNode            lastChild;

  /**
   * Every declared child in declaration order, whether or not it is currently filtered;
   * randomOrder holds indices into it.
   */
  private RoutingNode[]          children;

  /**
   * Permutation of child indices. It starts as the identity, is rebuilt by shuffle(), is
   * overwritten by setOrder(), and is written out 1-based by addOrder().
   */
  private int[]                  randomOrder;
  private String                 sortID;

  private boolean                followUp;
  /**
   * Finish code captured when the follow-up block is entered. back() clears it to null, and
   * reviveFinishcode restores it.
   */
  private Double                 followUpInitialExitcode;
  /**
   * Screen that was current when the follow-up started; back() returns to it when leaving the
   * follow-up backwards.
   */
  private String                 followUpPreviousScreen;

  private QScreen                myQScreen;

  /**
   * Block-level condition. It comes from a flt command and/or from the document's set-filter
   * stack, merged in initBlockFilter.
   */
  private ConditionNode          blockFilter;

  private final LinkedList<Assertion>  assertions;

  private QActionBlock           backActionBlock;
  private QActionBlock           initActionBlock;
  private QActionBlock           continueActionBlock;

  /**
   * Assignments run each time the node is entered going forward. The list stays null until the
   * first accepted pre_setdata line.
   */
  private LinkedList<PresetEntity> presetList;

  private TextEntity             json;

  /**
   * countVar is registered in the document as "count_<name>" and only parsed blocks create it.
   * countVal is this node's snapshot of its parent's counter: it is taken on forward entry and
   * written back to the parent on proceed and on performBack.
   */
  private CountVar               countVar;
  private int                    countVal;
  /**
   * Name of the sort source from a sortorder line; initConditions resolves it to sortSrc.
   */
  private String                 sortSrcString;

  private ISortableSource        sortSrc;

  //constructor for final nodes wrapping a single screen
  RoutingNode(String blockname, QScreen s, MainFrame owner)
  {
    // Screen node: the screen gets this node as its owner, and the node takes over the screen's
    // sort id so that a parent's sortorder can find it. No count variable is created here, and
    // block stays false.
    name = blockname;
    this.owner = owner;
    myQScreen = s;
    if (myQScreen != null)
    {
      myQScreen.setOwner(this);
      sortID = myQScreen.sortID();
    }
    sortSrcString = null;
    type = NT_FINAL;
    blockFilter = null;
    assertions = new LinkedList<Assertion>();
    presetList = null;
    init();
  }

  /**
   * Order matters here. The count variable is registered first, then blacklisted names are
   * dropped, then children are built from a range or a list. The reader's following lines are
   * consumed as commands before initBlockFilter, so a flt condition already exists when the
   * set-filter stack is merged in.
   */
  public RoutingNode(final String line, Token[] tokens, InterviewDocument qscript, Map<String, RoutingNode> blocks, IQdotScriptReader reader,
      MainFrame owner, final ApplicationContext context, ElementList blacklist) throws Exception
  {
    name = line;
    this.owner = owner;
    sortID = null;
    type = NT_FIXED;
    sortSrcString = null;
    presetList = null;
    assertions = new LinkedList<Assertion>();
    block = true;
    countVar = new CountVar("count_"+line, qscript);
    qscript.addVariable(countVar);

    // Blacklisting runs before range detection, so "a to b" is treated as a range only if all
    // three tokens survive the filter.
    tokens = handleBlacklist(tokens, blacklist);
    
    //check if autogenerate questions
    if ((tokens.length == 3) && (tokens[1].equals("to")))
    {
      // range creation
      children = getRoutingNodesFromRange(tokens, qscript, blocks).toArray(new RoutingNode[0]);
    }
    else
    {
      // list or simple block
      children = getRoutingNodes(tokens, qscript, blocks).toArray(new RoutingNode[0]);
    }

    processCommands(line, qscript, reader, context);
    initBlockFilter(qscript);
    initRandomOrder(context);
    init();
  }
  
  /**
   * Identity order, e.g. three children give [0,1,2]. An empty block only produces a warning and
   * keeps a zero-length array, which the loops elsewhere simply skip.
   */
  private void initRandomOrder(ApplicationContext context)
  {
    randomOrder = new int[children.length];
    if (children.length == 0)
    {
      context.warningOnDebug("block " + name + " is empty"); // don't throw exception
    }
    else
      for (int i = 0; i < randomOrder.length; i++)
      {
        randomOrder[i] = i;
      }
  }

  private void initBlockFilter(InterviewDocument qscript)
  {
    // When set filters are active, any condition from a flt line is initialised and then folded
    // together with the stack into a single block filter.
    LinkedList<SetFilter> sfs = qscript.getSfStack();
    if (!sfs.isEmpty())
    {
      if (blockFilter != null)
      {
        blockFilter.init(qscript);
      }
      blockFilter = SetFilter.getCondition(sfs, blockFilter);
    }
  }
  
  public RoutingNode getParent()
  {
    return parent;
  }
    
  /**
   * Each token is looked up first as a block, then as a question, so a name used for both resolves
   * to the block. Follow-up blocks are never added as children; they only trigger a warning. A
   * question gets a new screen and final node, which is stored in blocks under the question's
   * name. Unknown names are passed to syntaxErrorOnDebug and add no child.
   */
  private List<RoutingNode> getRoutingNodes(Token[] tokens, InterviewDocument qscript,
      Map<String, RoutingNode> blocks) throws Exception
  {
    ApplicationContext context = qscript.getApplicationContext();
    List<RoutingNode> children = new LinkedList<RoutingNode>();
    for (Token t : tokens)
    {
      String name = t.getText();
      boolean found = false;
      
      // child is also block
      RoutingNode block = blocks.get(name);
      if (block != null)
      {
        found = true;
        if (block.isFollowUp())
        {
          context.warningOnDebug(String.format("Follow-Up block [%s] is added automatically at the end of your main block.",
              block.getName()));
        }
        else
        {
            children.add(block);
        }
      }

      // instanziating question
      if (!found)
      {
        Question question = qscript.questionList().get(name);

        if (question != null)
        {
          found = true;
          // create screen for static question
          QScreen nextScreen = context.createQScreen(question, qscript);
          qscript.addScreen(nextScreen);

          // create routing node for the screen
          final RoutingNode node = new RoutingNode(question.getName(), nextScreen, owner);
          blocks.put(node.getName(), node);
          children.add(node);
        }
      }

      // no children found
      if (!found)
      {
        context.syntaxErrorOnDebug("block/question " + name + " not found!");
      }
    }
    return children;
  }

  /**
   * Walks the questions in questionList() iteration order. Whichever bound comes first opens the
   * range and the other closes it, so bounds may be given in either order: with q1..q5, "q4 to q2"
   * yields q2, q3, q4. If both bounds name the same question, the range runs from that question to
   * the end of the list.
   */
  private LinkedList<RoutingNode> getRoutingNodesFromRange(Token[] tokens, InterviewDocument qscript, Map<String, RoutingNode> blocks) throws Exception
  {
    Map<String, Question> qL= qscript.questionList();
    LinkedList<RoutingNode> routeNodes = new LinkedList<RoutingNode>();
    ApplicationContext context = qscript.getApplicationContext();
    if (qL.containsKey(tokens[0].getText()) && qL.containsKey(tokens[2].getText()))
    {
      // range creation block
      String c1 = tokens[0].getText();
      String c2 = tokens[2].getText();
      boolean inRange = false;
      boolean lastItemInRange = false;
      for (Question curQ : qL.values())
      {
        String name = curQ.getName();
        lastItemInRange = name.equals(c1) || name.equals(c2);
        if (!inRange && lastItemInRange)
        {
          // Without this reset the opening bound would also count as the closing one, and the
          // range would stop after a single question.
          lastItemInRange = false; // the first bound starts the range
          inRange = true;
        }
        if (inRange)
        {
          // create screen for static question
          QScreen nextScreen = context.createQScreen(curQ, qscript);
          qscript.addScreen(nextScreen);

          // create routing node for the screen
          RoutingNode node = new RoutingNode(name, nextScreen, owner);
          blocks.put(name, node);
          routeNodes.add(node);
          if (lastItemInRange)
          {
            return routeNodes;
          }
        }
      }
    }
    else
    {
      // If either bound is not a known question, the error is reported and an empty list is
      // returned.
      context.syntaxErrorOnDebug("invalid block content in block " + name);
    }
    return routeNodes;
  }

  /**
   * Process block commands
   * @throws Exception 
   */
  private void processCommands(final String privateBlockname, InterviewDocument qscript, IQdotScriptReader reader,
      ApplicationContext context) throws Exception
  {
    String key;
    // Consumes lines while they are recognised commands. A line whose token array is null is
    // skipped without ending the loop. The first unaccepted line is pushed back for the caller,
    // which ends command processing.
    while (reader.hasMore())
    {
      boolean accepted = false;
      Token[] tokens = reader.getTokens().getTokenArray();
      if (tokens == null)
      {
        continue;
      }
      int length = tokens.length;
      if (length > 0)
      {
        key = tokens[0].toLowerCase();
        switch (key)
        {
        // Accepted only as a bare keyword; "random" with arguments is pushed back.
        case CMD_RANDOM:
          if (tokens.length == 1)
          {
            type = NT_RANDOM;
            accepted = true;
          }
          break;
          
        case CMD_ASSERT:
          if (tokens.length > 2)
          {
            // The name includes the current assertion count, e.g. block "b1" already holding two
            // assertions names the new one "b1_bassert_2".
            final String assertName = name + "_bassert_" + assertions.size();
            Token[] ass = Token.copyRight(tokens, 0);
            assertions.add(new Assertion(assertName, ass, qscript, 3, name, 2));
            accepted = true;
          }
          break;
        case CMD_IF: // if conditional assert
          // Needs more than four tokens with "assert" as the third token; the whole token array,
          // including the leading "if", is passed on.
          if (tokens.length > 4)
          {
            final String assertName = name + "_bassert_" + assertions.size();
            String t3 = tokens[2].toLowerCase();
            if (t3.equals(CMD_ASSERT))
            {
              assertions.add(new ConditionalAssertion(assertName, tokens, qscript, 3, name, 2));
              accepted = true;
            }
          }
          break;
        case CMD_BACK_ACTION_BLOCK:
          // The existing value is checked for a repeated definition before it is overwritten. The
          // line counts as accepted only if parsing returns a block. The two action-block cases
          // below follow the same pattern.
          QTemplate.checkForMultipleDefinition(context, key, backActionBlock); 
          backActionBlock = ParserTools.parseActionBlock(tokens, qscript);
          if (backActionBlock != null)
          {
            accepted = true;
          }
          break;
        case CMD_CONTINUE_ACTION_BLOCK:
          QTemplate.checkForMultipleDefinition(context, key, continueActionBlock);
          continueActionBlock = ParserTools.parseActionBlock(tokens, qscript);
          if (continueActionBlock != null)
          {
            accepted = true;
          }
          break;
        case CMD_INIT_ACTION_BLOCK:
          QTemplate.checkForMultipleDefinition(context, key, initActionBlock);
          initActionBlock = ParserTools.parseActionBlock(tokens, qscript);
          if (initActionBlock != null)
          {
            accepted = true;
          }
          break;
        case CMD_FLT:
          // In set-filter-only mode the line is reported but still marked accepted, so it is
          // consumed rather than pushed back and reading continues.
          if (qscript.isSetFilterOnly())
          {
            context.syntaxErrorOnDebug("block " + privateBlockname + ": " + Resources.texts.get("ERR_SETFILTERONLY"));
            accepted = true; // don't read further in setfilteronly mode
          }
          else
          {
            QTemplate.checkForMultipleDefinition(context, key, blockFilter);
            if (tokens.length > 2)
            {
              if (context.debug() && blockFilter != null)
              {
                context.syntaxError("block " + privateBlockname + ": multiple filters not allowed");
              }
              // Built from the full token array here; the condition is initialised later, in
              // initBlockFilter or initConditions.
              blockFilter = new ConditionNode(tokens);
              accepted = true;
            }
          }
          break;
        case CMD_SORT_ORDER:
          QTemplate.checkForMultipleDefinition(context, key, sortSrcString);
          // Requires exactly three tokens with a second token of type 8. It switches the block to
          // NT_ORDERED and stores only the source name; the source node is looked up in
          // initConditions.
          if ((tokens.length == 3) && (tokens[1].getType() == 8))
          {
            type = NT_ORDERED;
            sortSrcString = tokens[2].getText();
            accepted = true;
          }
          break;
        case CMD_SORT_ID:
          QTemplate.checkForMultipleDefinition(context, key, sortID);
          if ((tokens.length == 3) && (tokens[1].getType() == 8))
          {
            sortID = tokens[2].getText();
            accepted = true;
          }
          break;
        case CMD_JSON:
          QTemplate.checkForMultipleDefinition(context, key, json);
          String localJson = ParserTools.getStringParam(tokens, context);
          // A text entity is created only for a non-null value. Both the try and catch branches
          // set accepted, so a json line is always consumed and bad content only produces a
          // warning.
          if (localJson != null)
          {
            json = qscript.createTextEntity("json." + getName(), localJson);
            json.setToLrs(false); 
          }
          try
          {
            // invalid json content only causes a warning
            StringTools.fromJson(localJson, Map.class); 
            accepted = true;
          }
          catch (Exception e)
          {
            context.warningOnDebug("Invalid Json content: " + localJson);
            accepted = true;
          }
          break;
        case CMD_FOLLOWUP:
          if (tokens.length == 1) // this block is a Follow-Up
          {
            followUp = true;
            accepted = true;
          }
          break;
        case CMD_PRE_SET_DATA:
          // Expects a grouped second token of type 4, which is cast to TokenConductor and must
          // hold exactly two tokens: a variable name and a value. If the variable is unknown the
          // line is not accepted, so it is pushed back and command processing ends.
          if ((tokens.length == 2) && (tokens[1].getType() == 4))
          {
            Token p2[] = ((TokenConductor)tokens[1]).getTokenArray();
            if (p2.length == 2)
            {
              if (presetList == null)
              {
                presetList = new LinkedList<PresetEntity>();
              }
              NamedVariable v = qscript.getVariable(p2[0].getText());
              if (v != null)
              {
                presetList.add(new PresetEntity(v, p2[1].getText()));
                accepted = true;
              }
            }
          }
          break;
        default:
          break;
        }

      }
      if (!accepted)
      {
        // no more parameter
        reader.pushback();
        break;
      }
    }
  }
  
  /**
   * An empty blacklist returns the same array. Otherwise it keeps only tokens whose text names no
   * blacklisted question, screen or block.
   */
  private Token[] handleBlacklist(Token[] tokens, ElementList blacklist)
  {
    if (blacklist.isEmpty())
    {
      return tokens;
    }
    List<Token> whitelist = new LinkedList<Token>();
    for (Token t : tokens)
    {
      String name = t.getText();
      if (!blacklist.containsQuestion(name)
          && !blacklist.containsScreen(name)
          && !blacklist.containsBlock(name))
      {
        whitelist.add(t);
      }
    } 
    return whitelist.toArray(new Token[0]);
  }

  /**
   * Appends the node as the last child and adds its index at the end of the current permutation,
   * e.g. [2,0,1] becomes [2,0,1,3]. The chain is not relinked until setPointers runs.
   */
  public void appendNode(RoutingNode node)
  {
    RoutingNode[] oldArray = children;
    children = new RoutingNode[oldArray.length + 1];
    System.arraycopy(oldArray, 0, children, 0, oldArray.length);
    children[oldArray.length] = node;
    int[] oldOrder = randomOrder;
    randomOrder = new int[oldOrder.length + 1];
    System.arraycopy(oldOrder, 0, randomOrder, 0, oldOrder.length);
    randomOrder[oldOrder.length] = oldOrder.length;
  }

  public void init()
  {
    last = null;
    next = null;
    parent = null;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  /**
   * Returns the sort ids of the direct children in their current order. Children without a sort
   * id are skipped, duplicate sort ids are logged and added only once.
   * 
   * @return sort ids of the direct children
   */
  public StringList getSortOrder()
  {
    StringList sortOrder = new StringList();
    Set<String> sortIDs = new HashSet<String>();

    // Iterates randomOrder, so a shuffled block reports its shuffled order. setPointers of an
    // ordered block that uses this node as its sort source follows this list, and the first
    // occurrence of a duplicate wins.
    for (int i : randomOrder)
    {
      RoutingNode node = children[i];
      String sortID = node.sortID;
      if (!StringTools.nullOrEmpty(sortID))
      {
        if (sortIDs.contains(sortID))
        {
          getInterviewDocument().writeLog(LOGLEVEL.ERROR, String.format("Duplicate value [%s] in sortorder at node [%s]", sortID, name));
        }
        else
        {
          sortIDs.add(sortID);
          sortOrder.add(sortID);
        }
      }
    }
    return sortOrder;
  }

  @Override
  public String getSortID()
  {
    return sortID;
  }
  
  /**
   * Only random blocks record their order, as 1-based space-separated indices under the block
   * name, e.g. [2,0,1] becomes "3 1 2"; setOrder parses that format back. Recursion covers every
   * non-null child of non-final nodes.
   */
  public void addOrder(LinkedList<DataEntity> data)
  {
    if (type == NT_RANDOM)
    {
      StringBuilder pOrder = new StringBuilder();
      int len = randomOrder.length;
      for (int i = 0; i < len; i++)
      {
        pOrder.append(randomOrder[i] + 1);
        if (i < len - 1)
        {
          pOrder.append(" ");
        }
      }
      data.add(new DataEntity(name, pOrder.toString()));
    }
    
    if (type != NT_FINAL)
    {
      for (RoutingNode child : children)
      {
        if (child != null)
        {
          child.addOrder(data);
        }
      }
    }
  }

  @Override
  public String toString()
  {
    return name + " (Block, " + getTypeString() + ")";
  }

  public boolean isFinal()
  {
    return (type == NT_FINAL);
  }

  public boolean isFollowUp()
  {
    return followUp;
  }

  public Double getInitialExitcode()
  {
    // Non-follow-up nodes always report 0.0. A follow-up reports the captured code, which is null
    // after back() has cleared it.
    return (isFollowUp()) ? followUpInitialExitcode : 0.0;
  }

  public void setDefCmplExitcode(double finishcode)
  {
    // Ignored unless this node is itself the follow-up.
    if (isFollowUp())
    {
      this.followUpInitialExitcode = finishcode;
    }
  }

  public String getFollowUpPreviousScreen()
  {
    return followUpPreviousScreen;
  }

  public void setFollowUpPreviousScreen(String followUpPreviousScreen)
  {
    this.followUpPreviousScreen = followUpPreviousScreen;
  }

  public boolean isBlock()
  {
    return block;
  }

  public String getTypeString()
  {
    switch (type)
    {
    case NT_FIXED:
      return "fixed";
    case NT_RANDOM:
      return "random";
    case NT_ORDERED:
      return "ordered";
    case NT_FINAL:
      return "final";
    default:
    }

    // Any type other than the four codes yields an empty string.
    return "";
  }
  
  public NODE_POSITIONING getNodePositioning()
  {
    switch (type)
    {
    case NT_FIXED:
      return NODE_POSITIONING.fixed;
    case NT_RANDOM:
      return NODE_POSITIONING.random;
    case NT_ORDERED:
      return NODE_POSITIONING.sorted;
    default:;
    }
    // Final nodes, like any unknown type, map to unspecified.
    return NODE_POSITIONING.unspecified;
  }

  /**
   * Children are shuffled first, recursively. A random block then draws a new permutation starting
   * from the identity, not from its current order: each step picks a random slot in the remaining
   * pool and moves the pool's last entry into that slot. Example with 3 children: pick 1 →
   * order[0]=1, pool [0,2]; pick 0 → order[1]=0, pool [2]; last → order[2]=2, giving [1,0,2].
   */
  public void shuffle()
  {
    if (type != NT_FINAL)
    {
      for (RoutingNode node : children)
      {
        if (node != null)
        {
          node.shuffle();
        }
      }
      if (type == NT_RANDOM)
      {
        int[] oldOrder = new int[randomOrder.length];
        for (int i = 0; i < randomOrder.length; i++)
        {
          oldOrder[i] = i;
        }
        for (int i = 0; i < randomOrder.length; i++)
        {
          int range = randomOrder.length - i;
          int index = (int)(Math.random() * range);
          randomOrder[i] = oldOrder[index];
          oldOrder[index] = oldOrder[range - 1];
        }
      }
    }
  }
  
  /**
   * Returns the first direct child whose sort id equals the argument, or null; children without a
   * sort id never match.
   */
  private RoutingNode findNodeBySortID(String sortID)
  {
    for (RoutingNode node : children)
    {
      String sortIDNode = node.getSortID();
      if (sortIDNode != null && sortIDNode.equals(sortID))
      {
        return node;
      }
    }
    return null;
  }

  /**
   * Rebuilds the chain on every call, and final nodes have nothing to link. An ordered block,
   * unless filters are ignored, links only the children whose sort id appears in its source's
   * current sort order, in that order. Other blocks link every non-null child in randomOrder.
   */
  public void setPointers()
  {
    if (type == RoutingNode.NT_FINAL)
    {
      return;
    }
    RoutingNode lastRun = null;
    firstChild = null;
    lastChild = null;
    if (type == RoutingNode.NT_ORDERED && !getInterviewDocument().ignoreFilter())
    {
      // sortSrc is only set by initConditions, which must run before an ordered block is linked.
      StringList sortOrderSrc = sortSrc.getSortOrder();
      for (String sortID : sortOrderSrc)
      {
        RoutingNode testNode = findNodeBySortID(sortID);
        if (testNode == null) continue;
        linkNode(testNode, lastRun);
        lastRun = testNode;
      }
    }
    else
    {
      for (int i : randomOrder)
      {
        RoutingNode testNode = children[i];
        if (testNode != null)
        {
          linkNode(testNode, lastRun);
          lastRun = testNode;
        }
      }
    }
  }

  /**
   * Appends testNode after lastRun and clears testNode.next, so the most recently linked child
   * ends the chain. Linking A, B, C gives A.next=B, B.next=C, C.next=null, with firstChild=A and
   * lastChild=C.
   */
  private void linkNode(RoutingNode testNode, RoutingNode lastRun)
  {
    if (firstChild == null)
    {
      firstChild = testNode;
    }
    if (lastRun != null)
    {
      lastRun.next = testNode;
    }
    testNode.next = null;
    testNode.last = lastRun;
    testNode.parent = this;
    lastChild = testNode;
  }

  public void setParent(RoutingNode parent, boolean propagate)
  {
    this.parent = parent;
    if (propagate && (children != null))
    {
      for (RoutingNode sn : children)
      {
        sn.setParent(this, propagate);
      }
    }
  }

  /**
   * Get the {@link ConditionNode}.
   */
  public ConditionNode getFlt()
  {
    return blockFilter;
  }

  /**
   * Checks if the block and each screen of the block is not filtered.
   * 
   * @return true if this block is not filtered; false otherwise.
   */
  public boolean notFiltered()
  {
    boolean nf = true;

    if (blockFilter != null)
    {
      nf = blockFilter.fltValue();
    }
    if (nf)
    {
      if (isFinal())
      {
        nf = myQScreen.notFiltered();
      }
    }
    else
    {
      if (getInterviewDocument().isAutochangePBar())
      {
        getInterviewDocument().pBarProperties().changeCurrent(countScreens());
      }
    }

    return nf;
  }
  
  /** walks the routing tree from this node to the next screen to show */
  public void perform(PrintWriter out, QScreen qscreen, boolean forward, ApplicationContext context, QServletRequest request) throws Exception
  {
    // Before searching, the method sets the request metadata, captures the finish code when
    // entering a follow-up, and gives exits and a manual jump priority. In the loop, a final node
    // with unfiltered questions is rendered and ends the call. An unfiltered block descends into
    // its first linked child. Anything else is cleared, marked unvisited and left for its next
    // sibling; at the end of a chain the parent's proceed takes over.
    String s;
    boolean nextValid = true;
    RoutingNode cur = this;

    cur.getInterviewDocument().setRequestMetaData(request);
    
    if (cur.isFollowUp())
    {
      cur.followUpInitialExitcode = cur.getInterviewDocument().getFinishcode();
    }

    if (handleExits(out, qscreen, context, request))
    {
      return;
    }

    if ((s = cur.getInterviewDocument().getManualNextScreen()) != null)
    {
      // manual course change jumping to screen s
      cur.getInterviewDocument().setManualNextScreen(null);
      // The ancestors of the jump target are relinked up to the root, so the target's siblings and
      // parents carry current next/last links when the walk continues from the target. If the name
      // is not found, the walk starts from this node.
      RoutingNode nScn = cur.getInterviewDocument().getRouting().find(s);
      if (nScn != null)
      {
        RoutingNode prevNode = nScn.parent;
        while (prevNode != null)
        {
          prevNode.setPointers();
          prevNode = prevNode.parent;
        }
        cur = nScn;
      }
    }

    // search for next screen
    while (nextValid)
    {
      final boolean ignoreFilter = cur.getInterviewDocument().ignoreFilter();
      if (ignoreFilter || cur.notFiltered())
      {
        if (forward)
        {
          if (cur.parent != null)
          {
            // Going forward, each node takes a snapshot of its parent's counter so that later
            // proceed/performBack steps can write it back.
            cur.countVal = cur.parent.getCountVal(); // restore countvar from parent
          }
          if (cur.presetList != null)
          {
            for (PresetEntity p : cur.presetList)
            {
              p.execute();
            }
          }
        }
        if (cur.type == RoutingNode.NT_FINAL)
        {
          cur.getInterviewDocument().setCurrentScreen(cur.myQScreen.getName());
          cur.owner.setCurrentQuestion(cur.myQScreen.getName());
          // A non-numeric yOffset parameter is ignored and leaves the screen's offset unchanged.
          s = request.getParameter("yOffset");
          if (s != null)
          {
            try
            {
              cur.myQScreen.setyOffset(Integer.parseInt(s));
            }
            catch (Exception e)
            {
              // invalid offset is ignored
            }
          }
          // only show screens with unfiltered questions
          Set<String> nfq = new HashSet<String>();
          cur.myQScreen.getNotFilteredQuestionNames(nfq);
          // A screen whose questions are all filtered counts as filtered, unless filters are
          // ignored.
          if (ignoreFilter || (nfq.size() > 0))
          {
            SCREENRENDERREASON reason = SCREENRENDERREASON.proceed;
            if (!forward)
            {
              reason = SCREENRENDERREASON.backwards;
            }
            cur.myQScreen.showQ(out, null, reason, null);
            return;
          }
          else 
          {
        	   nextValid = false; // no questions, screen is filtered
          }
        }
        else
        {
          if (cur.initActionBlock != null)
          {
            cur.initActionBlock.perform();
          }
          // Each entry into a block restarts its counter before the first child is visited.
          cur.countVar.clear();
          cur.countVar.inc();
          // Relinking on every entry picks up the current shuffle, sort source and filters.
          cur.setPointers(); // link the children in their current order
          if (cur.firstChild != null)
          {
            cur = cur.firstChild;
            nextValid = true;
          }
          else
          {
            nextValid = false;
          }
        }
      }
      else
      {
        nextValid = false;
      }

      if (!nextValid)
      {
        if (cur.getInterviewDocument().clearFilteredQuestions())
        {
          cur.clearContents();
        }
        cur.setVisited(false);
        if (cur.next != null)
        {
          cur = cur.next;
          nextValid = true;
        }
        else if (cur.parent != null)
        {
          // The parent's proceed validates the parent and moves past it, after its continue action
          // block has run.
          if (cur.parent.continueActionBlock != null)
          {
            cur.parent.continueActionBlock.init(cur.getInterviewDocument());
            cur.parent.continueActionBlock.perform();
          }
          cur.parent.proceed(out, qscreen, context, request);
          break;
        }
        else
        {
          // With no parent left, the root's proceed handles completion.
          cur.proceed(out, qscreen, context, request);
          break;
        }
      }
    }
  }

  /**
   * Resolves the sort source by name, initialises every condition and action block, and recurses
   * into the children. Duplicate sort ids among direct children are reported only in debug mode.
   * It must run before setPointers is used on ordered blocks.
   */
  public void initConditions(InterviewDocument qscript)
  {
    if (sortSrcString != null)
    {
      sortSrc = qscript.getSortSrc(sortSrcString);
    }
    if (blockFilter != null)
    {
      blockFilter.init(qscript);
    }
    if (assertions != null)
    {
      for (Assertion a : assertions)
      {
        a.initCondition(qscript);
      }
    }
    if (backActionBlock != null)
    {
      backActionBlock.init(qscript);
    }
    if (continueActionBlock != null)
    {
      continueActionBlock.init(qscript);
    }
    if (initActionBlock != null)
    {
      initActionBlock.init(qscript);
    }
    if (type == NT_FINAL)
    {
      if (myQScreen != null)
      {
        myQScreen.initConditions();
      }
    }
    else if (children != null)
    {
      Set<String> sortValues = new HashSet<String>();
      ApplicationContext context = qscript.getApplicationContext();
      for (RoutingNode n : children)
      {
        if(n != null)
        {
          n.initConditions(qscript);
          String sortID = n.getSortID();
          if (!StringTools.nullOrEmpty(sortID))
          {
            if (!sortValues.contains(sortID))
            {
              sortValues.add(sortID);
            }
            else if (context.debug())
            {
              context.syntaxErrorOnDebug(String.format("Duplicate sortId [%s] within node [%s]", sortID, name));
            }
          }
        }
      }
    }
  }
  
  public AssertionResult validate()
  {
    AssertionResult result = new AssertionResult();
    // A screen is checked in stages 1, 2 and 3, each only while the result is still valid: stage 1
    // is skipped under ignoreNoMissing, and stages 2 and 3 under ignoreAssert. A block checks its
    // type-2 assertions first and runs its type-3 assertions only if all of those passed.
    if (type == RoutingNode.NT_FINAL)
    {
      myQScreen.performPreAssertActBlk();
      if (!getInterviewDocument().ignoreNoMissing())
      {
        myQScreen.isValid(result, 1);
      }
      if (result.valid && !getInterviewDocument().ignoreAssert())
      {
        myQScreen.isValid(result, 2);
        if (result.valid)
        {
          myQScreen.isValid(result, 3);
        }
      }
    }
    else
    {
      for (Assertion a : assertions)
      {
        if (a.getType() == 2)
        {
          a.validate(result);
        }
      }
      if (result.valid)
      {
        for (Assertion a : assertions)
        {
          if (a.getType() == 3)
          {
            a.validate(result);
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Uses only an exit requested by an action, with no explicit code.
   */
  private boolean handleExits(PrintWriter out, QScreen qscreen, ApplicationContext context, QServletRequest request) throws Exception
  {
    return handleExits(out, qscreen, context, request, null);
  }

  // handle follow-up
  private boolean handleExits(PrintWriter out, QScreen qscreen, ApplicationContext context, QServletRequest request, Integer exit) throws Exception
  {
    // Without any exit it returns false. With a follow-up and a node outside it, the finish code
    // and current screen are stored, the follow-up is run forward, and true is returned. An
    // explicit exit with no follow-up to enter returns false, so proceed falls through to posting
    // the invalid message. Otherwise the interview is aborted with the code.
    InterviewDocument interviewDocument = getInterviewDocument();
    final Integer finish = (exit != null) ? exit : interviewDocument.getExitByAction();
    if (finish == null)
    {
      return false;
    }
    RoutingNode followUp = interviewDocument.followUp;
    if ((followUp != null) && !isNodeOfFollowUp())
    {
      interviewDocument.setFinishcode(finish.intValue());
      followUp.setFollowUpPreviousScreen(interviewDocument.getCurrentScreen());
      followUp.perform(out, qscreen, true, context, request);
      return true;
    }
    if (exit != null) // triggered by invalid impasse, do not process
    {
      return false;
    }
    AssertionResult result = new AssertionResult(false, true, finish.intValue());
    result.entities.add(new AssertionResultEntity("", 5, "exitAction"));
    abort(out, result, true);
    return true;
  }

  /**
   * Outside the follow-up the finish code is reset. Inside it, the code captured on entry is
   * restored when it is not null.
   */
  public void reviveFinishcode()
  {
    InterviewDocument interviewDocument = getInterviewDocument();
    if (!isNodeOfFollowUp())
    {
      interviewDocument.resetFinishcode();
    }
    else
    {
      Double initialFinish = interviewDocument.followUp.getInitialExitcode();
      if (initialFinish != null)
      {
        interviewDocument.setFinishcode(initialFinish);
      }
    }
  }

  /**
   * Walks the parent links, so the answer depends on the parents set by linking or setParent.
   */
  private boolean isNodeOfFollowUp()
  {
    if (isFollowUp())
    {
      return true;
    }
    RoutingNode parent = getParent();
    if (parent == null)
    {
      return false;
    }
    return parent.isNodeOfFollowUp();
  }
  
  /**
   * Called from a question screen if the forward button is pressed. First all assertions are
   * checked, if they fail a invalid message will be displayed to the user and false is returned.
   * <p>
   * In case of no assertion failure, the next step into the routing tree is going to start.
   * 
   * @return true if proceeding is valid and false otherwise.
   */
  public boolean proceed(PrintWriter out, QScreen qscreen, ApplicationContext context, QServletRequest request) throws Exception
  {
    // The next step defaults to the linked sibling. A failed validation that carries an exit flag
    // passes its code to handleExits, so a follow-up can take over before the invalid message
    // would be shown.
    AssertionResult result = this.validate();
    boolean ret = result.valid;
    RoutingNode cur = this.next;
    if (handleExits(out, qscreen, context, request, (!ret && result.exit)?result.code:null))
    {
      return false;
    }
    // Children of an ordered block that are missing from the linked chain are never visited. Their
    // progress is added here: their screen counts (when the bar changes automatically), the pbar k
    // of the block or screen filter, or, for screens without a filter, the pbar k of each question
    // filter.
    if (type == NT_ORDERED)
    {
      int progress = 0;
      for (RoutingNode nodeOrder : children)
      {
        // Linear scan of the chain to test membership by identity.
        RoutingNode scanner = firstChild;
        boolean inList = false;
        while (!inList && (scanner != null))
        {
          inList = (scanner == nodeOrder);
          scanner = scanner.next;
        }
        if (!inList)
        {
          if (getInterviewDocument().isAutochangePBar())
          {
            progress += nodeOrder.countScreens();
          }
          ConditionNode c = nodeOrder.getFlt();
          if (nodeOrder.isFinal())
          {
            c = nodeOrder.getScreen().getFlt();
            if (c == null)
            {
              for (Question q : nodeOrder.getScreen().getQuestionList())
              {
                if (q.flt() != null)
                {
                  if (q.flt().getPbar() != null)
                  {
                    progress += q.flt().getPbar().getK();
                  }
                }
              }
            }
          }
          if (c != null)
          {
            if (c.getPbar() != null)
            {
              progress += c.getPbar().getK();
            }
          }
        }
      }
      getInterviewDocument().pBarProperties().changeCurrent(progress);
    }
    
    if (ret)
    {
      if (myQScreen != null)
      {
        myQScreen.performContinueActionList();
        // A temporary target replaces the sibling as the next step. If the name is not found, cur
        // becomes null and control moves up to the parent.
        String gotoTemp = myQScreen.getTemporaryNext();
        if (gotoTemp != null)
        {
          RoutingNode nScn = getRoot().find(gotoTemp);
          if (nScn != null)
          {
            RoutingNode prevNode = nScn.parent;
            while (prevNode != null)
            {
              prevNode.setPointers();
              prevNode = prevNode.parent;
            }
          }
          cur = nScn;
          myQScreen.setTemporaryNext(null);
        }
        // Checked again because the continue actions above may have requested an exit.
        if (handleExits(out, qscreen, context, request))
        {
          return false;
        }
      }
      if (cur != null)
      {
        // The parent's counter becomes this node's snapshot plus one, e.g. snapshot 2 sets it to 3
        // before the next sibling is performed.
        this.parent.setCountVal(this.countVal + 1);
        cur.perform(out, qscreen, true, context, request);
      }
      else
      {
        if (this.parent != null)
        {
          if (this.parent.continueActionBlock != null)
          {
            this.parent.continueActionBlock.init(getInterviewDocument());
            this.parent.continueActionBlock.perform();
          }
          ret = this.parent.proceed(out, qscreen, context, request);
        }
        else
        {
          // end point reached
          owner.finished(true, result, true, false, true, false, out); // allow back button
        }
      }
    }
    else
    {
      // report error
      qscreen.postInvalidMessage(result, out);
    }
    return ret;
  }
  
  /**
   * Shows the finished page with the same flags that proceed uses at the end of the tree.
   */
  public void abort(PrintWriter out, AssertionResult result, boolean silent) throws Exception
  {
    // create abort parameters to show finished site
    owner.finished(true, result, true, false, true, false, out);
    return;
  }

  /**
   * True when this node or any ancestor has a predecessor in its linked chain.
   */
  public boolean validBackAction()
  {
    if (last != null)
    {
      return true;
    }
    if (this.parent != null)
    {
      return this.parent.validBackAction();
    }
    return false;
  }
 
  /**
   * Moves back from this node to the previous node in the routing tree.
   */
  public boolean back(PrintWriter out, QScreen qscreen, ApplicationContext context, QServletRequest request) throws Exception
  {
    // A final node runs its back actions only if it is the screen currently shown; a block runs
    // them only if it is unfiltered. Leaving a follow-up backwards resets the finish code and
    // returns to the stored screen. Otherwise the step goes into the predecessor's last screen, or
    // up to the parent with its counter reset to 0. At the root there is nothing to go back to,
    // and false is returned.
    RoutingNode cur = this;
    InterviewDocument interviewDocument = cur.getInterviewDocument();
    
    if(cur.type == RoutingNode.NT_FINAL)
    {
      if(interviewDocument.getCurrentScreen().equals(cur.myQScreen.getName()))
      {
        cur.myQScreen.performBackActionList();
      }
    }
    else
    {
      if(cur.notFiltered())
      {
      	if (cur.backActionBlock != null)
      	{
      	  cur.backActionBlock.init(getInterviewDocument());
          cur.backActionBlock.perform();
      	}
      }
    }
    if (cur.handleExits(out, qscreen, context, request))
    {
    	return true;
    }
    if (cur.isFollowUp())
    {
      interviewDocument.resetFinishcode();
      cur.followUpInitialExitcode = null;
      RoutingNode followUpPrevSrc = getRoot().find(cur.followUpPreviousScreen);
      if (followUpPrevSrc != null)
      {
        cur.followUpPreviousScreen = null;
        return followUpPrevSrc.performBack(out, qscreen, context, request);
      }
    }

    if (cur.last != null)
    {
      return cur.last.performBack(out, qscreen, context, request);
    }
    else if (cur.parent != null)
    {
      cur.parent.setCountVal(0);
      return cur.parent.back(out, qscreen, context, request);
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Enters a node from behind. Final nodes pop the screen stack even when filtered. An unfiltered
   * node writes its snapshot back into the parent's counter, then either renders its screen
   * backwards or descends into the block's last linked child. When nothing is shown, the backward
   * walk continues from this node.
   */
  public boolean performBack(PrintWriter out, QScreen qscreen, ApplicationContext context, QServletRequest request) throws Exception
  {
    RoutingNode cur = this;
    if (cur.type == RoutingNode.NT_FINAL)
    {
      getInterviewDocument().popScreenStack();
    }
    if (cur.notFiltered())
    {
    	cur.parent.setCountVal(countVal); // revert countVal, do not revert inside of this block!
      if (cur.type == RoutingNode.NT_FINAL)
      {
        Set<String> nfq = new HashSet<String>();
        cur.myQScreen.getNotFilteredQuestionNames(nfq);
        if (nfq.size() > 0)
        {
          cur.perform(out, qscreen, false, context, request);
          return true;
        }
      }
      else
      {
        if (cur.initActionBlock != null)
        {
          cur.initActionBlock.perform();
        }
        if (cur.lastChild == null)
        {
          // The block is linked only if it has no chain yet, so an order built earlier is reused.
          cur.setPointers();   //apply filters
        }
        if(cur.lastChild != null)
        {
          return cur.lastChild.performBack(out, qscreen, context, request);
        }
      }
    }
    return cur.back(out, qscreen, context, request);
  }

  /**
   * Depth-first search in declaration order that returns the first screen with the given name, or
   * null.
   */
  public QScreen findScreen(String name)
  {
    if (isFinal())
    {
      QScreen s = getScreen();
      if (s.getName().equals(name))
      {
        return s;
      }
    }
    else
    {
      for (RoutingNode sub : children)
      {
        QScreen s = sub.findScreen(name);
        if (s != null)
        {
          return s;
        }
      }
    }
    return null;
  }
  
  /**
   * Null or empty names return null. A node matches its own name before its children are searched
   * depth-first in declaration order, so the first match wins; final nodes only match themselves.
   */
  public RoutingNode find(String name)
  {
    if (StringTools.nullOrEmpty(new String[] { name }))
    {
      return null;
    }
    if (this.name.equals(name))
    {
      return this;
    }
    else if (this.type != NT_FINAL && this.children != null)
    {
      for (RoutingNode sub : children)
      {
        RoutingNode n = sub.find(name);
        if (n != null)
        {
          return n;
        }
      }
    }

    return null;
  }

  /**
   * Inverse of addOrder: "3 1 2" becomes [2,0,1]. Only the first orders.length entries are
   * overwritten.
   */
  public void setOrder(String request)
  {
    Token[] orders = Token.split(request);
    for (int i = 0; i < orders.length; i++)
    {
      int order = ParserTools.parseInt(orders[i].getText()) - 1;
      randomOrder[i] = order;
    }
  }

  public ISortableSource getSortSrc()
  {
    return sortSrc;
  }
  
  /**
   * Depth-first search for a block with the given name; final nodes are never returned.
   */
  public ISortableSource getSortSrc(String source)
  {
    ISortableSource result = null;
    if (type != NT_FINAL)
    {
      if (name.equals(source))
      {
        result = this;
      }
      else
      {
        for (RoutingNode sub : children)
        {
          if (sub != null)
          {
            result = sub.getSortSrc(source);
            if (result != null)
            {
              break;
            }
          }
        }
      }
    }
    return result;
  }

  public String getSurveyName()
  {
    return owner.getSurveyName();
  }

  public MainFrame getMainFrame()
  {
    return owner;
  }

  public InterviewDocument getInterviewDocument()
  {
    return owner.getInterviewDocument();
  }

  public String json(boolean source)
  {
    // Returns an empty string when no json is defined or its value is null. The flag chooses
    // between the stored definition and its current string form.
    if (json == null)
    {
      return "";
    }
    String s = null;
    if (source)
    {
      s = json.getDefString();
    }
    else
    {
      s = json.toString();
    }
    return (s != null) ? s : "";
  }

  /**
   * @return space separated node names from the root down to this node.
   */
  public String getCurrentPath()
  {
    // Example: a root "main" containing block "b1" with screen "q3" yields "main b1 q3"; setPath
    // consumes this format token by token.
    String s = name;
    if (parent != null)
    {
      s = parent.getCurrentPath() + " " + s;
    }
    return s;
  }

  /**
   * Links the children of this node and descends into the child named by the first token.
   */
  public void setPath(Token[] p)
  {
    // Restores the counter snapshot from the parent and descends into every child whose name
    // matches, so duplicate names are all followed.
    setPointers();
    if (parent != null)
    {
      countVal = parent.getCountVal();
    }
    if (p.length > 0)
    {
      String t = p[0].getText();
      Token[] p2 = Token.copyRight(p, 0);
      for(RoutingNode sn : children)
      {
        if (sn.getName().equals(t))
        {
          sn.setPath(p2);
        }
      }
    }
    
  }

  /**
   * Recurses to every screen, whether or not it is linked in the current chain.
   */
  public void clearContents()
  {
    if (isFinal())
    {
      getScreen().clear();
    }
    else
    {
      for (RoutingNode node : getChildren())
      {
        node.clearContents();
      }
    }
  }

  public void setVisited(boolean vis)
  {
    if (isFinal())
    {
      getScreen().setVisited(vis);
    }
    else
    {
      for (RoutingNode node : getChildren())
      {
        node.setVisited(vis);
      }
    }
  }
  
  public void countQuestions(Map<String, NamedCounter> quesList)
  {
    if (!isFinal())
    {
      for (RoutingNode sub : children)
      {
        sub.countQuestions(quesList);
      }
    }
    else
    {
      myQScreen.countQuestions(quesList);
    }
  }

  public List<Question> getQuestions()
  {
    List<Question> quesList = new LinkedList<Question>();
    if (!isFinal())
    {
      for (RoutingNode sub : children)
      {
        quesList.addAll(sub.getQuestions());
      }
    }
    else
    {
      quesList.addAll(myQScreen.getQuestionList());
    }
    return quesList;
  }

  public LinkedHashMap<String, QScreen> getScreens()
  {
    // Keyed by screen name in declaration order, so a repeated name is stored once and
    // countScreens counts distinct names.
    LinkedHashMap<String, QScreen> scList = new LinkedHashMap<String, QScreen>();
    if (!isFinal())
    {
      for (RoutingNode sub : children)
      {
        scList.putAll(sub.getScreens());
      }
    }
    else
    {
      scList.put(myQScreen.name, myQScreen);
    }
    return scList;
  }
  
  public int countScreens()
  {
    return getScreens().size();
  }

  public void getVarList(List<NamedVariable> varlist)
  {
    if (isFinal())
    {
      myQScreen.getVarList(varlist);
    }
    else
    {
      for (RoutingNode sub : children)
      {
        sub.getVarList(varlist);
      }
    }
  }

  public JAbstractBlock getReportDefinition()
  {
    // Mirrors the tree: final nodes wrap their screen's definition, and blocks collect their
    // children in declaration order.
    JAbstractBlock jBlock;
    if (isFinal())
    {
      JFinalBlock jFinalBlock = new JFinalBlock();
      jFinalBlock.setScreen(myQScreen.getReportDefinition());
      jBlock = jFinalBlock;
    }
    else
    {    
      jBlock = new JBlock();
      for (RoutingNode sub : children)
      {
        ((JBlock)jBlock).getChildren().add(sub.getReportDefinition());
      }
    }
    jBlock.setName(name);
    return jBlock;
  }

  /**
   * Follows parent links, which linking or setParent must have set; an unlinked node is its own
   * root.
   */
  public RoutingNode getRoot()
  {
    RoutingNode n = this;
    while (n.parent != null)
    {
      n = n.parent;
    }
    return n;
  }

  public void getReportData(List<JAnswer> xAnswerList)
  {
    if (isFinal())
    {
      myQScreen.getReportData(xAnswerList);
    }
    else
    {
      for (RoutingNode node : getChildren())
      {
        node.getReportData(xAnswerList);
      }
    }
  }

  public void incCountVal()
  {
    countVar.inc();
  }
  
  public void decCountVal()
  {
    countVar.dec();
  }

  /**
   * The counter's numeric value is truncated to an int.
   */
  public int getCountVal()
  {
    return (int)countVar.getValue().val;
  }
  
  public void setCountVal(int val)
  {
    countVar.setVal(val);
  }
  
  public List<Assertion> getAsserts()
  {
    return assertions;
  }

  public RoutingNode[] getChildren()
  {
    return children;
  }
  
  public QScreen getScreen()
  {
    return myQScreen;
  }
  
  /**
   * Indents two spaces per level and prints each node's predecessor and successor from the current
   * chain, recursing into block children.
   */
  public void printDebug(int tab)  
  {
    String indent = "";
    String prevName = "";
    String nextName = "";
    for(int i=0; i<tab; i++)
    {
      indent += " ";
    }
    if(last != null)
    {
      prevName = last.name;
    }
    if(next != null)
    {
      nextName = next.name;
    }
    if(isFinal())
    {
      System.out.printf("%s[%2s] -> %2s -> [%2s] SCREEN %d%n",
          indent, prevName, getName(), nextName, this.hashCode());
    }
    else
    {
      System.out.printf("%s[%2s] -> %2s -> [%2s] BLOCK  %s%n",
          indent, prevName, getName(), nextName, this);
      if(this.getChildren() != null)
      {
        for(RoutingNode rn : getChildren())
        {
          rn.printDebug(tab+2);
        }
      }
    }    
  }
  
}
