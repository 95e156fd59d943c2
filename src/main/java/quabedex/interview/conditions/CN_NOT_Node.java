/*
 * Negates a nested condition built from the tokens as a RestrictConditionNode, which inherits the
 * parent's restrict flag and is initialised at once. fltValue and both value tests return the
 * inverse of the inner node's answer, so an inner node that answers no value test makes those
 * tests true here.
 */
package quabedex.interview.conditions;

import quabedex.interview.InterviewDocument;
import quabedex.interview.helpers.ValueHolder;
import quabedex.tokenizer.tokens.Token;

class CN_NOT_Node extends CNValueNode
{
   RestrictConditionNode na = null;

   CN_NOT_Node(ConditionNode conditionNode, Token[] tokens, InterviewDocument interview)
   {
      this.na = new RestrictConditionNode(tokens);
      this.na.setRestrictNode(conditionNode.isRestrictNode());
      this.na.init(interview);
   }
   @Override
   public boolean fltValue()
   {
      return !this.na.fltValue();
   }

   @Override
   public boolean hasValue(ValueHolder vh_compare)
   {
      return !this.na.hasValue(vh_compare);
   }
   
   @Override
   public boolean hasValueBetween(ValueHolder vh_compare1, ValueHolder vh_compare2)
   {
      return !this.na.hasValueBetween(vh_compare1, vh_compare2);
   }

   @Override
   public String describe()
   {
      return "not(" + this.na.describe() + ")";
   }
}
