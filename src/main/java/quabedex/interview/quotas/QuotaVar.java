package quabedex.interview.quotas;

import quabedex.interview.InterviewDocument;
import quabedex.interview.conditions.ConditionNode;
import quabedex.interview.conditions.QuotaConditionNode;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.IClearableVariable;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.named.NamedVariable;
import quabedex.tokenizer.tokens.Token;

/**
 * a quota variable with a counting condition; its count and target
 * come from the resource access of the interview
 */
public class QuotaVar extends NamedVariable implements IClearableVariable
{
   /**
    * constval (double) has been set from quota manager ?
    */
   private boolean asked;

   /**
    * the condition to use for cases to be counted in the quota group
    */
   private QuotaConditionNode condition;

   /**
    * the constant value stored in the quota
    */
   private double constval;

   /**
    * name of survey
    */
   private String survey;

   /**
    * flag indicating if object is initialized
    */
   private boolean initialised;

   /**
    * @param tokens tokens, the second one is the name, the condition follows
    * @param interview the interview
    */
   public QuotaVar(final Token[] tokens, final InterviewDocument interview)
   {
      // tokens[1] is the name, and the condition is built from the third token on. An array of
      // fewer than two tokens throws.
      super(tokens[1].getText(), interview);
      this.create(Token.copyRight(tokens, 2));
      this.type = Variable.VARTYPE.QUOTA;
   }

   /**
    * @see QuotaVar
    * @param tokens 
    */
   private void create(final Token[] tokens)
   {
      this.survey = interview.getSurveyName();

      this.condition = new QuotaConditionNode(tokens);

      this.asked = false;
      this.asciiFormat = null;
      this.initialised = false;

   }

   /**
    * @see IClearableVariable#clear()
    */
   @Override
   public void clear()
   {
      asked = false;
   }

   /**
    * fetches the quota count once from the resource access
    */
   @Override
   public ValueHolder getValueHolder()
   {
      // The count is fetched from the resource access once and then reused until clear() or a
      // negative setStringValue resets asked. The target is fetched on every call.
      if (!asked)
      {
         constval = interview.getRessourceAccess().quotaValue(this.survey, name);
         asked = true;
      }
      return new ValueHolder(constval);
   }

   /* (non-Javadoc)
    * @see NamedVariable#getQuotaTarget()
    */
   @Override
   public ValueHolder getQuotaTarget()
   {
      return new ValueHolder(interview.getRessourceAccess().quotaTarget(survey, name));
   }

   /**
    * @see Variable#init()
    */
   @Override
   public void init()
   {
      if (initialised)
         return;

      this.initialised = true;

      this.condition.init(interview);
   }

   /**
    * @see NamedVariable#getValueString()
    */
   @Override
   public String getValueString()
   {
      // -1 marks a count that was never fetched. setStringValue reads a negative value back as not
      // fetched, so the unset state survives a write and read.
      final double val = asked ? constval : -1.0;
      return floatToDataFormat.format(val);
   }

   /**
    * sets the quota count; a negative value resets it
    */
   @Override
   public void setStringValue(final String value)
   {
      // Input that is not a number throws NumberFormatException, and the state is left unchanged.
      final double val = Double.parseDouble(value);

      if (val < 0.0)
      {
         asked = false;
         constval = 0.0;
      }
      else
      {
         asked = true;
         constval = val;
      }
   }

   /**
    * evaluate the quota condition
    * 
    * @return true, when quota constraints are full-filled
    */
   public boolean condition()
   {
      return this.condition.fltValue();
   }

   /**
    * @return the condition
    */
   public ConditionNode flt()
   {
      return condition;
   }

   /**
    * never written to the data
    */
   @Override
   public boolean writeData()
   {
      // Quota counts live in the resource access, not in the case data.
      return false;
   }
}
