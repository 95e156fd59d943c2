/*
 * Evaluates size() as the single variable's getSize() value. The variable is parsed by the base
 * class's init(), which must run before evaluation.
 */
package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

/**
 * getValueHolder() of "size()"
 */
public class CSizeNode extends CSingleVarFunctionNode
  {
    public CSizeNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    public ValueHolder getValueHolder ()
      {
        return new ValueHolder (variable.getSize ());
      }

    @Override
    public String getDeclaration ()
      {
        return getDeclaration ("size");
      }
  }
