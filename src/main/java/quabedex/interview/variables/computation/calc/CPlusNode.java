/*
 * Adds the values of the two operands and prints the operation as (left + right).
 */
package quabedex.interview.variables.computation.calc;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

public class CPlusNode extends CCalcNode
{
  public CPlusNode(Token[] pLeftTokens, Token[] pRightTokens, InterviewDocument pInterviewDocument)
  {
    super(pLeftTokens, pRightTokens, pInterviewDocument);
  }

  @Override
  public ValueHolder getValueHolder()
  {
    // Both operands are evaluated on each call, so the sum always reflects their current values.
    double hd = left.getValueHolder().getValue() + right.getValueHolder().getValue();
    return new ValueHolder(hd);
  }

  public String getDeclaration()
  {
    return getDeclaration("+");
  }

}
