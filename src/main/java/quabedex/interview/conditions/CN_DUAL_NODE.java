/*
 * Base for the binary logical nodes. The tokens left and right of the operator index become two
 * SubConditionNodes that share the parent's restrict flag. init must run on the dual node before
 * evaluation, and it forwards to both sides.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.tokenizer.tokens.Token;

abstract class CN_DUAL_NODE extends CNValueNode
{
   protected final SubConditionNode left, right;
   
   CN_DUAL_NODE(Boolean restrictNode, Token[] tokens, int topToken)
   {
      left = new SubConditionNode(Token.copyLeft(tokens, topToken));
      right = new SubConditionNode(Token.copyRight(tokens, topToken));
      left.setRestrictNode (restrictNode);
      right.setRestrictNode(restrictNode);
   }
   
   @Override
   public void init(InterviewDocument interview)
   {
      left.init(interview);
      right.init(interview);
   }   
   
   protected String describe(String op)
   {
      try
      {
         StringBuilder sb = new StringBuilder("(");
         // Wraps both side descriptions in parentheses around the operator, e.g. "(a and b)".
         sb.append(left.describe()).append(" ").append(op).append(" ").append(right.describe()).append(")");
         return sb.toString();
      }

      catch (Exception ex)
      {
         return("Exception CN_DUAL_NODE describe: "  + ex.getMessage());
      }
   }  
}
