/*
 * Evaluates target() as the single variable's quota target. The variable is parsed by the base
 * class's init(), which must run before evaluation.
 */
package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

/**
 * getValueHolder function of target() function.
 */
public class CTargetNode extends CSingleVarFunctionNode
  {
    public CTargetNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    public ValueHolder getValueHolder ()
      {
        return new ValueHolder (variable.getQuotaTarget ());
      }

    @Override
    public String getDeclaration ()
      {
        return getDeclaration ("target");
      }
  }
