/*
 * Increments a quota counter named after a variable, both in the interview document and through
 * the resource access for the current survey. init parses the tokens and keeps only a named
 * variable or an array access on one. perform resolves an array access to its underlying variable
 * and uses that variable's name as the quota name.
 */
package quabedex.interview.qactions;

import quabedex.base.ApplicationContext;
import quabedex.base.interfaces.IQAction;
import quabedex.base.interfaces.IResourceAccess;
import quabedex.interview.InterviewDocument;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.computation.CVarArrayAccessNode;
import quabedex.interview.variables.computation.ComputeParser;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

class IncQuotaAction implements IQAction
{

  /**
   * Prefix for this action's syntax error messages.
   */
  protected static String actionName="IncQuota";
  protected ApplicationContext ac;
  protected IResourceAccess ra;
  protected String survey;
  protected Variable var;
  protected InterviewDocument vs;
  protected Token[] defTokens;

  IncQuotaAction(Token[] defTokens)
  {
    this.defTokens=defTokens;
  }

  @Override
  public void init(InterviewDocument _vs)
  {
    if(this.defTokens==null)
    {
      return;
    }
    this.vs=_vs;
    this.ac=this.vs.getApplicationContext();
    this.ra=this.vs.getRessourceAccess();
    this.survey=this.vs.getSurveyName();

    var=ComputeParser.parse(this.defTokens, this.vs);

    // Any other expression, such as a numeric literal, is rejected here and leaves var null, so
    // perform does nothing.
    if( (this.var==null)||!
            ((this.var instanceof NamedVariable)||(this.var instanceof CVarArrayAccessNode)))
    {
      this.var=null;
      this.ac.syntaxErrorOnDebug(actionName+": Unknown variable ("+Token.getString(this.defTokens)+")");
      this.defTokens=null;
    }
  }

  @Override
  public void perform()
  {
    if(this.var==null)
    {
      return;
    }
    // For an array access only the accessed variable's name counts, so every element access
    // increments the same quota.
    Variable b=this.var instanceof CVarArrayAccessNode?((CVarArrayAccessNode) this.var).getVariable():this.var;

    if (!(b instanceof NamedVariable))
    {
      return;
    }

    NamedVariable nv=(NamedVariable) b;
    String qName=nv.getName();

    // The interview's counter and the survey's counter are both incremented on each call.
    this.vs.incQuota(qName);
    this.ra.quotaInc(survey, qName);
  }
  
}
