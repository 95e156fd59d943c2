/*
 * Condition node built from tokens or text whose check-script label marks it as an assertion
 * condition; ConditionNode does all the parsing.
 */
package quabedex.interview.conditions;

import quabedex.tokenizer.tokens.Token;

public class AssertionConditionNode extends ConditionNode
{
   public AssertionConditionNode(Token[] tokens)
   {
      super(tokens);
   }

   public AssertionConditionNode(String text)
   {
      super(text);
   }

   @Override
   protected String getCheckScriptText()
   {
      return "assertion condition:  ";
   }
}
