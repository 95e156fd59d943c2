/*
 * Appends a value to an array variable on each perform. init splits the definition at the first
 * comma: the tokens before it name the target and the rest form the value expression. perform
 * evaluates the value and adds it either to a QArray directly or to the array that an array-access
 * node resolves to at that moment.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.qarrays.QArray;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CVarArrayAccessNode;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class AddAction implements IQAction
{
  private InterviewDocument interview;
  private Variable var, val;
  private Token[] defTokens;

  AddAction(Token[] tokens)
  {
    this.defTokens = tokens;
  }

  @Override
  public void perform()
  {
    if (val == null)
      return;

    if (var instanceof QArray)
      ((QArray) var).addValue(val.getValueHolder());

    if (var instanceof CVarArrayAccessNode)
    {
      CVarArrayAccessNode acc = (CVarArrayAccessNode) var;
      // Resolving the access node on every call lets the target array change between performs.
      NamedVariable v2 = acc.getVariable();
      if (v2 instanceof QArray)
        ((QArray) v2).addValue(val.getValueHolder());
      else // should never happen
        interview.writeErrorLog(String.format("RuntimeError: add()-target %s isn't an array after accessing VarArray %s", v2.getName(), acc.getVarArray().getName()));
    }
  }

  @Override
  public void init(InterviewDocument interview)
  {
    if (defTokens == null)
      return;

    this.interview = interview;
    ApplicationContext a = interview.getApplicationContext();
    // position of the first comma separating target and value
    int p = -1;
    // Finds the first comma, which separates the target from the value.
    for (int i = 0; i < defTokens.length; i++)
    {
      if (defTokens[i].isComma())
      {
        p = i;
        break;
      }
    }
    // Both sides of the comma need at least one token. For [a , 5] p is 1 and is accepted; a
    // leading or trailing comma is rejected.
    if (p <= 0 || p >= defTokens.length - 1)
    {
      a.syntaxErrorOnDebug(String.format("invalid add command (%s)", Token.getString(defTokens)));
      defTokens = null;
      return;
    }

    // Only targets of one or two tokens are parsed; for longer ones var stays null and perform
    // adds nothing.
    if (p == 1 || p == 2)
    {
      Token[] loc = Token.copyLeft(defTokens, p);

      // try to convert tokens to a variable
      var = ComputeParser.parse(loc, interview);

      if ((var instanceof QArray) == false && (var instanceof CVarArrayAccessNode) == false)
      {
        a.syntaxErrorOnDebug(String.format("AddAction: %s is not an array (%s)", Token.getString(loc), Token.getString(defTokens)));
        var = null;
      }
    }
    // The value expression is kept unevaluated, so for "a, x + 1" the current x + 1 is added at
    // each perform.
    val = ComputeParser.parse(Token.copyRight(defTokens, p), interview);

    // initialize
    val.init();

    defTokens = null;
  }
}
