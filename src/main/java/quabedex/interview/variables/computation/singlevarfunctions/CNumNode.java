/*
 * Evaluates num() either on a whole variable array, giving its length, or on a single variable,
 * giving its getNum() value. init() first tries one text token as an array name and falls back to
 * normal variable parsing only when no array matches.
 */
package quabedex.interview.variables.computation.singlevarfunctions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.qarrays.VarArray;
import quabedex.tokenizer.tokens.Token;

/**
 * getValueHolder of "num()" function<br>
 * can be called with a variable or with an array
 */
public class CNumNode extends CSingleVarFunctionNode
  {
    private VarArray va;

    public CNumNode (Token[] src, InterviewDocument interview)
      {
        super (src, interview);
      }

    @Override
    public void init ()
      {
        if (varTokens.length == 1 && varTokens[0].isText ())
          {
            va = interview.getVarArray (varTokens[0].getText ());
            if (va != null)
              {
                // Returning here skips super.init(), so variable stays null. getValueHolder() and
                // getDeclaration() rely on va being set in that case.
                return;
              }
          }
        super.init ();
      }

    @Override
    public ValueHolder getValueHolder ()
      {
        int ret = va != null ? va.length () : variable.getNum ();
        return new ValueHolder (ret);
      }

    @Override
    public String getDeclaration ()
      {
        if (va != null)
          {
            return "num(" + varTokens[0].getText () + ")";
          }
        return getDeclaration ("num");
      }
  }
