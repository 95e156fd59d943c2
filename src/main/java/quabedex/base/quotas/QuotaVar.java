/*
 * Represents a quota as an interview variable whose value is the quota's current count, fetched
 * from the resource access by survey and quota name. The target is fetched in the same way. A
 * condition parsed from tokens decides whether the quota applies to the interview. The count is
 * cached after the first fetch until clear or setStringValue resets it, while the target is
 * fetched anew on every call, and the variable is not written out as data.
 */
package quabedex.base.quotas;

import quabedex.base.InterviewDocument;
import quabedex.base.ParserTools;
import quabedex.base.ValueHolder;
import quabedex.base.conditions.ConditionNode;
import quabedex.base.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

public class QuotaVar extends NamedVariable
{
  private String survey;
  private boolean asked;
  private double constval;
  private ConditionNode condition;
  private boolean initialised;

  /**
   * For tokens [x, q1, a, =, 1] the name is q1 and the condition is built from a = 1.
   */
  public QuotaVar(Token[] tl, InterviewDocument interview)
    {
      // der name ist der ZWEITE token
      super(tl[1].getText(),interview);
      
      // die bedingung beginnt ab dem 3ten token ...
      tl=Token.copyRight(tl,2);
      create(tl);
    }

  QuotaVar(String name, String condtext, InterviewDocument interview)
    {
      super(name,interview);
      // der text wird tokenisiert ...
      Token[] tl=Token.split(condtext);
      create(tl);
    }
  
  private void create(Token[] tl)
    {
      // The survey name is taken once here, so later fetches use the survey the interview had when
      // the quota was created.
      survey=interview.getSurveyName();
      
      this.condition = new ConditionNode(tl);
      
      asked=false;

      this.asciiFormat=null;
      initialised=false;
    }
  
  @Override
  public void clear()
  {
    asked=false;
  }

  @Override
  public ValueHolder getValue()
    {
      if (!asked)
        {
          constval=interview.getRessourceAccess().quotaValue(survey,name);
          asked=true;
        }
        
      return new ValueHolder(constval);
    }

  @Override
  public ValueHolder getQuotaTarget()
  {
    double val=interview.getRessourceAccess().quotaTarget(survey,name);
    return new ValueHolder(val);
  }
  
  @Override
  public void init()
  {
    // The flag ensures the condition's init runs only once, however often init is called.
    if (initialised) { return; }
    initialised=true;
    condition.init(this.interview);
  }

  @Override
  public boolean writeData()
  {
    return false;
  }

  @Override
  public String getValueString()
  {
    // An output of -1 marks a count that has not been fetched yet; setStringValue maps any
    // negative value back to that not-fetched state, so the pair round-trips.
    double d=asked ? constval : -1.0d;
    return floatToDataFormat.format(d);
  }

  @Override
  public void setStringValue(String newval)
  {
    double d = ParserTools.parseDouble(newval);
    
    if (d<0.0d)
      {
        asked=false;
        constval=0.0d;
      }
    else
      {
        asked=true;
        constval=d;        
      }
  }

  public boolean condition() { return condition.fltValue(); }

  public ConditionNode flt() { return condition; }

}
