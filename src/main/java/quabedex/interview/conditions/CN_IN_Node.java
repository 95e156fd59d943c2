/*
 * Membership test: true when any valid value on the left falls within any value or range on the
 * right. Both sides are parsed into variable lists at construction, and an empty or null-headed
 * list is reported through syntaxErrorOnDebug. fltValue treats a left range as its start and end
 * bounds and a plain left value as a one-point interval.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.interview.variables.Variable;
import quabedex.interview.variables.VariableList;
import quabedex.interview.variables.computation.CRange;
import quabedex.tokenizer.tokens.Token;

class CN_IN_Node extends CNValueNode
{
   private final VariableList varListLeft, varListRight;

   CN_IN_Node(Token[] tokens, int top, InterviewDocument interview)
   {
      Token[] left = Token.copyLeft(tokens, top);
      Token[] right = Token.copyRight(tokens, top);

      varListLeft = VariableList.parseVarList(left, interview);
      varListRight = VariableList.parseVarList(right, interview);

      if ( varListRight.isEmpty() || varListRight.get(0) == null )
         interview.syntaxErrorOnDebug("invalid right side of IN condition");

      if ( varListLeft.isEmpty() || varListLeft.get(0) == null )
         interview.syntaxErrorOnDebug("invalid left side of IN condition");
   }

   /**
    * any variable on the left matches any variable on the right
    */
   @Override
   public boolean fltValue()
   {
      for (Variable v1 : varListLeft)
      {
         if ( v1 == null || !v1.isValid() )
            continue;

         ValueHolder low = v1.getValueHolder();
         ValueHolder high = v1.getValueHolder();

         // A plain value keeps low equal to high; a left range widens the interval, e.g. 2 to 5.
         if ( v1 instanceof CRange )
         {
            low = ((CRange) v1).getStart();
            high = ((CRange) v1).getEnd();
         }

         double vLow = low.getValue();
         double vHigh = high.getValue();


         for (Variable v2 : varListRight)
         {
            if ( v2 instanceof CRange )
            {
               ValueHolder VHstart = ((CRange) v2).getStart();
               ValueHolder VHend = ((CRange) v2).getEnd();

               double vStart = VHstart.getValue();
               double vEnd = VHend.getValue();
               // Steps through the right range one at a time from its start. Example: left 3..4
               // against right 1..5 tests 1 and 2 before 3 matches. A range whose start exceeds
               // its end tests nothing.
               while (vStart <= vEnd)
               {
                  if ((vLow <= vStart) && (vHigh >= vStart))
                     return true;
                  vStart++;
               }
            }
            else if ( v2.hasValueBetween(low, high) )
               return true;
         }

      }
      return false;
   }

   @Override
   public String describe()
   {
      return "(" + varListLeft.describe() + " in " + varListRight.describe() + ")";
   }
}
