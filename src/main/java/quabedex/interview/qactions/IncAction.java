/*
 * Increments a numeric variable by one: UnaryAction resolves the operand from the tokens, and
 * perform replaces its value holder with the value plus one, so 4 becomes 5.
 */
package quabedex.interview.qactions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class IncAction extends UnaryAction
{

  IncAction(Token[] pl, InterviewDocument vs)
  {
    super(pl, vs,"inc()");
  }

  @Override
  public void perform()
  {
    if(this.var==null)
      return;
    double value=this.var.getValueHolder().getValue()+1;
    this.var.setValueHolder(new ValueHolder(value));
  }

}
