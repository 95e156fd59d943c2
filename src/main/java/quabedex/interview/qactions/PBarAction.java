/*
 * Moves a progress bar to a given step when a condition holds. The condition tokens are wrapped in
 * a condition node that init binds to the interview; perform evaluates it on each call and, when
 * true, passes k to the progress bar properties.
 */
package quabedex.interview.qactions;

import quabedex.base.interfaces.IQAction;
import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.ActionConditionNode;
import quabedex.interview.helpers.PBarProperties;
import quabedex.tokenizer.tokens.Token;

/**
 *
 * @desc Changes the current status of a progressbar
 */

public class PBarAction implements IQAction
{
  private final PBarProperties pbar;
  private final ActionConditionNode cnd;
  /**
   * Step value passed to changeCurrent, also exposed through getK.
   */
  private final int k;

  public PBarAction(Token[] condition, int k, PBarProperties pbar)
  {
    this.pbar=pbar;
    this.cnd=new ActionConditionNode(condition);
    this.k=k;
  }
  
  @Override
  public void init(InterviewDocument vs)
  {
    this.cnd.init(vs);
  }

  @Override
  public void perform()
  {
    if(cnd.fltValue())
    {
      this.pbar.changeCurrent(k);
    }
  }
  
  /**
   * get value that represents this action
   * 
   * @return k
   */
  public int getK()
  {
    return this.k;
  }

}
