/*
 * Holds the variable list for a function whose parameter is a list of variables. The constructors
 * keep only the raw tokens. init() later resolves each token's text to a named variable of the
 * interview, so init() must run before varList is read.
 */
package quabedex.interview.variables.computation.multivarfunctions;

import java.util.LinkedList;

import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.Function;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * abstract base class for functions with varlist as a parameter.
 */
abstract class CMultiVarFuncNode extends Function
  {
    protected LinkedList<Variable> varList;
    protected Token[] varListTokens;

    CMultiVarFuncNode (String src, InterviewDocument interview)
      {
        super (interview);
        varListTokens = Token.split (src);
      }

    CMultiVarFuncNode (Token[] src, InterviewDocument interview)
      {
        super (interview);
        varListTokens = src;
      }

    @Override
    public void init ()
      {
        varList = new LinkedList<> ();
        for (Token t : varListTokens)
          {
            NamedVariable nvar = interview.getVariable (t.getText ());
            // Tokens that name no known variable are dropped silently, so varList can be shorter
            // than the token list, or empty.
            if (nvar != null)
              {
                varList.add (nvar);
              }
          }
      }
  }
