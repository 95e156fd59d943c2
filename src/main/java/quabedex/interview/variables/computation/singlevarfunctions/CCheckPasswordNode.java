/*
 * Evaluates checkPassword() on a single variable: its value string goes to the interview's
 * password check, and the result is 1 for a match and 0 otherwise.
 */
package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CVarArrayAccessNode;
import quabedex.tokenizer.tokens.Token;

/**
 * get value of "checkPassword()".
 */
public class CCheckPasswordNode extends CSingleVarFunctionNode
  {
    public CCheckPasswordNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    public ValueHolder getValueHolder ()
      {
        Variable v = variable;
        // An array-access node is replaced by the variable its getVariable() returns, so that
        // variable's value string is checked.
        if (variable instanceof CVarArrayAccessNode)
          {
            v = ((CVarArrayAccessNode) variable).getVariable ();
          }
        boolean pwok = interview.checkPassword (v.getValueString ());
        return new ValueHolder (pwok ? 1d : 0d);
      }

    @Override
    public String getDeclaration ()
      {
        return getDeclaration ("checkPassword");
      }
  }
