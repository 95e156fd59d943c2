/*
 * Strict greater-than test on the two sides' numeric values. It is false when either side is
 * missing. Example: 3 gt 3 is false, 4 gt 3 is true.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CN_GT_Node extends CN_COMPARE_NODE
{
   CN_GT_Node(Token[] tokens, int top_token, InterviewDocument interview)
   {
      super(tokens, top_token, interview);
   }

   @Override
   public boolean fltValue()
   {
      ValueHolder vh1 = left.getValueHolder();
      ValueHolder vh2 = right.getValueHolder();
      return vh1.isNotMissing() && vh2.isNotMissing() && (vh1.getValue() > vh2.getValue());
   }

   @Override
   public String describe()
   {
      return super.describe("gt");
   }
}
