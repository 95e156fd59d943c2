/*
 * Runs nested actions in a numeric loop. The constructor registers a compute variable as the loop
 * counter, init parses the start and end expressions, and perform sets the counter to each integer
 * from start to end inclusive and runs the nested action list once for each value.
 */
package quabedex.interview.qactions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.ComputeVar;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CValueNode;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

class ForAction extends SubAction
{
  private final ComputeVar counter;
  private final Token from;
  private final Token to;
  private Variable fromVar;
  private Variable toVar;
  
  ForAction(String var, Token from, Token to, Token[] tl, 
          InterviewDocument vs)
  {
    super(tl);

    // The counter is created and added to the interview's variables in the constructor, before
    // super.init initialises the nested actions.
    this.counter=new ComputeVar(var, new CValueNode(new ValueHolder(0.0)),vs);
    vs.checkSyntax(var);
    
    vs.getVars().addComputeVariable(this.counter);
    
    this.from = from;
    this.to = to;
  }

  @Override
  public void init(InterviewDocument vs)
  {
    super.init(vs);
    this.fromVar = ComputeParser.parse(this.from, vs);
    this.toVar = ComputeParser.parse(this.to, vs);
  }

  @Override
  public void perform()
  {
    if ((this.fromVar == null) || (this.toVar == null))
      return;
    // Bounds are cast to int, so from 1.9 to 3.2 gives start 1, end 3 and three passes; if start
    // exceeds end the body never runs.
    int start=(int) this.fromVar.getValueHolder().getValue();
    int end=(int) this.toVar.getValueHolder().getValue();
    
    int c=start;
    
    while(c<=end)
    {
      this.counter.setValueHolder(new ValueHolder(c));
      this.actionList.perform();
      c++;
    }
  }



}
