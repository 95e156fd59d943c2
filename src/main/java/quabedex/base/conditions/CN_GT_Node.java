/*
 * Tests left > right on numeric values and is true only when both are set. Unlike
 * greater-or-equal, two unset values give false here.
 */
package quabedex.base.conditions;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

/**
 * greater than operation for conditions
 */
class CN_GT_Node extends CN_COMPARE_NODE {

  CN_GT_Node(ConditionNode parent, final Token tv1[], final Token tv2[],
      InterviewDocument iv) {
    super(parent, tv1, tv2, iv);
  }

  public boolean fltValue() {
    final ValueHolder vh1 = left.getValue();
    final ValueHolder vh2 = right.getValue();
    return vh1.isSet() && vh2.isSet() && (vh1.val > vh2.val);
  }

}
