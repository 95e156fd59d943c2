package quabedex.interview.qactions;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.tokenizer.tokens.Token;

class LoadAction implements IQAction
{

  private Token[] defTokens;
  private Variable variable;
  private Variable value;

  LoadAction(Token[] tl)
  {
    this.defTokens = tl;
  }

  @Override
  public void perform()
  {
    if ((this.variable == null) || (this.value == null))
    {
      return;
    }
    // The value is read as a string before the target is cleared, so loading a variable from
    // itself keeps its value.
    String value2 = value.getValueString();
    this.variable.clear();
    this.variable.setStringValue(value2);
  }

  @Override
  public void init(InterviewDocument vs)
  {
    if (this.defTokens == null)
    {
      return;
    }

    int assignPos = -1;

    for (int i = 0; i < this.defTokens.length; i++)
    {
      if (this.defTokens[i].isAssign())
      {
        assignPos = i;
        break;
      }
    }

    // The '=' must have tokens on both sides. The target is parsed only when it has one or two
    // tokens, more are a syntax error; the value side is always parsed.
    if ((assignPos > 0) && (assignPos < this.defTokens.length - 1))
    {
      if((assignPos==1)||(assignPos==2))
      {
        this.variable = ComputeParser.parse(Token.copyLeft(this.defTokens, assignPos), vs);
      }
      else
      {
        vs.getApplicationContext().syntaxErrorOnDebug("bad syntax: load(" + Token.getString(this.defTokens) + ")");
      }
      this.value = ComputeParser.parse(Token.copyRight(this.defTokens, assignPos), vs);
      this.defTokens = null;// Free memory
      return;
    }

    vs.getApplicationContext().syntaxErrorOnDebug("bad syntax: load(" + Token.getString(this.defTokens) + ")");
    this.defTokens = null;// Free memory
  }

}
