/*
 * Base of the condition tree nodes: each evaluates to a boolean and describes itself. The value
 * tests default to false and init does nothing.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;

public abstract class CNValueNode 
{
   public abstract boolean fltValue();

   public abstract String describe();

   public boolean hasValue(ValueHolder vh_compare)
   {
      return false;
   }
   
   public boolean hasValueBetween(ValueHolder low, ValueHolder high)
   {
      return false;
   }

   public void init(InterviewDocument interview)
   {
   }
}
