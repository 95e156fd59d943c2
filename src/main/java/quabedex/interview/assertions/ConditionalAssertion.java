package quabedex.interview.assertions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.AssertionConditionNode;
import quabedex.interview.conditions.ConditionNode;
import quabedex.tokenizer.tokens.Token;

/**
 * Conditional Assertion
 */
public class ConditionalAssertion extends Assertion {
  private ConditionNode condition;


  /**
   * initializes object
   *
   * @param source source name
   * @param tk     Tokens of "ASSERT ..."
   * @param interv Interview object
   * @param owner  Assertion owner
   */
  public ConditionalAssertion(String source, Token[] tk, InterviewDocument interv, int owner,
                              String ownerName,
                              int type) {
    // Skips parsing; init sets the guard condition and then calls create.
    super();

    // Token 1 holds the guard condition; tokens from index 2 onward are parsed as the assertion
    // itself.
    Token[] assert_tk = Token.copyRight(tk, 2);
    this.init(source, tk[1].toArray(), assert_tk, interv, owner, ownerName, type);
  }


  /**
   * initializes object
   *
   * @param source  source name
   * @param tk      condition tokens
   * @param cond    assertion condition
   * @param message assertion message
   * @param type    NONMISSING or ASSERT
   */
  public ConditionalAssertion(String source, Token[] tk, String cond, String message,
                              InterviewDocument interv, int owner, String ownerName, int type) {
    // Quoting the message makes it a quote token, where create splits the condition from the
    // message.
    String arg = cond + " \"" + message + "\"";
    this.init(source, tk, Token.split(arg), interv, owner, ownerName, type);
  }


  /**
   * initializes object
   */
  private void init(String source, Token[] cond, Token[] assertion, InterviewDocument interv,
                    int owner, String ownerName,
                    int type) {

    // Trenne Assert von Cond und Owner
    this.condition = new AssertionConditionNode(cond);

    this.create(source, assertion, interv, owner, ownerName, type);
  }


  /**
   * evaluates condition and adds result (if invalid) to AssertionResult
   */
  public void validate(AssertionResult res) {

    // if condition is valid
    if (this.condition.fltValue()) {
      // While the guard is false the assertion is skipped entirely, so its attempts countdown does
      // not advance.
      super.validate(res);
    }
  }


  /**
   * Initializes condition
   *
   * @param interv Interview object
   */
  public void initCondition(InterviewDocument interv) {
    super.initCondition(interv);
    // The guard needs the same initialization as the assertion condition before validate can
    // evaluate it.
    if (this.condition != null) this.condition.init(interv);
  }


  public ConditionNode getCondition() {
    return this.condition;
  }
}
