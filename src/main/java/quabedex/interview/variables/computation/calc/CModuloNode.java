/*
 * Takes the remainder of the left operand's value divided by the right's and prints the operation
 * as (left % right).
 */
package quabedex.interview.variables.computation.calc;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

public class CModuloNode extends CCalcNode
{
  public CModuloNode(Token[] pLeftTokens, Token[] pRightTokens, InterviewDocument pInterviewDocument)
  {
    super(pLeftTokens, pRightTokens, pInterviewDocument);
  }

  @Override
  public ValueHolder getValueHolder()
  {
    // Java's % keeps the sign of the left operand: -7 % 3 gives -1, and 7 % -3 gives 1.
    double hd = left.getValueHolder().getValue() % right.getValueHolder().getValue();
    return new ValueHolder(hd);
  }

  @Override
  public String getDeclaration()
  {
    return getDeclaration("%");
  }

}
