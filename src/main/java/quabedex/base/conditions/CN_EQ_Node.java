/*
 * Compares the values of both sides by calling ValueHolder.equals on the right value, with the
 * left value as argument.
 */
package quabedex.base.conditions;

import quabedex.base.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

/**
 * Logical equal operation for conditions.
 */
class CN_EQ_Node extends CN_COMPARE_NODE {

  CN_EQ_Node(ConditionNode parent, final Token tv1[], final Token tv2[],
      InterviewDocument iv) {
    super(parent, tv1, tv2, iv);
  }

  public boolean fltValue() {

    return right.getValue().equals(left.getValue());
  }
}
