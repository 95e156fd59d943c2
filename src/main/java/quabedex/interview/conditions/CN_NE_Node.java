/*
 * Inequality: the exact negation of CN_EQ_Node's test, so any pair that is not equal under
 * ValueHolder.equals passes.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

class CN_NE_Node extends CN_COMPARE_NODE 
{
   CN_NE_Node(Token[] tokens, int top_token, InterviewDocument interview)
   {
      super(tokens, top_token, interview);
   }

   @Override
   public boolean fltValue()
   {
      return !right.getValueHolder().equals(left.getValueHolder()); 
   }

   @Override
   public String describe()
   {
      return super.describe("ne");
   }
}
