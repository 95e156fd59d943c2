/*
 * Constant node that is always false and answers no value test; describe prints "false".
 */
package quabedex.interview.conditions;

import quabedex.interview.helpers.ValueHolder;

class CN_FALSE extends CNValueNode
{
   @Override
   public String describe()
   {
      return "false";
   }

   @Override
   public boolean fltValue()
   {
      return false;
   }
   
   @Override
   public boolean hasValue(ValueHolder vh_compare)
   {
      return false;
   }
}
