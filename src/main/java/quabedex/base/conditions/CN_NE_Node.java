/*
 * Negates ValueHolder.equals on the two side values, so it is true exactly when the equality node
 * would be false.
 */
package quabedex.base.conditions;

import quabedex.base.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

/**
 * Logical not equal operation for conditions.
 */
class CN_NE_Node extends CN_COMPARE_NODE {

  CN_NE_Node(ConditionNode parent, final Token tv1[], final Token tv2[],
      InterviewDocument iv) {
    super(parent, tv1, tv2, iv);
  }

  public boolean fltValue() {
    return !right.getValue().equals(left.getValue());
  }
}
