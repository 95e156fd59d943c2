/*
 * Tests left <= right on numeric values. Differing states give false. When both values are set,
 * they are compared. Otherwise, with equal states but not both set, the result is true.
 */
package quabedex.base.conditions;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

/**
 * less or equal operation for conditions.
 */
class CN_LE_Node extends CN_COMPARE_NODE {

  CN_LE_Node(ConditionNode parent, final Token tv1[], final Token tv2[],
             InterviewDocument iv) {
    super(parent, tv1, tv2, iv);
  }

  public boolean fltValue() {
    ValueHolder vh1 = left.getValue();
    ValueHolder vh2 = right.getValue();
    if (vh1.state != vh2.state) {
      return false;
    }
    if (vh1.isSet() && vh2.isSet()) {
      return (vh1.val <= vh2.val);
    }
    return true;
  }
}
