/*
 * Negates a nested condition built from the token array. The nested ConditionNode takes the
 * parent's restrict flag and is initialised at once. Evaluation and both value queries return the
 * negation of the nested result.
 */
package quabedex.base.conditions;

import quabedex.base.InterviewDocument;
import quabedex.base.ValueHolder;
import quabedex.tokenizer.tokens.Token;

/**
 * Prefix logical not operator for conditions
 */
class CN_NOT_Node extends CNValueNode {
  ConditionNode content;

  CN_NOT_Node(ConditionNode parent, Token[] tv, InterviewDocument iv) {
    super(parent);
    content = new ConditionNode(tv);
    content.setRestrictNode(parent.isRestrictNode());
    content.init(iv);
  }

  public boolean fltValue() {
    return !content.fltValue();
  }

  @Override
  public boolean hasValue(ValueHolder vh) {
    return ! content.hasValue(vh);
  }

  @Override
  public boolean hasValueBetween(ValueHolder lower, ValueHolder upper) {
    return ! content.hasValueBetween(lower, upper);
  }
}
