/*
 * Loops over a list of values or ranges. init registers the loop variable named by the first
 * definition token, then builds the value list from a square-bracket list or from the text after
 * "=" made of digits and ranges such as 1:5. perform gives each value to the loop variable in
 * turn, expanding ranges into every integer from start to end, and runs the nested actions each
 * time.
 */
package quabedex.interview.qactions;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.ApplicationContext;
import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.ComputeVar;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.VariableList;
import quabedex.interview.variables.computation.CRange;
import quabedex.interview.variables.computation.CValueNode;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;
import quabedex.tokenizer.tokens.conductors.TokenConductor;

class ForEachAction extends SubAction
{
  private ComputeVar counter;
  /**
   * Starts empty so that perform loops over nothing when init stops early.
   */
  private VariableList valueList = new VariableList(0);
  private final ITokenConductor tl;
  
  ForEachAction(ITokenConductor tl,Token[] tokens)
  {
    super(tokens);

    this.tl=tl;
  }

  @Override
  public void init(InterviewDocument vs)
  {
    ApplicationContext ac=vs.getApplicationContext();
    Token[] defToken=tl.getTokenArray();
    String var=defToken[0].getText();
    ComputeVar cv=new ComputeVar(var, new CValueNode(new ValueHolder(0.0)),vs);
    vs.checkSyntax(var);
    vs.getVars().addComputeVariable(cv);
    
    this.counter=cv;
    
    // A three-token form ending in brackets, such as i = [1,2,3], is parsed directly as a variable
    // list.
    if (defToken.length==3&&defToken[2].isSquareBrackets())
    {
      valueList=VariableList.parseVarList(new Token[] {defToken[2]}, vs);
    }
    else
    {
      // Otherwise the whole definition is rendered as text and split at "="; exactly one "=" is
      // required.
      String values2=Token.getString(defToken);
      String parts[]=values2.split("=");
      if(parts.length!=2)
      {
        ac.syntaxErrorOnDebug(String.format("Bad syntax: foreach(%s)", values2));
        return;
      }
      values2=parts[1].trim();

      // Spaces around colons are removed first, so "1 : 5" becomes the single range "1:5" before
      // the split at whitespace.
      values2=values2.replaceAll("\\s*:\\s*",":");

      // Only whitespace, digits and digit ranges pass; "2 4 7:9" is accepted, while "a" or "1-3"
      // is reported as bad syntax.
      if (!values2.matches("(\\s|\\d+:\\d+|\\d)+"))
      {
        ac.syntaxErrorOnDebug(String.format("Bad syntax: foreach(%s)", values2));
        return;
      }

      List<Token[]>values=new LinkedList<>();
      String toks[]=values2.split("\\s");
      for(String s:toks)
      {
        try
        {
          values.add(new TokenConductor(s, null).getTokenArray());
        }
        catch(Exception e)
        {
          ac.syntaxErrorOnDebug(String.format("Bad syntax: foreach(%s)",values2));
        }
      }
      
      valueList=VariableList.parseVarList(values, vs);
      
    }
    // super.init runs last, after the loop variable is registered, so the nested actions are
    // initialised while it already exists.
    super.init(vs);
  }

  @Override
  public void perform()
  {
    for(Variable v:valueList)
    {
      // Ranges are expanded here at run time, so 7:9 runs the body with 7, 8 and 9; any other
      // value is handed over as its value holder.
      if (v instanceof CRange)
      {
        CRange r=(CRange) v;
        int start=(int) r.getStart().getValue();
        int end=(int) r.getEnd().getValue();
        int c=start;

        while(c<=end)
        {
          this.counter.setValueHolder(new ValueHolder(c));
          this.actionList.perform();
          c++;
        }
      }
      else
      {
        this.counter.setValueHolder(v.getValueHolder());
        this.actionList.perform();
      }
    }
  }
}
