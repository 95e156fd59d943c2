/*
 * Runs a named action block of the interview. The constructor takes the first token as the block
 * name, init looks the block up in the interview document, and perform delegates to it. A block
 * that is not found stays null, so perform skips.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.base.misc.StringTools;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;
import quabedex.tokenizer.tokens.conductors.ITokenConductor;

class ExecAction implements IQAction
{

  ExecAction(ITokenConductor tl)
  {
    // An empty token list leaves the name null, which init reports as a syntax error in debug
    // mode.
    this.actionBlockName = tl.getTokens().isEmpty() ? null : tl.getTokens().get(0).getText();
  }

  @Override
  public void perform()
  {
    if (this.actionBlock == null)
    {
      return;
    }
    this.actionBlock.perform();
  }

  @Override
  public void init(InterviewDocument vs)
  {
    ApplicationContext ac = vs.getApplicationContext();

    if (StringTools.nullOrEmpty(this.actionBlockName)&&ac.debug())
    {
      ac.syntaxErrorOnDebug("No name specified");
      return;
    }

    this.actionBlock = vs.getActionBlock(actionBlockName);

    if(this.actionBlock == null)
    {
      if(ac.debug())
      {
        ac.syntaxErrorOnDebug("ActionBlock not found: "+actionBlockName);
      }
      return;
    }
    
    
    // The reference counter guards initialisation: only an ExecAction that finds the count at zero
    // initialises the block, so several exec calls sharing one block do not re-init it.
    if(this.actionBlock.getReferenceCounter()==0)
    {
      this.actionBlock.init(vs);
      this.actionBlock.incReferenceCounter();
    }

  }

  QActionBlock actionBlock;
  String actionBlockName;

}
