/*
 * Divides the left operand's value by the right operand's value and prints the operation as (left
 * / right).
 */
package quabedex.interview.variables.computation.calc;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

public class CDivNode extends CCalcNode
{
  public CDivNode(Token[] pLeftTokens, Token[] pRightTokens, InterviewDocument pInterviewDocument)
  {
    super(pLeftTokens, pRightTokens, pInterviewDocument);
  }

  @Override
  public ValueHolder getValueHolder()
  {
    // Both operands are evaluated again on every call, and each call returns a new ValueHolder;
    // nothing is cached between calls.
    double hd = left.getValueHolder().getValue() / right.getValueHolder().getValue();
    return new ValueHolder(hd);
  }

  @Override
  public String getDeclaration()
  {
    return getDeclaration("/");
  }

}
