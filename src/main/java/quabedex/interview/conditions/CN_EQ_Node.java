/*
 * Equality comparison: true when the right and left value holders are equal under
 * ValueHolder.equals, which also settles how missing values compare.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

class CN_EQ_Node extends CN_COMPARE_NODE
{
   CN_EQ_Node(Token[] tokens, int top_token, InterviewDocument interview)
   {
      super(tokens, top_token, interview);
   }

   @Override
   public boolean fltValue()
   {
      return right.getValueHolder().equals(left.getValueHolder());
   }

   @Override
   public String describe()
   {
      return super.describe("eq");
   }
}
