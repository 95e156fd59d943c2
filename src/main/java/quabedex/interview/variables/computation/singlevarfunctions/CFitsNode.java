/*
 * Evaluates fits() on a single variable. The result is 1.0 when the variable, unwrapped from an
 * array access if needed, is a quota variable whose condition holds, and 0.0 otherwise.
 */
package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.quotas.QuotaVar;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CVarArrayAccessNode;
import quabedex.tokenizer.tokens.Token;

/**
 * return value of the fits() function.
 */
public class CFitsNode extends CSingleVarFunctionNode
  {
    public CFitsNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    public ValueHolder getValueHolder ()
      {
        Variable v = variable;
        if (variable instanceof CVarArrayAccessNode)
          {
            v = ((CVarArrayAccessNode) variable).getVariable ();
          }
        // Any other variable, including null, gives 0.0 instead of failing the cast.
        if (!(v instanceof QuotaVar))
          {
            return new ValueHolder (0.0);
          }
        return new ValueHolder (((QuotaVar) v).condition () ? 1.0 : 0.0);
      }

    @Override
    public String getDeclaration ()
      {
        return getDeclaration ("fits");
      }
  }
