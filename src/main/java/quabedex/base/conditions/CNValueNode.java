package quabedex.base.conditions;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;

/**
 * Base of condition operands. Subclasses supply fltValue; both hasValue checks default to false.
 */
public abstract class CNValueNode {

  protected ConditionNode parent;

  public CNValueNode(final ConditionNode parent) {
    this.parent = parent;
  }

  public ConditionNode getParent() {
    return parent;
  }

  /**
   * Evaluates the node against the current interview state.
   */
  public abstract boolean fltValue();

  /**
   * returns true, if the given value appears in the condition
   * @param vh
   */
  public boolean hasValue(ValueHolder vh) {
    return false;
  }
  /**
   * returns true, if values in the condition can match values between a lower and upper boundary
   * @param lower
   * @param upper
   */
  public boolean hasValueBetween(ValueHolder lower, ValueHolder upper){
    return false;
  }

  /**
   * hook for lookups in the InterviewDocument after construction
   * @param interview
   */
  public void init(InterviewDocument interview) {
  }
}
