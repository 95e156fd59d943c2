package quabedex.base.variables.computation;

import quabedex.base.InterviewDocument;
import quabedex.base.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/**
 * A variable context or a global variable is the source of this string
 *
 */
public class VarStrEntity extends StrEntity
{
  private final Variable var;
  
  /**
   * The expression is parsed once here. Its text is read on every toString, so it follows the
   * variable's current value.
   */
  public VarStrEntity(Token[] toks, InterviewDocument document)
  {
     var = ComputeParser.parse(toks, document);
  }

  @Override
  public String toString()
  {
    return var.getText();
  }
}
