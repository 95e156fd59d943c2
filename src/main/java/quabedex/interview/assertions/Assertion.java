/*
 * Parses an ASSERT token sequence into a condition, an error message and optional exit and
 * attempts settings, then on each validate call evaluates that condition and records a failure
 * into a shared AssertionResult. create splits the tokens at the first quoted token: everything
 * before it becomes the AssertionConditionNode and everything after it is read as name-value
 * pairs. initCondition binds the condition to the document, and validate then evaluates it. Every
 * failing validate decrements the attempts counter, so its state carries across calls.
 */
package quabedex.interview.assertions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.interview.InterviewDocument;
import quabedex.interview.InterviewTextEntities;
import quabedex.interview.conditions.AssertionConditionNode;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.textentities.TextEntity;
import quabedex.tokenizer.tokens.Token;

/**
 * Assertion (ASSERT) class
 */
public class Assertion {
  /**
   * Set only by an "exit" parameter; together with exitCode it decides whether a failure ends the
   * interview.
   */
  protected boolean exit;
  /**
   * Integer.MAX_VALUE means unlimited; any other value is counted down by validate on each
   * failure.
   */
  private int attempts;
  private int exitCode;
  private AssertionConditionNode cnd;
  private TextEntity msg;
  private int type;
  private InterviewDocument interview;
  private int owner;
  private String ownerName; // optional qid
  // Types
  public static final int TYPE_UNKNOWN = 0;
  public static final int TYPE_NOMISSING = 1;
  public static final int TYPE_STANDARD = 2;
  public static final int TYPE_EXIT = 3;
  // Owners
  public static final int OWNER_QUESTION = 1;
  public static final int OWNER_SCREEN = 2;
  public static final int OWNER_BLOCK = 3;
  public static final int OWNER_ALL = 4;
  public static final int OWNER_ACTION = 5;


  /**
   * Leaves every field except exit unset, so a subclass using it must call create itself, as
   * ConditionalAssertion does.
   */
  Assertion() {
    exit = false;
  }


  public Assertion(String source, String assertion, InterviewDocument interview, int owner, String ownerName,
                   int type) {
    this(source, Token.split(assertion), interview, owner, ownerName, type);
  }


  public Assertion(String source, Token[] tk, InterviewDocument interview, int l_owner, String l_ownerName,
                   int l_type) {
    this.create(source, tk, interview, l_owner, l_ownerName, l_type);
  }


  protected void create(String source, Token[] assertion, InterviewDocument interview, int l_owner,
                        String l_ownerName, int l_type) {

    this.interview = interview;
    ApplicationContext applicationContext = interview.getApplicationContext();

    this.owner = l_owner;
    this.ownerName = l_ownerName;
    this.type = l_type;

    List<Token> condition = new LinkedList<>();
    this.exitCode = 0;
    this.attempts = Integer.MAX_VALUE;
    InterviewTextEntities itm = interview.getTextEntities();

    // build condition node
    boolean first = true;
    boolean error = false;
    int exit;

    // Example: a > 1 "Too small" exit 5 attempts 3 gives condition [a, >, 1], the message, exit
    // true with exitCode 5, and attempts 3.
    for (int i = 0; i < assertion.length; i++) {
      Token tmp = assertion[i];
      if (first) {
        if (tmp.isQuote()) {
          // end of condition
          this.msg = itm.createTextEntity(source, tmp.getText());

          // These checks run only in debug mode. An empty condition, or more than four tokens
          // after the message (exit n attempts n), sets error, and every later token is then
          // ignored.
          if (applicationContext.debug() && condition.isEmpty()) {
            applicationContext.syntaxError("[assert] missing condition before error message");
            error = true;
          } else if (applicationContext.debug() && assertion.length - i - 1 > 4) {
            // assert condition? "message" exit n? attempts n;
            applicationContext.syntaxError("[assert] too many parameters");
            error = true;
          }

          first = false;
        } else condition.add(tmp);
      } else if (!error) {
        if (tmp.isText() || tmp.isNumeric()) {
          // details
          String oper = tmp.getText().toLowerCase();
          exit = 0;
          // Consumes the value token, so an unknown parameter name also skips the token that
          // follows it.
          i++;

          if (!oper.equals("exit") && !oper.equals("attempts")) {
            if (applicationContext.debug()) {
              applicationContext.syntaxError("[assert] unknown parameter " + oper);
            }
          } else if (i >= assertion.length) {
            if (applicationContext.debug()) applicationContext.syntaxError("[assert] " + oper + " missing belonging value");
          } else {
            // value
            try {
              exit = assertion[i].toInt();
            } catch (NumberFormatException e) {
              // contains invalid integer
              if (applicationContext.debug()) {
                applicationContext.syntaxError(String.format("[assert] number belonging to %s invalid (%s)",
                        oper, assertion[i].getText()));
                error = true;
              }
              // The value is not stored. Outside debug mode error stays false, and parsing goes on
              // with the next pair.
              continue;
            }

            // Anweisungen
            if (!error) {
              if (oper.equals("exit")) {
                this.exit = true;
                this.exitCode = exit;
              } else // attempts
                attempts = exit;
            }

          }

        } else if (applicationContext.debug()) {
          applicationContext.syntaxError("[assert] unknown parameter " + tmp.getText());
        }
      }
    }

    // create new condition node for assertion (variable)
    this.cnd = new AssertionConditionNode(condition.toArray(new Token[0]));
  }


  /**
   * init after conditions are set
   */
  public void initCondition(InterviewDocument document) {
    if (this.cnd != null) this.cnd.init(document);
  }


  /**
   * evaluates condition and adds result (if invalid) to AssertionResult
   *
   * @param result AssertionResult
   */
  public void validate(AssertionResult result) {

    // No-missing assertions are switched off by ignoreNoMissing, and all other assertions by
    // ignoreAssert.
    if ((this.isNoMissing() && !this.interview.ignoreNoMissing())
            || (!this.isNoMissing() && !this.interview.ignoreAssert())) {
      // if assert runs (one of these is false)

      if (!this.cnd.fltValue()) {
        // if assert is false / flagged

        boolean add = true;    // add error message to result

        // With unlimited attempts every failure marks the result invalid, and it also sets the
        // exit when exit is configured.
        if (this.attempts == Integer.MAX_VALUE) {
          // unlimited attempts: assert is always invalid
          if (this.exit) {
            result.exit = true;
            result.code = this.exitCode;
          }
          result.setValid(false);

        } else {

          // Example: with attempts 3 and no exit, the first two failures are flagged (3→2, 2→1)
          // and the third (1→0) is accepted. With exit set, the third failure ends the interview
          // with exitCode instead.
          if (this.attempts > 0) this.attempts--;

          if (this.attempts <= 0 && this.exit) {
            // if attempts are over and exit is set, screen out
            result.exit = true;
            // The Exit Code!
            result.code = this.exitCode;
            add = true;
          } else add = this.attempts > 0;

          if (add) result.setValid(false);

        }

        if (!result.isValid() && add) {
          // add error message to result
          StringBuilder sb = new StringBuilder();

          // When exits are disabled, the exit code is shown in the message instead, and the
          // result's exit and code are reset.
          if (this.exit && this.interview.disableExitOnAssert()) {
            // prepend exit code to string
            sb.append("[Screenout ").append(this.exitCode).append("] ");
            // build assertion result without exit
            result.exit = false;
            result.code = 0;
          }
          if (this.msg != null) sb.append(this.msg.toString());
          result.entities.add(new AssertionResultEntity(sb.toString(), this.owner, this.ownerName));
        }
      }
    }
  }


  public ConditionNode getCnd() {
    return this.cnd;
  }


  public int getExitCode() {
    return this.exitCode;
  }


  public boolean isNoMissing() {
    return this.type == TYPE_NOMISSING;
  }


  public boolean isTypeScreenout() { return this.exit; }


  public TextEntity getMsg() {
    return this.msg;
  }


  public int getType() {
    return this.type;
  }


  @Override
  public String toString() {
    // Prints "null" for the message part when no quoted message was given.
    return "Assertion " + this.cnd.getTokenArrayAsString() + " " + this.msg;
  }


  public int getOwner() {
    return this.owner;
  }


  public int getAttempts() {
    return attempts;
  }
}
