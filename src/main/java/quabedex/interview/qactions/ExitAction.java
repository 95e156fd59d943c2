/*
 * Ends the interview with an exit code. The constructor accepts exactly one integer token, as in
 * exit(3), and perform hands that code to the interview document; any other syntax is reported and
 * leaves the code null, so perform does nothing.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

class ExitAction implements IQAction
{

  private Integer exitcode;

  private final InterviewDocument vs;

  ExitAction(Token[] pl, InterviewDocument v)
  {
    this.vs =  v;
    ApplicationContext ac = v.getApplicationContext();


    if ((pl != null) && (pl.length == 1) && (pl[0].isInt()))
    {
      exitcode = pl[0].toInt();
    }
    else
    {
      ac.syntaxErrorOnDebug("bad syntax: exit(CODE)");
    }
  }

  @Override
  public void init(InterviewDocument v)
  {

  }

  @Override
  public void perform()
  {
    if (exitcode == null)
    {
      return;
    }
    this.vs.setExitByAction(exitcode);
  }

}
