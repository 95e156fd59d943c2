/*
 * Multiplies the values of the two operands and prints the operation as (left * right).
 */
package quabedex.interview.variables.computation.calc;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

public class CMultNode extends CCalcNode
{
  public CMultNode(Token[] pLeftTokens, Token[] pRightTokens, InterviewDocument pInterviewDocument)
  {
    super(pLeftTokens, pRightTokens, pInterviewDocument);
  }

  @Override
  public ValueHolder getValueHolder()
  {
    // Because the parser splits at "+" and "-" before "*", this node only sees operands that hold
    // no additive operator.
    double hd = left.getValueHolder().getValue() * right.getValueHolder().getValue();
    return new ValueHolder(hd);
  }

  @Override
  public String getDeclaration()
  {
    return getDeclaration("*");
  }

}
