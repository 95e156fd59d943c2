package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.IClearableVariable;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.computation.Function;
import quabedex.tokenizer.tokens.Token;

/**
 * abstract base class holding a single variable as parameter of a function<br>
 * like strlen(), for example
 */
abstract class CSingleVarFunctionNode extends Function
  {
    protected Variable variable;
    protected Token[] varTokens;

    CSingleVarFunctionNode (Token[] src, InterviewDocument interview)
      {
        super (interview);
        varTokens = src;
      }

    @Override
    public void clear ()
      {
        // Only a message is printed for a non-clearable variable; clear() is not called on it.
        if (!(variable instanceof IClearableVariable))
          {
            System.out.println ("CSingleVarFunctionNode: Variable is intentionally not clearable");
          }
        else
          {
            variable.clear ();
          }
      }

    public String getDeclaration (String name)
      {
        // For example name "strlen" gives "strlen(" followed by the variable's declaration and
        // ")".
        return name + "(" + variable.getDeclaration () + ")";
      }

    @Override
    public void init ()
      {
        // A failed parse leaves variable null and reports only in debug mode.
        variable = ComputeParser.parse (varTokens, interview);
        if (variable == null)
          {
            interview.syntaxErrorOnDebug ("Unknown variable: " + Token.getString (varTokens));
          }
        // Tokens are discarded after parsing, so subclasses must read varTokens before calling
        // super.init, as CNumNode does.
        varTokens = null;
      }
  }
