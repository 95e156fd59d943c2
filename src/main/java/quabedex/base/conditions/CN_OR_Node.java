/*
 * Combines two child conditions with logical OR, both for evaluation and for the two value
 * queries. Each query holds when either side reports it, and the right side is skipped whenever
 * the left side is true.
 */
package quabedex.base.conditions;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

/**
 * Binary OR operation for conditions.
 */
class CN_OR_Node extends CN_DUAL_NODE {

  CN_OR_Node(ConditionNode parent, final Token tv1[], final Token tv2[],
      InterviewDocument iv) {
    super(parent, tv1, tv2, iv);
  }

  public boolean fltValue() {
    return (left.fltValue() || right.fltValue());
  }

  @Override
  public boolean hasValue(ValueHolder vh) {
    return  (left.hasValue(vh) || right.hasValue(vh));
  }

  @Override
  public boolean hasValueBetween(ValueHolder lower, ValueHolder upper) {
    return (left.hasValueBetween(lower, upper) || right.hasValueBetween(lower, upper));
  }
}
