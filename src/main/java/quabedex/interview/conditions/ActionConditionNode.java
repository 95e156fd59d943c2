/*
 * Condition node built from tokens or text whose check-script label marks it as an action
 * condition; ConditionNode does all the parsing.
 */
package quabedex.interview.conditions;

import quabedex.tokenizer.tokens.Token;

public class ActionConditionNode extends ConditionNode
{
   public ActionConditionNode(Token[] tokens)
   {
      super(tokens);
   }

   public ActionConditionNode(String text)
   {
      super(text);
   }

   @Override
   protected String getCheckScriptText()
   {
      return "action condition:  ";
   }
}
