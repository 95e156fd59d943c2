/*
 * Base for binary arithmetic nodes. The constructor parses the left and right token slices through
 * ComputeParser.parse, so each operand may be a constant, a variable, a function or a nested
 * operation. getDeclaration(op) rebuilds fully parenthesised text, e.g. (a + 2).
 */
package quabedex.interview.variables.computation.calc;

import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.computation.Function;
import quabedex.tokenizer.tokens.Token;

public abstract class CCalcNode extends Function
{
  protected Variable left;
  protected Variable right;

  CCalcNode(Token[] pLeftTokens, Token[] pRightTokens, InterviewDocument pInterviewDocument)
  {
    super(pInterviewDocument);
    left = ComputeParser.parse(pLeftTokens, pInterviewDocument);
    right = ComputeParser.parse(pRightTokens, pInterviewDocument);
  }

  @Override
  public void init()
  {
    // An operand is null when its tokens failed to parse, so init skips it instead of passing
    // initialisation on to it.
    if (left != null)
      left.init();
    if (right != null)
      right.init();
  }

  public String getDeclaration(String op)
  {
    return "(" + left.getDeclaration() + " " + op + " " + right.getDeclaration() + ")";
  }

}
