package quabedex.interview.variables.computation.multivarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.Variable;
import quabedex.tokenizer.tokens.Token;

/**
 * get maximum of a array or simple list of variables
 */
public class CMaxNode extends CMultiVarFuncNode
  {
    public CMaxNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    public ValueHolder getValueHolder ()
      {
        // Returned unchanged when varList is empty or every variable's maximum is missing, so such
        // calls yield Double.MIN_VALUE.
        ValueHolder ret = new ValueHolder (Double.MIN_VALUE);
        // the first non-missing value always replaces the start value, so negative maxima are found too
        boolean found = false;
        for (Variable var : varList)
          {
            // Each variable contributes its own getMax() result, not its plain value.
            ValueHolder vh = var.getMax ();
            if (vh.isNotMissing ())
              {
                if (!found || vh.getValue () > ret.getValue ())
                  {
                    ret.setValue (vh.getValue ());
                    found = true;
                  }
              }
          }
        return ret;
      }

    @Override
    public String getDeclaration ()
      {
        // Only the first variable appears in the declaration, and LinkedList.getFirst throws
        // NoSuchElementException when varList is empty.
        return "max(" + varList.getFirst ().getDeclaration () + ")";
      }
  }
