/*
 * Evaluates round() by applying Math.round to the single variable's numeric value, where halves
 * round up, e.g. 2.5 gives 3 and -2.5 gives -2.
 */
package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

/**
 * getValueHolder() method of round()
 */
public class CRoundNode extends CSingleVarFunctionNode
  {
    public CRoundNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    public ValueHolder getValueHolder ()
      {
        return new ValueHolder (Math.round (variable.getValueHolder ().getValue ()));
      }

    @Override
    public String getDeclaration ()
      {
        return getDeclaration ("round");
      }
  }
