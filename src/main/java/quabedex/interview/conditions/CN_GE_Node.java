/*
 * Greater-or-equal test on the two sides' numeric values. It is false when either side is missing,
 * so a missing value never satisfies ge. Example: 3 ge 3 is true.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CN_GE_Node extends CN_COMPARE_NODE
{
   CN_GE_Node(Token[] tokens, int top_token, InterviewDocument interview)
   {
      super(tokens, top_token, interview);
   }

   @Override
   public boolean fltValue()
   {
      ValueHolder vh1 = left.getValueHolder();
      ValueHolder vh2 = right.getValueHolder();
      return !vh1.isMissing() && !vh2.isMissing() && (vh1.getValue() >= vh2.getValue());
   }

   @Override
   public String describe()
   {
      return super.describe("ge");
   }
}
