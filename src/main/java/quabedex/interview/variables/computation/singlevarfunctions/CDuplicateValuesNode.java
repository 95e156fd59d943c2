package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * get value of hasDuplicateValues() method.<br>
 * duplicate values: two or more fields of an array with the same value
 */
public class CDuplicateValuesNode extends CSingleVarFunctionNode
  {

    public CDuplicateValuesNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    public void init ()
      {
        super.init ();
        // A non-array variable only raises a syntax error in debug mode; init still completes.
        if (variable != null && !variable.isArray ())
          {
            interview.getApplicationContext ().syntaxErrorOnDebug ("invalid duplicate value check: " + ((NamedVariable) variable).getName () + "is not an array!");
          }
      }

    @Override
    public ValueHolder getValueHolder ()
      {
        // A variable that is not an array, or none, gives 0 (no duplicates) instead of failing the cast.
        return new ValueHolder (variable instanceof QArray ? ((QArray) variable).hasDuplicateValues () : 0);
      }

    @Override
    public String getDeclaration ()
      {
        return getDeclaration ("hasDuplicateValues");
      }
  }
