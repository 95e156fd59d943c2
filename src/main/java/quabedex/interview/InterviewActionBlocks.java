/*
 * Collects the action blocks of an interview script while it is parsed: named blocks go into a map
 * keyed by name, and thirteen fixed blocks such as start, timeout and resume each get a field of
 * their own. processTokens and createDefaultActionBlock build them from tokens and report errors
 * and warnings through the InterviewDocument. checkActionBlockReferences reports, in debug mode
 * only, named blocks whose reference counter is zero. init initialises each fixed block that was
 * defined, and containsAction and getActionBlock look up named blocks.
 */
package quabedex.interview;

import java.util.HashMap;

import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.interview.qactions.QActionBlock;
import quabedex.tokenizer.tokens.Tok;
import quabedex.tokenizer.tokens.Token;

/**
 * Encapsulate the ActionBlock functionality and resources
 */
public class InterviewActionBlocks
{
  /**
   * Fixed blocks set by createDefaultActionBlock; each stays null until its script command
   * appears.
   */
  QActionBlock changeLanguageActionBlock;
  QActionBlock cmplActionBlock;
  QActionBlock globalBackActionBlock;
  QActionBlock globalContinueActionBlock;
  QActionBlock globalInitActionBlock;
  QActionBlock globalPreAssertionActionBlock;
  QActionBlock globalScreenBackActionBlock;
  QActionBlock globalScreenContinueActionBlock;
  QActionBlock globalScreenInitActionBlock;
  QActionBlock globalScreenPreAssertionActionBlock;
  QActionBlock resumeActionBlock;
  QActionBlock startActionBlock;
  QActionBlock timeoutActionBlock;

  private final InterviewDocument interview;
  /**
   * Named blocks by name; processTokens refuses a name already present here or in the question
   * list.
   */
  private final HashMap<String, QActionBlock> actionBlocks;

  public InterviewActionBlocks(InterviewDocument id)
  {
    this.interview = id;
    this.actionBlocks = new HashMap<>();
  }

  /**
   * Process tokens. If it's an ActionBlock, create the object.
   *
   * @param t Token[] to parse
   * @return true, if it's an ActionBlock
   */
  boolean processTokens(Token[] t)
  {
    // Matches keyword, name, assignment and a brace group; for keyword, blk1, =, {...} it creates
    // block blk1 from the brace token's toArray().
    if (t.length == 4) // keyword, name, assignment and block in curly braces
    {
      if (Token.isTextAssign(t, 1) && t[3].is(Tok.CURLY_BRACES))
      {
        String actionBlockName = t[1].getText();
        interview.checkSyntax(actionBlockName);
        // A duplicate or a clash with a question logs a syntax error and returns false, the same
        // result as a statement that is not an ActionBlock at all, and the first block is kept.
        if (actionBlocks.containsKey(actionBlockName))
        {
          interview.syntaxErrorOnDebug(String.format("ActionBlock %s already exists!", actionBlockName));
          return false;
        }

        if (interview.questionList.containsKey(actionBlockName))
        {
          interview.syntaxErrorOnDebug("Question and ActionBlock with the same name: " + actionBlockName);
          return false;
        }

        QActionBlock a = new QActionBlock(actionBlockName, t[3].toArray(), interview);
        actionBlocks.put(actionBlockName, a);
        return true;
      }
    }

    return false;
  }

  /**
   * Check if all ActionBlocks are referenced at least once
   */
  void checkActionBlockReferences()
  {
    // Outside debug mode nothing is checked; only counters still at zero are reported, so the
    // result depends on references having been counted before this call.
    if (!interview.debug())
      return;

    this.actionBlocks.values()
      .forEach(a ->
      {
        if (a.getReferenceCounter() == 0)
        { interview.warningOnDebug("Unused ActionBlock " + a.getName()); }
      });
  }

  public boolean containsAction(String actionName)
  {
    return this.actionBlocks.containsKey(actionName);
  }

  public QActionBlock getActionBlock(String actionName)
  {
    return this.actionBlocks.get(actionName);
  }

  /**
   * Create default (global, script based) action block and warn if it's already created
   *
   * @param action ActionBlock to create
   * @param t      Tokens
   */
  public boolean createDefaultActionBlock(SCRIPT_COMMAND action, Token[] t)
  {
    // A repeated command only warns through check and then replaces the earlier block, so the last
    // definition wins; a command without a case here is a syntax error and returns false.
    switch (action)
    {
      case changelanguageactionblock:
        check(this.changeLanguageActionBlock);
        this.changeLanguageActionBlock = createDefaultActionBlock(t);
        break;

      case globalbackactionblock:
        check(this.globalBackActionBlock);
        this.globalBackActionBlock = createDefaultActionBlock(t);
        break;

      case globalcontinueactionblock:
        check(this.globalContinueActionBlock);
        this.globalContinueActionBlock = createDefaultActionBlock(t);
        break;

      case globalinitactionblock:
        check(this.globalInitActionBlock);
        this.globalInitActionBlock = createDefaultActionBlock(t);
        break;

      case globalpreassertionactionblock:
        check(this.globalPreAssertionActionBlock);
        this.globalPreAssertionActionBlock = createDefaultActionBlock(t);
        break;

      case globalscreenbackactionblock:
        check(this.globalScreenBackActionBlock);
        this.globalScreenBackActionBlock = createDefaultActionBlock(t);
        break;

      case globalscreencontinueactionblock:
        check(this.globalScreenContinueActionBlock);
        this.globalScreenContinueActionBlock = createDefaultActionBlock(t);
        break;

      case globalscreeninitactionblock:
        check(this.globalScreenInitActionBlock);
        this.globalScreenInitActionBlock = createDefaultActionBlock(t);
        break;

      case globalscreenpreassertionactionblock:
        check(this.globalScreenPreAssertionActionBlock);
        this.globalScreenPreAssertionActionBlock = createDefaultActionBlock(t);
        break;

      case startactionblock:
        check(this.startActionBlock);
        this.startActionBlock = createDefaultActionBlock(t);
        break;

      case cmplactionblock:
        check(this.cmplActionBlock);
        this.cmplActionBlock = createDefaultActionBlock(t);
        break;

      case timeoutactionblock:
        check(this.timeoutActionBlock);
        this.timeoutActionBlock = createDefaultActionBlock(t);
        break;

      case resumeactionblock:
        check(this.resumeActionBlock);
        this.resumeActionBlock = createDefaultActionBlock(t);
        break;

      default:
        interview.syntaxErrorOnDebug("Unknown Action Block: " + action);
        return false;
    }

    return true;
  }

  private void check(QActionBlock ab)
  {
    // ab is the block already stored, so the warning carries its name.
    if (ab != null)
      interview.warningOnDebug(ab.getName() + " defined multiple times");
  }

  private QActionBlock createDefaultActionBlock(Token[] t)
  {
    // Unlike processTokens, default blocks are parsed by QActionBlock.parseActionBlock from the
    // whole token array and are not added to the name map.
    return QActionBlock.parseActionBlock(t, interview);
  }

  /**
   * Only the fixed blocks are initialised here, in the order below, skipping any that were not
   * defined; blocks in the name map are not touched by this method.
   */
  public void init()
  {
    if (this.changeLanguageActionBlock != null)
      this.changeLanguageActionBlock.init(interview);

    if (this.startActionBlock != null)
      this.startActionBlock.init(interview);

    if (this.cmplActionBlock != null)
      this.cmplActionBlock.init(interview);

    if (this.timeoutActionBlock != null)
      this.timeoutActionBlock.init(interview);

    if (this.resumeActionBlock != null)
      this.resumeActionBlock.init(interview);

    if (this.globalBackActionBlock != null)
      this.globalBackActionBlock.init(interview);

    if (this.globalContinueActionBlock != null)
      this.globalContinueActionBlock.init(interview);

    if (this.globalInitActionBlock != null)
      this.globalInitActionBlock.init(interview);

    if (this.globalPreAssertionActionBlock != null)
      this.globalPreAssertionActionBlock.init(interview);

    if (this.globalScreenBackActionBlock != null)
      this.globalScreenBackActionBlock.init(interview);

    if (this.globalScreenContinueActionBlock != null)
      this.globalScreenContinueActionBlock.init(interview);

    if (this.globalScreenInitActionBlock != null)
      this.globalScreenInitActionBlock.init(interview);

    if (this.globalScreenPreAssertionActionBlock != null)
      this.globalScreenPreAssertionActionBlock.init(interview);
  }
}
