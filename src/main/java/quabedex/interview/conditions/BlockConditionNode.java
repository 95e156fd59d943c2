/*
 * Condition node built only from tokens, labelled as a block condition in check-script output;
 * ConditionNode does the parsing.
 */
package quabedex.interview.conditions;

import quabedex.tokenizer.tokens.Token;

public class BlockConditionNode extends ConditionNode
{
   public BlockConditionNode(Token[] tokens)
   {
      super(tokens);
   }

   @Override
   protected String getCheckScriptText()
   {
      return "block condition:  ";
   }
}
