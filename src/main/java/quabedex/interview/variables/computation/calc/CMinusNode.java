/*
 * Subtracts the right operand's value from the left's and prints the operation as (left - right).
 */
package quabedex.interview.variables.computation.calc;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

public class CMinusNode extends CCalcNode
{
  public CMinusNode(Token[] pLeftTokens, Token[] pRightTokens, InterviewDocument pInterviewDocument)
  {
    super(pLeftTokens, pRightTokens, pInterviewDocument);
  }

  @Override
  public ValueHolder getValueHolder()
  {
    // Operand order matters here; for "a - b - c" the parser makes left the node for "a - b", so
    // the result is (a - b) - c.
    double hd = left.getValueHolder().getValue() - right.getValueHolder().getValue();
    return new ValueHolder(hd);
  }

  @Override
  public String getDeclaration()
  {
    return getDeclaration("-");
  }

}
