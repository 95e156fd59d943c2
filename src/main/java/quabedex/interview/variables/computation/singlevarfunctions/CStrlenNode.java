/*
 * Evaluates strlen() as the number of characters in the single variable's text, e.g. "hello" gives
 * 5.
 */
package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

/**
 * get the length of a variable's text
 */
public class CStrlenNode extends CSingleVarFunctionNode
  {
    public CStrlenNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    public ValueHolder getValueHolder ()
      {
        String ret = variable.getText ();
        // A null text gives 0 instead of failing.
        return new ValueHolder (ret != null ? ret.length () : 0d);
      }

    @Override
    public String getDeclaration ()
      {
        return getDeclaration ("strlen");
      }
  }
