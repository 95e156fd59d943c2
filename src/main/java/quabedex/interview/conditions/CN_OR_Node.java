/*
 * Logical OR of the two sub-conditions from CN_DUAL_NODE. Evaluation and both value tests
 * short-circuit, skipping the right side once the left yields true.
 */
package quabedex.interview.conditions;

import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CN_OR_Node extends CN_DUAL_NODE
{
   CN_OR_Node(Boolean restrictNode, Token[] tokens, int topToken)
   {
      super(restrictNode, tokens, topToken);
   }

   @Override
   public boolean fltValue()
   {
      return left.fltValue() || right.fltValue();
   }

   @Override
   public String describe()
   {
      return super.describe("or");
   }

   @Override
   public boolean hasValue(ValueHolder vh_compare)
   {
      return (left.hasValue(vh_compare)|| right.hasValue(vh_compare));
   }

   @Override
   public boolean hasValueBetween(ValueHolder vh_compare1, ValueHolder vh_compare2)
   {
      return (left.hasValueBetween(vh_compare1, vh_compare2) || right.hasValueBetween(vh_compare1, vh_compare2));
   }
}
